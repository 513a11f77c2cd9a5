/*
 * Drives the running game through the Game harness to check stage dialogues. Each test enters a
 * stage and reads the open DialogBox's private items by reflection. It compares each TextBox's
 * text with the section read straight from the .ugt file, then closes the dialogue with fire.
 * State 36 is a dialogue over the level and 31 is play. Actions that touch game objects run inside
 * Game.onEventThread, so they fall between two paints.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage dialogues, the hostage rescue, the stage-5 skill zone; BattleMenu and DialogBox.
 * Shortcut: Game.placePlayer moves the player across the map; Game.startStage loads a stage
 * through the saved stage and 继续游戏.
 */
public class DialogueTest {

    /** The texts of section n of a dialogue file, read straight from the file. */
    static String[] texts(String path, int n) {
        String s = TextCodec.decode(path);
        // A section reads "[n]count|…|" with count fields before count texts; for "[0]2|a|b|x|y|"
        // the split gives 2, a, b, x, y and the texts are x and y. The +3 skips "[n]", so it holds
        // only for one-digit n.
        String[] f = s.substring(s.indexOf("[" + n + "]") + 3, s.indexOf("[/" + n + "]")).split("\\|");
        int count = Integer.parseInt(f[0]);
        return java.util.Arrays.copyOfRange(f, 1 + count, 1 + 2 * count);
    }

    static TextBox[] boxes() {
        return (TextBox[]) Game.field(Game.field(Game.screen(), "dialog"), "items");
    }

