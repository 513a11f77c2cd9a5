/*
 * Checks the front end through the Game helper: the sound prompt and logo, the wrapping main-menu
 * list, the scores and settings panels, the more-games list, the two-step exit question, the pause
 * when the canvas is hidden, and the static helpers Rand.nextInt, Rand.next and Rand.splitLines.
 * GameScreen's private fields are read and set by reflection. menuMode reads 1 while the list
 * shows and 2 while a panel is open, and game state 4 is the menu. Where a step cannot be undone
 * through keys, the screen is put back by setting fields and calling loadScreen on the event
 * thread.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import org.junit.Test;

/** The sound prompt, the main menu list and its panels, more games, exit, pause. */
public class MenuTest {

    private static GameScreen screen() { return Game.screen(); }

    private static int menuMode() { return Game.intField(screen(), "menuMode"); }

    private static int menuIndex() { return Game.intField(screen(), "menuIndex"); }

    private static boolean musicPlaying() {
        // bgmPlayer is a static field read from the class itself; music counts as playing only
        // when a player exists and is in the STARTED state.
        javax.microedition.media.Player p = (javax.microedition.media.Player) Game.field(GameScreen.class, "bgmPlayer");
        return p != null && p.getState() == javax.microedition.media.Player.STARTED;
    }

    private static boolean musicOn() { return ((Boolean) Game.field(screen(), "musicOn")).booleanValue(); }

    /**
     * The prompt shows once per JVM: answers it if it still shows, else brings it back the way
     * start-up shows it (logo phase 0, loadScreen(0)) and answers that.
     */
    private static void answerSoundPrompt(int key) {
        Game.canvas();
        // Any other state or logo phase means the prompt was already answered earlier in this JVM.
        if (Game.state() != 0 || Game.intField(screen(), "logoPhase") != 0) {
            Game.toMainMenu();
            Game.onEventThread(new Runnable() {
                public void run() {
                    Game.setField(screen(), "logoPhase", Integer.valueOf(0));
                    Game.setField(screen(), "logoFrame", Integer.valueOf(0));
                    screen().loadScreen((byte) 0);
                }
            });
        }
        Game.press(key);
        // The answer starts the logo in state 0 with phase 1; after it, state 4 opens the list at
        // index 0 in mode 1.
        assertEquals("the logo plays", 0, Game.state());
        assertEquals(1, Game.intField(screen(), "logoPhase"));
        Game.waitForState(4);
        assertEquals(1, menuMode());
        assertEquals(0, menuIndex());
    }

    @Test
    public void soundPromptSetsMusicAndTheLogoLeadsToAWrappingList() {
        answerSoundPrompt(Game.SOFT_LEFT);
        assertTrue("是 turns music on", musicOn());
        answerSoundPrompt(Game.SOFT_RIGHT);
        assertFalse("否 turns music off", musicOn());
        // UP from index 0 wraps to the last entry, 6, and DOWN from 6 wraps back to 0.
        Game.press(Game.UP);
        assertEquals(6, menuIndex());
        Game.press(Game.DOWN);
        assertEquals(0, menuIndex());
    }

    @Test
    public void scoresAndSettingsPanelsReturnToTheList() {
        // Entry 2 opens the score panel; SOFT_RIGHT closes each panel back to the list.
        Game.menuSelect(2);
        assertEquals(2, menuMode());
        assertArrayEquals(new int[] {3000, 1500, 500}, screen().scores);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, menuMode());
        assertEquals(4, Game.state());

