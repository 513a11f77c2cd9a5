/*
 * Drives stage 1 through the Game helper to check four things: skill casts against 精气 and the two
 * slot cooldowns, what each pickup adds to hp, 精气, their maxima and the bar bases, hit counting
 * with floating damage numbers, and what a stage exit saves and a continue restores. The last test
 * instead calls StageManager's gain methods on a new Actor. Each of the first four tests starts
 * with Game.freshStage1. The helpers cast, values and saved read the player and GameScreen fields,
 * either inside Game.onEventThread or directly, and turn them into strings or arrays that the
 * asserts compare.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Skills, pickups, the HUD and what a stage exit saves, on stage 1; the rules under them. */
public class HudTest {

    /** Presses a key between two ticks: "精气 spent, cooldown of slot 1, of slot 2". */
    private static String cast(final int key) {
        // A one-element array carries the result out, because the lambda may only capture
        // effectively final locals.
        final String[] r = new String[1];
        Game.onEventThread(() -> {
            int before = Game.player().energy;
            Game.canvas().keyPressed(key);
            Game.canvas().keyReleased(key);
            // The 精气 difference is taken across one press and release, so a refused cast reads 0.
            // For example, the first 引雷仙符 below reads "45 140 15": 45 spent, slot 1 at 140, slot 2
            // at 15.
            r[0] = (before - Game.player().energy) + " " + cooldown(1) + " " + cooldown(2);
        });
        return r[0];
    }

    private static int cooldown(int slot) {
        // slotCooldown is read by reflection as an int array indexed by slot; the STAR skill is
        // slot 1 and the POUND skill slot 2.
        return ((int[]) Game.field(Game.screen(), "slotCooldown"))[slot];
    }

    /** hp, 精气, max hp, max 精气 and both bar bases, read between two ticks. */
    private static int[] values() {
        final int[] r = new int[6];
        // All six values are copied in one event-thread call, in the order hp, 精气, max hp, max 精气,
        // hp bar base, 精气 bar base, which is also the column order of the gains table below.
        Game.onEventThread(() -> System.arraycopy(new int[] {Game.player().health, Game.player().energy, Game.player().maxHealth,
                Game.player().maxEnergy, Game.screen().hpBarBase, Game.screen().mpBarBase}, 0, r, 0, 6));
        return r;
    }

    /** What a stage exit saves and loading restores. */
    private static String saved() {
        GameScreen s = Game.screen();
        // The scalars are joined with spaces and the three arrays appended, so a single string
        // equality compares the whole saved state.
        return Game.player().maxHealth + " " + Game.player().maxEnergy + " " + s.hpBarBase + " " + s.mpBarBase
                + Arrays.toString(s.skillLevels) + Arrays.toString(s.slotLevel) + Arrays.toString(s.skillUnlocked);
    }

