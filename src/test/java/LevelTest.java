import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Loading stages, the camera, the stage-1 wave zone, the exit and the save, enemy stats.
 * Shortcuts (documented where used): Game.placePlayer moves the player across the map, and the
 * wave enemies' health is lowered to 1; every lock, walk, hit, save and load is the game's own.
 */
public class LevelTest {

    private static StageManager core() {
        return Game.core();
    }

    @Test
    public void newGameLoadsStageOneAndTheCameraFollows() {
        Game.newGame(); // 开始游戏 (重新开始, 是), intro (2), loading bar (30), then the level
        assertEquals(1, StageManager.stage);
        Actor p = core().player;
        assertEquals(2 * 16 + 8, p.posX); // the start marker's column
        assertEquals(0, StageManager.map.getOffsetX()); // held at the left edge
        Game.closeDialogue(); // the stage-1 start dialogue
        assertEquals(31, Game.state());
        assertTrue(Game.drawnTexts().contains("1-1"));
        Game.hold(Game.RIGHT, 40);
        Game.frames(3);
        assertTrue(p.posX > 160);
        assertEquals(p.posX - 120, StageManager.map.getOffsetX()); // player centred
    }

    @Test
    public void waveZoneLocksThePlayerInUntilItsEnemiesAreBeaten() {
        Game.startStage(1);
        Game.closeDialogue();
        Actor p = core().player;
        assertEquals(StageManager.map.pixelWidth, p.maxX);
        Game.placePlayer(1800); // shortcut: walking there takes 20 s
        Game.waitFor("the zone lock", () -> p.minX == 1704 && p.maxX == 1944, 5000);
        TriggerManager zones = core().sceneLayer;
        Game.waitFor("wave enemies", () -> zones.bullets[0].isActive() && zones.bullets[0].kind == 21, 5000);
        int wave = ((int[]) Game.field(zones, "waveSize"))[0];
        assertTrue("wave of " + wave, wave >= 5 && wave <= 11);
        Game.hold(Game.RIGHT, 30);
        assertTrue(p.posX + 8 <= 1944);
        // Shortcut: each wave enemy's health is set to 1 and the player put next to it; the hits
        // are the player's own swings (fire held), the deaths run the game's own wave count.
        Game.keyDown(Game.FIRE);
        Game.waitFor("the wave to be beaten", () -> {
            for (Actor e : zones.bullets) {
                if (e.isActive() && !e.inactive && e.health > 0) {
                    Game.onEventThread(() -> e.health = 1);
                    Game.placePlayer(e.posX - 4);
                    break;
                }
            }
            return !zones.alive[0];
        }, 90000);
        Game.keyUp(Game.FIRE);
        assertEquals(0, p.minX);
        assertEquals(StageManager.map.pixelWidth, p.maxX);
        Game.placePlayer(1920);
        Game.hold(Game.RIGHT, 12);
        assertTrue(p.posX > 1944);
    }

    @Test
    public void exitLoadsStageTwoAndSavesIt() {
        Game.startStage(1);
        Game.closeDialogue();
        Actor p = core().player;
        Game.placePlayer(1990); // shortcut, past the wave zone; the exit marker is column 125
        Game.keyDown(Game.RIGHT);
        Game.waitFor("the exit walk", () -> core().isEventActive(), 5000);
        Game.keyUp(Game.RIGHT);
        int x = p.posX;
        Game.frames(2);
        assertTrue("walks out without keys", p.posX > x && !p.solid);
        Game.waitForState(30);
        Game.waitForLevel();
        assertEquals(2, StageManager.stage);
        assertTrue(Game.drawnTexts().contains("1-2"));

        Game.continueGame(); // main menu, 开始游戏, 继续游戏
        assertEquals(2, StageManager.stage);
        Game.newGame(); // 开始游戏, 重新开始, 是
        assertEquals(1, StageManager.stage);
    }

    @Test
    public void everyPickupMarkerPlacesItsOwnActor() {
        Game.startStage(2); // two markers 5, at columns 8 and 12
        Actor[] f = core().friends;
        assertEquals(2, f.length);
        assertEquals((8 * 16 + 8) + " " + (12 * 16 + 8), f[0].posX + " " + f[1].posX);
        assertTrue(f[0].isActive() && f[1].isActive());
    }

    @Test
    public void enemiesTakeTheirStatsFromLevelData() {
        Game.startStage(1);
        Game.closeDialogue();
        Actor e = core().enemies[0];
        int[] row = LevelData.baseStats[2];
        assertEquals(21, e.kind);
        assertEquals(row[4], e.maxHealth);
        assertEquals(row[6], e.damage);
        assertEquals(row[7], e.attackRange);
        assertEquals(row[9], e.velX);

        Actor p = core().player;
        int hp = p.health;
        Game.placePlayer(e.posX - 6); // shortcut: the first enemy is at column 66
        Game.waitFor("a hit from the enemy", () -> {
            if (Math.abs(p.posX - e.posX) > 12) {
                Game.placePlayer(e.posX - 6);
            }
            return p.health < hp;
        }, 40000);
        // at most twice the top damage (a crit) plus the 4 % and 4-point top-ups
        assertTrue("lost " + (hp - p.health), hp - p.health <= 2 * row[7] + 6);

        int[] hits = {0, e.health}; // landed hits, health after the last one
        Game.keyDown(Game.FIRE); // held: the player swings again and again
        Game.waitFor("the enemy to be beaten", () -> {
            if (e.health < hits[1]) {
                hits[0]++;
                hits[1] = e.health;
            }
            if (Math.abs(p.posX - e.posX) > 10) {
                Game.placePlayer(e.posX - 4);
            }
            return e.health == 0;
        }, 40000);
        Game.keyUp(Game.FIRE);
        assertTrue(hits[0] + " hits", hits[0] >= 3);
    }

    @Test
    public void mapFileReadsRunsCommentsAndMarkers() {
        Game.canvas();
        TileMap map = new TileMap("map_act1_1.sce", "map0");
        map.loadLayer(1); // after the flag table and stage 0, written in runs and comments
        assertEquals(128, map.getCols());
        assertEquals(21, map.getRows());
        assertEquals(128 * 16, map.pixelWidth);
        for (int col = 0; col < 128; col++) {
            assertTrue(map.hasFlag((byte) 0, (byte) 1, col, 18));
            assertFalse(map.hasFlag((byte) 0, (byte) 1, col, 17));
        }
        assertTrue(map.hasFlag((byte) 0, (byte) 32, 8, 15)); // one-way platform, cols 8-11
        assertFalse(map.hasFlag((byte) 0, (byte) 32, 12, 15));
        assertEquals(1, map.getTile(2, 17)); // start
        assertEquals(2, map.getTile(125, 17)); // exit
        assertEquals(6, map.getTile(54, 18)); // hostage
    }

    @Test
    public void outsideTheMapNothingIsSetAndAMissingStageThrows() {
        Game.canvas();
        TileMap map = new TileMap("map_act1_1.sce", "map0");
        map.loadLayer(1);
        assertFalse(map.hasFlag((byte) 0, (byte) 1, 128, 18)); // col = cols
        assertFalse(map.hasFlag((byte) 0, (byte) 1, 5, -1));
        assertEquals(0, map.getTile(-1, 17));
        try {
            map.loadLayer(4);
            fail("stage 4 is not in the map");
        } catch (RuntimeException expected) {
        }
    }
}