        Game.menuSelect(3);
        assertEquals(2, menuMode());
        boolean before = musicOn();
        // RIGHT flips the music setting and LEFT flips it back; after each press, whether the menu
        // music plays must match the setting.
        Game.press(Game.RIGHT);
        assertEquals(!before, musicOn());
        assertEquals("the menu music plays while music is on", musicOn(), musicPlaying());
        Game.press(Game.LEFT);
        assertEquals(before, musicOn());
        assertEquals(musicOn(), musicPlaying());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, menuMode());
        // Closing settings returns the list to entry 3, the one that opened it.
        assertEquals(3, menuIndex());
    }

    @Test
    public void moreGamesConfirmGoesBackWithReturn() {
        // Entry 1 moves to state 13 and fills listLines; leaving with SOFT_RIGHT sets listLines
        // back to null.
        Game.menuSelect(1);
        assertEquals(13, Game.state());
        assertNotNull(Game.field(screen(), "listLines"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(4, Game.state());
        assertEquals(1, menuMode());
        assertNull(Game.field(screen(), "listLines"));
    }

    @Test
    public void exitQuestionNoReturnsAndYesShowsTheChannelScreen() {
        // Entry 6 moves to state 12 at exitStep 0; SOFT_LEFT answers no and returns to the list at
        // index 0.
        Game.menuSelect(6);
        assertEquals(12, Game.state());
        assertEquals(0, Game.intField(screen(), "exitStep"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(4, Game.state());
        assertEquals(0, menuIndex());

        Game.menuSelect(6);
        // SOFT_RIGHT answers yes: exitStep becomes 1 and coverPicture is set to null.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(12, Game.state());
        assertEquals(1, Game.intField(screen(), "exitStep"));
        assertNull("the menu is released", Game.field(screen(), "coverPicture"));
        // Step 1 has no way back (确认 opens the URL and quits, 退出 quits), and quitting would end
        // the shared MIDlet: put the game back where 否 leads instead.
        Game.onEventThread(new Runnable() {
            public void run() {
                Game.setField(screen(), "exitStep", Byte.valueOf((byte) 0));
                screen().loadScreen((byte) 4);
            }
        });
        assertEquals(4, Game.state());
    }

    @Test
    public void hidingTheCanvasPausesUntilFire() {
        Game.toMainMenu();
        int index = menuIndex();
        final GameCanvas c = Game.canvas();
        // LEFT stays held across the pause to show that resuming clears GameCanvas.keyState.
        Game.keyDown(Game.LEFT);
        Game.onEventThread(new Runnable() {
            public void run() {
                c.hideNotify();
            }
        });
        assertTrue(screen().paused);
        Game.press(Game.DOWN);
        assertTrue("only fire resumes", screen().paused);
        // Key 53 is fire; the DOWN before it left the pause in place.
        Game.press(53);
        assertFalse(screen().paused);
        assertEquals("held keys are forgotten", 0, GameCanvas.keyState);
        Game.keyUp(Game.LEFT);
        assertEquals(4, Game.state());
        assertEquals("the resuming key selects nothing", 1, menuMode());
        assertEquals("keys while paused do nothing", index, menuIndex());
    }

    @Test
    public void nextIntIsSignedAndNextStaysInZeroToN() {
        boolean negative = false;
        boolean[] seen = new boolean[6];
        for (int i = 0; i < 2000; i++) {
            // nextInt is signed: its result lies strictly between -|n| and |n|, also for a
            // negative n such as -7.
            int v = Rand.nextInt(10);
            assertTrue(v > -10 && v < 10);
            negative |= v < 0;
            int w = Rand.nextInt(-7);
            assertTrue(w > -7 && w < 7);
            // next(6) used as an index would throw outside 0 to 5; 2000 draws must hit all six
            // values.
            seen[Rand.next(6)] = true; // out of [0, 6) throws
        }
        assertTrue(negative);
        assertArrayEquals(new boolean[] {true, true, true, true, true, true}, seen);
        // A bound of 0 or below gives 0.
        assertEquals(0, Rand.next(0));
        assertEquals(0, Rand.next(-4));
    }

    @Test
    public void splitLinesWrapsByPixelWidthAndBreaksAtNewlines() {
        Game.canvas();
        Font f = GameCanvas.font;
        int w = f.charWidth('字');
        assertTrue(w > 0);
        // A width of 2w holds two characters per line; 2w - 1 holds one; even a width of 1 puts
        // one character on each line.
        assertArrayEquals(new String[] {"字字", "字字", "字"}, Rand.splitLines("字字字字字", f, 2 * w));
        assertArrayEquals(new String[] {"字", "字", "字"}, Rand.splitLines("字字字", f, 2 * w - 1));
        assertArrayEquals(new String[] {"字", "字"}, Rand.splitLines("字字", f, 1));
        // Two newlines leave an empty line between them, while a trailing newline adds no empty
        // last line.
        assertArrayEquals(new String[] {"字", "", "字字"}, Rand.splitLines("字\n\n字字", f, 10 * w));
        assertArrayEquals(new String[] {"字"}, Rand.splitLines("字\n", f, 10 * w));
    }
}