    @Test
    public void skillsCastInFrontAndOnlyWithEnoughQi() {
        Game.freshStage1();
        final Actor p = Game.player(), strike = p.children[0], launcher = p.children[1], wheel = launcher.children[0];
        // Both cooldowns must be 0 first, so that the refused casts below fail only for lack of
        // 精气.
        Game.waitFor("no cooldown", () -> cooldown(1) + cooldown(2) == 0, 20000);
        // 29 is below both costs, 45 for STAR and 30 for POUND, so neither press may spend
        // anything or start a cooldown.
        Game.onEventThread(() -> p.energy = 29);
        assertEquals("short of 精气: nothing", "0 0 0, 0 0 0", cast(Game.STAR) + ", " + cast(Game.POUND));
        assertFalse(strike.isActive() || launcher.isActive());
        // messages is read by reflection as rows of strings; row 1 must carry the 精气不足 notice.
        assertTrue(Arrays.asList(((String[][]) Game.field(Game.screen(), "messages"))[1]).contains("精气不足"));
        Game.onEventThread(() -> p.energy = p.maxEnergy);

        int x = p.posX;
        assertEquals("引雷仙符: 45 精气, its cooldown, 15 on every slot", "45 140 15", cast(Game.STAR));
        Game.waitFor("the strike", () -> strike.isActive() && strike.currentAnim() == 2, 3000);
        // x is taken before the cast, so the strike is placed 30 px ahead of where the player
        // stood.
        assertEquals("in front of the player", x + 30, strike.posX);
        assertTrue("cooling down", cast(Game.STAR).startsWith("0 "));

        // The wheel is cast only once slot 2 has cleared and the player is standing in state 0.
        Game.waitFor("the wheel's slot", () -> cooldown(2) == 0 && p.state == 0, 5000);
        Game.hold(Game.LEFT, 1); // face the map's left edge, which stops the wheel
        Game.waitFor("standing", () -> p.state == 0, 2000);
        int launch = p.posX + 20 - 25; // the launcher 20 px behind the player, the wheel 25 px ahead of it
        assertTrue("天舞宝轮 costs 30", cast(Game.POUND).startsWith("30 "));
        Game.waitFor("the wheel to roll to the edge", () -> wheel.isActive() && wheel.state == 0, 3000);
        assertEquals("stopped with its left edge at x 0", 0, wheel.posX - wheel.leftExtent);
        assertTrue("it rolled", wheel.posX < launch);
        Game.waitFor("the cast to end", () -> p.state == 0, 3000);
        // Key 50 jumps. Standing on the wheel means feet y equals the wheel's top (posY minus
        // height), while grounded and overlapping it.
        Game.tap(50);
        Game.waitFor("standing on the wheel", () -> wheel.isActive() && p.posY == wheel.posY - wheel.height
                && p.isGrounded() && p.isOverlapping(wheel), 3000);
    }

    @Test
    public void touchingPickupsAppliesThem() {
        Game.freshStage1();
        final Actor p = Game.player();
        // The active flags are read by reflection from itemPickups; flag i belongs to row i of
        // gains.
        final boolean[] lying = (boolean[]) Game.field(Game.screen().itemPickups, "active");
        // Kept to show at the end that pickups move the bar bases but not the width drawn now.
        int hpBar = Game.screen().hpBarWidth;
        Game.onEventThread(() -> p.maxHealth = p.maxEnergy = 5000); // so that no gain is cut at the maximum
        // hp, 精气, max hp, max 精气, bar bases
        int[][] gains = {{500, 0, 0, 0, 0, 0}, {800, 0, 0, 0, 0, 0}, {0, 270, 0, 0, 0, 0}, {0, 450, 0, 0, 0, 0},
                {200, 0, 200, 0, 15, 0}, {0, 120, 0, 120, 0, 12}};
        for (int i = 0; i < gains.length; i++) {
            // Pickup i lies at column 16 + 6i, 16 px per tile, 8 px into the tile: pickup 0 at x
            // 264, pickup 5 at column 46, x 744.
            int centre = (16 + 6 * i) * 16 + 8;
            Game.walkRightTo(centre - 40);
            // hp and 精气 are dropped to 1 just before the pickup, so no gain is hidden by being
            // already full.
            Game.onEventThread(() -> p.health = p.energy = 1);
            int[] before = values();
            Game.walkRightTo(centre + 16);
            int[] after = values();
            assertFalse("pickup " + i + " taken", lying[i]);
            for (int k = 0; k < 6; k++) { // regeneration may add 2 on the way; max pickups refill at least as much
                int d = after[k] - before[k];
                // Each value must rise by at least its gain and by at most 4 more. hp and 精气 have
                // no upper bound when the same row also raises their maximum (gains[i][k + 2] >
                // 0), as in rows 4 and 5.
                assertTrue("pickup " + i + " value " + k + " +" + d, d >= gains[i][k]
                        && (d <= gains[i][k] + 4 || k < 2 && gains[i][k + 2] > 0));
            }
        }
        assertEquals("the drawn bar waits for the next level", hpBar, Game.screen().hpBarWidth);
    }

