/*
 * Tests drive the game through the Game helpers (menu selection, key presses, frame steps and
 * private field reads) and check its text pagers. They cover the main menu's help and about pages
 * and the system menu's help and settings pages during play. They also check TextCodec.decode on
 * present and missing resources, and TextBox typing and empty-resource behaviour. Expected page
 * counts come from pagesOf, which rewraps the same resource text with the canvas font, so the
 * tests follow whatever the text files hold.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Help and about pages in the main menu, help and settings through the system menu. */
public class TextTest {

    private static GameScreen screen() {
        return Game.screen();
    }

    private static TextBox pager(String name) {
        return (TextBox) Game.field(screen(), name);
    }

    private static boolean musicOn() {
        return ((Boolean) Game.field(screen(), "musicOn")).booleanValue();
    }

    /** Pages of a resource text wrapped to w px, h / fontHeight lines a page. */
    private static int pagesOf(String path, int w, int h) {
        int lines = Rand.splitLines(TextCodec.decode(path), GameCanvas.font, w).length;
        // The max keeps at least one line a page, so a height below the font height cannot divide
        // by zero.
        int perPage = Math.max(1, h / GameCanvas.fontHeight);
        // Ceiling division: 23 lines at 7 a page gives (23 + 6) / 7 = 4 pages; an empty text gives
        // 0 lines but still counts as one page.
        return Math.max(1, (lines + perPage - 1) / perPage);
    }

    /** Turns the main menu's pager with the given keys: first to the start, then past the end. */
    private static void checkMenuPager(int item, String name, int next, int prev, String path) {
        Game.menuSelect(item);
        assertEquals(2, Game.intField(screen(), "menuMode"));
        TextBox box = pager(name);
        int pages = box.pageCount();
        assertEquals(pagesOf(path, 132, 145), pages);
        // Pressing prev pages + 1 times reaches page 0 from anywhere and presses at least once
        // more there, which checks that the pager does not go below the first page.
        for (int i = 0; i <= pages; i++) {
            Game.press(prev);
        }
        assertEquals("stops at the first page", 0, box.currentPage());
        for (int i = 1; i <= pages; i++) {
            Game.press(next);
            // The last press comes on the last page, so for 3 pages the expected pages are 1, 2
            // and then 2 again.
            assertEquals("stops at the last page", Math.min(i, pages - 1), box.currentPage());
        }
        Game.press(prev);
        // One step back from the end; with a single page the max keeps the expected page at 0.
        assertEquals(Math.max(0, pages - 2), box.currentPage());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(4, Game.state());
        assertEquals(1, Game.intField(screen(), "menuMode"));
        // Leaving the pager must return to the menu with the same item still selected.
        assertEquals(item, Game.intField(screen(), "menuIndex"));
    }

    @Test
    public void menuHelpTurnsPagesAndStopsAtTheEnds() {
        Game.canvas();
        assertTrue("the help text needs more than one page", pagesOf("/info_help.ugt", 132, 145) > 1);
        checkMenuPager(4, "helpPager", Game.RIGHT, Game.LEFT, "/info_help.ugt");
    }

    @Test
    public void menuAboutStaysInItsPagesWithTheDigitKeys() {
        checkMenuPager(5, "aboutPager", 54, 52, "/info_about.ugt");
    }

    /** 开始游戏 until play: through the intro on a fresh save, else through 继续游戏. */
    private static void startPlaying() {
        Game.menuSelect(0);
        if (Game.state() == 37) {
            Game.press(Game.DOWN);
            Game.press(Game.FIRE);
        }
        // Counts consecutive frames in state 31 with no transition running; the loop ends after 15
        // such frames in a row.
        int calm = 0;
        // The 60-second limit turns a path that never settles into a failed assertion instead of a
        // hung test.
        long end = System.currentTimeMillis() + 60000;
        while (calm < 15) {
            assertTrue("timed out on the way to play, in state " + Game.state(), System.currentTimeMillis() < end);
            if (Game.state() == 36) {
                // State 36 is passed with FIRE, and the calm count restarts afterwards.
                Game.press(Game.FIRE);
                calm = 0;
            } else {
                calm = Game.state() == 31 && !screen().transitioning ? calm + 1 : 0;
                Game.frames(1);
            }
        }
    }

    @Test
    public void systemMenuShowsHelpAndSettingsThenResumes() {
        startPlaying();
        Game.press(Game.SOFT_LEFT);
        assertEquals(33, Game.state());
        Game.press(Game.UP);
        // UP from the initial entry lands on index 3, so the menu wraps rather than stopping.
        assertEquals("the system menu wraps", 3, Game.intField(screen(), "systemMenuIndex"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(6, Game.state());
        TextBox help = pager("helpPager");
        // The in-game help wraps to 145 by 150 px, so its page count can differ from the main
        // menu's.
        assertEquals(pagesOf("/info_help.ugt", 145, 150), help.pageCount());
        Game.press(Game.RIGHT);
        assertEquals(Math.min(1, help.pageCount() - 1), help.currentPage());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(33, Game.state());

        Game.press(Game.DOWN);
        Game.press(Game.SOFT_LEFT);
        assertEquals(7, Game.state());
        boolean before = musicOn();
        // LEFT and RIGHT each flip the music setting, so two presses restore the value it had
        // before.
        Game.press(Game.LEFT);
        assertEquals(!before, musicOn());
        Game.press(Game.RIGHT);
        assertEquals(before, musicOn());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(33, Game.state());

        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(31, Game.state());
    }

    @Test
    public void decodeReadsTheWholeResourceOrGivesNull() throws Exception {
        assertNull(TextCodec.decode("/no_such_text.ugt"));
        String file = new String(Files.readAllBytes(Paths.get("src/main/resources/info_help.ugt")), "UTF-8");
        // The decoded text must equal the UTF-8 file exactly, so the whole resource is returned
        // unchanged.
        assertEquals(file, TextCodec.decode("/info_help.ugt"));
    }

    @Test
    public void typedBoxIsDoneAfterOneRenderPerCharacter() {
        Game.canvas();
        final TextBox box = new TextBox((byte) 4, "天舞宝轮", 8, 265, 220, 45, false);
        final Graphics g = Image.createImage(240, 320).getGraphics();
        // The text has four characters, and the box may report done only after the fourth render.
        for (int i = 0; i < 4; i++) {
            assertFalse(box.isDone());
            box.render(g);
        }
        assertTrue(box.isDone());
        assertEquals(1, box.pageCount());
    }

    @Test
    public void resourceBoxOfAMissingFileHasOneEmptyPage() {
        Game.canvas();
        TextBox box = new TextBox((byte) 11, "/no_such_text.ugt", 42, 88, 132, 145, true);
        assertTrue(box.isDone());
        assertEquals(1, box.pageCount());
        box.nextPage();
        assertEquals(0, box.currentPage());
        box.prevPage();
        assertEquals(0, box.currentPage());
        // Rendering a box with no text must complete without throwing.
        box.render(Image.createImage(240, 320).getGraphics());
    }
}
