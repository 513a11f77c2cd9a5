/**
 * The character stat sheet: one row per character, applied by Actor.init (row 0, the player) and
 * by bind (enemies).
 */
public final class LevelData {

    /**
     * Columns: 0-3 hitbox left, right, top, bottom; 4 hp; 5 qi; 6 damage min; 7 damage max;
     * 8 crit %; 9 walk px/tick; 10 air drift cap; 11 first jump rise; 12 hp regen; 13 qi regen.
     * Rows: 0 player, 2 kind 21, 3 kind 26, 4 kind 23, 5 kind 22, 7 kind 36; 1 and 6 unused.
     */
    public static int[][] baseStats = {
        {8, 8, 45, 0, 600, 360, 20, 30, 5, 4, 9, 24, 2, 1},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {8, 8, 48, 0, 300, 0, 15, 25, 3, 3, 0, 0, 0, 0},
        {15, 15, 55, 0, 400, 0, 13, 20, 3, 2, 0, 0, 0, 0},
        {8, 8, 65, 0, 500, 0, 20, 30, 3, 2, 0, 0, 0, 0},
        {8, 8, 65, 0, 450, 0, 18, 28, 3, 3, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {8, 8, 65, 0, 600, 0, 22, 32, 3, 2, 0, 0, 0, 0},
    };

    public LevelData() {
    }

    /** Applies row's stats to a, as Actor.init does for the player. */
    public void bind(byte row, Actor a) {
        int[] s = baseStats[row];
        a.setBounds(s[0], s[1], s[2], s[3]);
        a.maxHealth = a.health = s[4];
        a.maxEnergy = a.energy = s[5];
        a.damage = s[6];
        a.attackRange = s[7];
        a.defense = s[8];
        a.velX = s[9];
        a.jumpSpeed = s[10];
        a.velY = s[11];
        a.healAmount = s[12];
        a.restoreAmount = s[13];
    }
}