    static void assertShows(String path, int section) {
        String[] expected = texts(path, section);
        TextBox[] items = boxes();
        assertEquals(expected.length, items.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Game.field(items[i], "text"));
        }
    }

    /**
     * Press and release follow each other with no frame between, so no tick sees the key held.
     */
    static void fire() { // on the event thread
        Game.canvas().keyPressed(Game.FIRE);
        Game.canvas().keyReleased(Game.FIRE);
    }

    @Test
    public void stageStartDialogueTakesFireOnlyOnceATextIsTyped() {
        Game.startStage(1);
        assertEquals(36, Game.state());
        assertTrue(Game.screen().battleMenu.isOpen());
        assertShows("/dialogue/d_process_1.ugt", 0);
        Object dialog = Game.field(Game.screen(), "dialog");
        TextBox[] items = boxes();
        int[] seen = new int[4];
        // Pass i = -1 checks the first text before any fire. Each later pass waits for text i to
        // finish typing and fires to move on. It then checks that the next text is still typing
        // and that a fire on it leaves the index unchanged.
        for (int i = -1; i < items.length; i++) {
            int next = i + 1;
            if (i >= 0) {
                Game.waitFor("text " + i + " typed", items[i]::isDone, 10000);
            }
            Game.onEventThread(() -> {
                if (next > 0) {
                    fire(); // on a typed text: moves on
                }
                seen[0] = Game.state();
                seen[1] = Game.intField(dialog, "index");
                if (next < items.length) {
                    seen[2] = items[next].isDone() ? 1 : 0;
                    fire(); // on a text still being typed: nothing
                    seen[3] = Game.intField(dialog, "index");
                }
            });
            if (next < items.length) {
                assertArrayEquals(new int[] {36, next, 0, next}, seen);
            }
        }
        // The fire on the last typed text closes the dialogue and returns to play.
        assertEquals(31, seen[0]);
        assertFalse(Game.screen().battleMenu.isOpen());
    }

    @Test
    public void downOnTheHostageRescuesItForPoints() {
        Game.startStage(1);
        Game.closeDialogue();
        Actor h = Game.core().hostages[0];
        // Column 54, centred in its 16-pixel tile: 54 * 16 + 8 = 872.
        assertEquals(54 * 16 + 8, h.posX);
        Game.placePlayer(h.posX - 10); // shortcut: the hostage is at column 54
        // Taken before the press so that the 500 points added when the dialogue closes can be
        // checked.
        int score = StageManager.score;
        Game.press(56); // '8'
        assertEquals(36, Game.state());
        assertShows("/dialogue/d_hostage_process.ugt", 1);
        Game.closeDialogue();
        assertEquals(score + 500, StageManager.score);
        assertTrue(Game.drawnTexts().contains("获得积分500"));
        Game.waitFor("the hostage to leave", () -> !h.isActive(), 10000);
    }

    @Test
    public void stageFiveSkillZoneOpensItsDialogueBeforeTheBoss() {
        Game.startStage(5);
        assertEquals(5, StageManager.stage);
        assertShows("/dialogue/d_process_5.ugt", 0); // stage start
        Game.closeDialogue();
        StageManager core = Game.core();
        int zoneX = ((int[]) Game.field(core.sceneLayer, "posX"))[0];
        int zoneW = ((int[]) Game.field(core.sceneLayer, "width"))[0];
        // 1056 / 16 = 66 is the zone's first column, and the zone ends at x 1416.
        assertEquals(1056, zoneX);
        assertEquals(360, zoneW);
        int exitX = 0;
        for (int col = 0; col < StageManager.map.getCols(); col++) {
            // The last column whose marker in row 17 is 2 wins and gives the exit's x.
            exitX = StageManager.map.getTile(col, 17) == 2 ? col * 16 : exitX;
        }
        Actor boss = core.enemies[core.bossIndex];
        assertEquals(80, boss.kind);
        assertTrue(boss.posX > zoneX + zoneW && boss.posX < exitX);

        Actor p = core.player;
        Game.placePlayer(zoneX - 40); // shortcut: the zone starts at column 66
        assertEquals(31, Game.state());
        Game.keyDown(Game.RIGHT);
        Game.waitForState(36);
        Game.keyUp(Game.RIGHT);
        // The dialogue opens only once the player's box, 8 pixels on each side of posX, lies
        // wholly inside the zone.
        assertTrue(p.posX - 8 >= zoneX && p.posX + 8 <= zoneX + zoneW); // whole box inside
        assertShows("/dialogue/d_process_5.ugt", 1);
        Game.closeDialogue();
        assertFalse(core.sceneLayer.alive[0]); // opens once
    }

    @Test
    public void battleMenuDefersARequestAndKeepsTheNewest() {
        Game.startStage(1);
        Game.closeDialogue();
        BattleMenu menu = new BattleMenu(Game.core());
        BattleMenu dropped = new BattleMenu(Game.core());
        int[] seen = new int[4];
        Game.onEventThread(() -> {
            dropped.setVisible(true, 0);
            // Taking the request back before update leaves dropped closed. A second request on
            // menu overwrites the section, and neither menu opens before update.
            dropped.setVisible(false, 0); // takes the request back
            dropped.update();
            menu.setStage((byte) 5);
            menu.setVisible(true, 0);
            menu.setVisible(true, 1); // replaces section 0
            seen[0] = menu.isOpen() || dropped.isOpen() ? 1 : 0;
            seen[1] = Game.state();
            menu.update();
            seen[2] = menu.isOpen() ? 1 : 0;
            seen[3] = Game.state();
        });
        // Before update nothing is open and the game is in play; after it the menu is open and the
        // dialogue state is set.
        assertArrayEquals(new int[] {0, 31, 1, 36}, seen);
        assertShows("/dialogue/d_process_5.ugt", 1);
        Game.closeDialogue();
    }

    @Test
    public void aSectionBuildsOneBoxPerClosedText() {
        Game.canvas();
        DialogBox real = new DialogBox(Game.screen(), "/dialogue/d_process_1.ugt", 0);
        TextBox[] items = (TextBox[]) Game.field(real, "items");
        assertEquals(3, items.length);
        assertEquals("到达出口进入下个场景。", Game.field(items[2], "text"));
        // src/test/resources/dialogue_rules.ugt: [0] closes every field, [1] not its last text
        items = (TextBox[]) Game.field(new DialogBox(Game.screen(), "/dialogue_rules.ugt", 0), "items");
        assertEquals("丁戊", Game.field(items[1], "text"));
        items = (TextBox[]) Game.field(new DialogBox(Game.screen(), "/dialogue_rules.ugt", 1), "items");
        assertEquals(2, items.length);
        assertNotNull(items[0]);
        assertNull("a text without its closing '|' gets no box", items[1]);
    }
}