    @Test
    public void hudCountsHitsAndFloatsDamageNumbers() {
        Game.freshStage1();
        assertEquals("hp and 精气 bars from the save", "60 48", Game.screen().hpBarWidth + " " + Game.screen().mpBarWidth);
        final Actor e = Game.core().enemies[0];
        Game.runRightTo(900);
        // last holds a copy of each of up to 20 damage-number rows from the previous poll.
        final int[][] last = new int[20][];
        final int[] seen = {0, 0}; // numbers seen rising, highest combo
        Game.pursue(e, true, "a combo and a rising number", () -> {
            Game.onEventThread(() -> {
                int[][] now = Game.core().damageNumbers;
                for (int i = 0; i < now.length; i++) {
                    int[] was = last[i];
                    // A row counts once per poll when its field 0 is positive and both field 0 and
                    // field 3 are smaller than at the previous poll.
                    seen[0] += was != null && now[i][0] > 0 && now[i][0] < was[0] && now[i][3] < was[3] ? 1 : 0;
                    // Cloned so that later writes to the game's row cannot change the value
                    // compared on the next poll.
                    last[i] = now[i].clone();
                }
                // The highest comboCount seen is kept, because the counter lapses back to 0
                // afterwards.
                seen[1] = Math.max(seen[1], GameScreen.comboCount);
            });
            return seen[0] > 0 && seen[1] >= 2;
        });
        Game.waitFor("the counter to lapse", () -> GameScreen.comboCount == 0, 5000);
        assertTrue("the enemy was hit", e.health < e.maxHealth);
    }

    @Test
    public void continuingRestoresWhatTheExitSaved() {
        Game.freshStage1();
        final GameScreen s = Game.screen();
        // Column 38 (x 608) skips pickups 0 to 3; the walk to x 760 then crosses pickups 4 and 5
        // at columns 40 and 46.
        Game.onEventThread(() -> Game.player().posX = 38 * 16); // the walk over pickups is tested above
        Game.walkRightTo(47 * 16 + 8); // over the max hp and max 精气 pickups
        // 122 × 16 + 8 = 1960, just right of the zone's right bound 1944.
        Game.onEventThread(() -> Game.player().posX = 122 * 16 + 8); // past the wave zone (x 1704–1944)
        Game.keyDown(Game.RIGHT);
        Game.waitFor("the exit walk", () -> Game.core().isEventActive(), 10000);
        Game.keyUp(Game.RIGHT);
        // Read while the exit walk runs, once the exit has already saved.
        String saved = saved();
        // 800 and 480 are 600 and 360 plus the fixed +200 and +120 steps; 75 and 60 are the
        // starting bases 60 and 48 plus the pickups' 15 and 12.
        assertTrue("the max pickups count: " + saved, saved.startsWith("800 480 75 60"));
        Game.waitFor("stage 2", () -> StageManager.stage == 2 && Game.state() == 31 && !s.transitioning, 20000);

        Game.toMainMenu();
        Game.onEventThread(() -> { // what a restarted MIDlet holds before loading
            s.hpBarWidth = s.hpBarBase = 24;
            s.mpBarWidth = s.mpBarBase = 18;
            Arrays.fill(s.skillLevels, 0);
            Arrays.fill(s.slotLevel, 0);
            Arrays.fill(s.skillUnlocked, false);
        });
        Game.continueGame();
        assertEquals(2, StageManager.stage);
        // The same string before and after shows that every value covered by saved() came back
        // from the save rather than from memory.
        assertEquals(saved, saved());
        assertEquals("drawn bars start from the saved bases", "75 60", s.hpBarWidth + " " + s.mpBarWidth);
    }

    @Test
    public void gainsStopAtTheMaximumAndMaximaGrowByFixedSteps() {
        StageManager core = new StageManager(Game.screen()); // apart from the running game
        Actor p = core.player = new Actor();
        p.maxHealth = p.health = 600;
        p.maxEnergy = 360;
        p.energy = 100;
        // 500 onto 600 of 600 and 270 onto 100 of 360 must stop at 600 and 360, not reach 1100 and
        // 370.
        core.healHp(500);
        core.addAmmo(270);
        assertEquals("capped", "600 360", p.health + " " + p.energy);
        // An argument of 1 still raises the maxima by 200 and 120, and hp and 精气 are filled to the
        // new maxima.
        core.raiseMaxHp(1);
        core.raiseMaxAmmo(1);
        assertEquals("+200 and +120 whatever the amount", "800/800 480/480",
                p.health + "/" + p.maxHealth + " " + p.energy + "/" + p.maxEnergy);
    }
}
