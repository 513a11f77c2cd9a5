import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test harness: starts the real MIDlet once in MicroEmulator's headless mode in this JVM, presses
 * keys on its canvas through the event thread (as the emulator does) and reads the game's state.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    private static boolean started;

    static synchronized GameCanvas canvas() {
        if (!started) {
            started = true;
            new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                            "--appclassloader", "system", "_Project"});
                }
            }).start();
            waitFor("the MIDlet to start", new Condition() {
                public boolean holds() {
                    _Project p = _Project.instance; // set in its constructor before game is
                    return p != null && p.game != null && p.game.screen != null;
                }
            }, 20000);
        }
        return _Project.instance.game;
    }

    static GameScreen screen() {
        return canvas().screen;
    }

    static StageManager core() {
        return screen().gameCore;
    }

    static int state() {
        return StageManager.cmdState;
    }

    /** Runs r on the emulator's event thread, between two paints, and waits for it. */
    static void onEventThread(final Runnable r) {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display.getDisplay(_Project.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    static void keyDown(final int code) {
        final GameCanvas c = canvas();
        onEventThread(new Runnable() {
            public void run() {
                c.keyPressed(code);
            }
        });
    }

    static void keyUp(final int code) {
        final GameCanvas c = canvas();
        onEventThread(new Runnable() {
            public void run() {
                c.keyReleased(code);
            }
        });
    }

    /** Presses and releases a key between two frames, so that no frame sees it held. */
    static void tap(final int code) {
        final GameCanvas c = canvas();
        onEventThread(() -> {
            c.keyPressed(code);
            c.keyReleased(code);
        });
    }

    /** Presses and releases a key, then lets a few frames pass. */
    static void press(int code) {
        keyDown(code);
        keyUp(code);
        frames(3);
    }

    /** Holds a key down for n frames. */
    static void hold(int code, int n) {
        keyDown(code);
        frames(n);
        keyUp(code);
    }

    static void frames(int n) {
        sleep(n * 90L);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frames(1);
        }
    }

    static void waitForState(final int s) {
        waitFor("state " + s + " (now " + state() + ")", new Condition() {
            public boolean holds() {
                return state() == s && !screen().transitioning;
            }
        }, 20000);
    }

    /** A field of an object (or a class, for statics), private ones too. */
    static Object field(Object owner, String name) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a field of an object (or a class, for statics), private ones too. */
    static void setField(Object owner, String name, Object value) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int intField(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    /** Answers the sound prompt (music off) if it shows, and brings the game to the main menu list. */
    static void toMainMenu() {
        canvas();
        for (int guard = 0; guard < 40; guard++) {
            int s = state();
            if (screen().transitioning) {
                frames(2);
            } else if (s == 4) {
                if (intField(screen(), "menuMode") == 1) {
                    return;
                }
                press(SOFT_RIGHT);
            } else if (s == 0) {
                if (intField(screen(), "logoPhase") == 0) {
                    press(SOFT_RIGHT);
                } else {
                    frames(5);
                }
            } else if (s == 31) {
                press(SOFT_LEFT);
            } else if (s == 33) {
                while (intField(screen(), "systemMenuIndex") != 3) {
                    press(DOWN);
                }
                press(FIRE);
            } else if (s == 127) {
                press(SOFT_LEFT);
                press(FIRE);
            } else if (s == 36) {
                press(FIRE);
            } else if (s == 6 || s == 7 || s == 37 || s == 13) {
                press(SOFT_RIGHT);
            } else if (s == 12) {
                press(SOFT_LEFT);
            } else {
                frames(5);
            }
        }
        throw new AssertionError("could not reach the main menu from state " + state());
    }

    /** From the main menu list, selects entry i (0 开始游戏 ... 6 退出游戏). */
    static void menuSelect(int i) {
        toMainMenu();
        while (intField(screen(), "menuIndex") != i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Waits until a level is shown: play (31) or a dialogue over it (36), no fade running, and
     * then 3 frames, in which a stage-start dialogue requested during loading opens.
     */
    static void waitForLevel() {
        waitFor("a level (now " + state() + ")", () -> (state() == 31 || state() == 36) && !screen().transitioning, 40000);
        frames(3);
    }

    /** Main menu, 开始游戏 (then 重新开始, 是 once a level was entered), intro (2), loading (30), level. */
    static void newGame() {
        menuSelect(0);
        if (state() == 37) {
            press(FIRE); // 重新开始
            press(FIRE); // 是
        }
        waitForState(2);
        waitForState(30);
        waitForLevel();
    }

    /** Main menu, 开始游戏, 继续游戏: loads the saved stage (once a level has been entered). */
    static void continueGame() {
        menuSelect(0);
        waitForState(37);
        press(DOWN);
        press(FIRE);
        waitForState(30);
        waitForLevel();
    }

    /**
     * Loads stage n through the save: the game's own (private) saveMapState writes n as the saved
     * stage in the map record store, as an exit does, then 开始游戏, 继续游戏 loads it. Shortcut:
     * visited[7] ("a level has been entered", set by loading step 3) is set first, so that a fresh
     * start offers 继续游戏 instead of playing the intro.
     */
    static void startStage(int n) {
        toMainMenu();
        onEventThread(() -> {
            try {
                java.lang.reflect.Method m = StageManager.class.getDeclaredMethod("saveMapState", byte.class, boolean.class);
                m.setAccessible(true);
                core().visited[7] = true;
                m.invoke(core(), (byte) n, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        continueGame();
    }

    /** Presses fire through the stage dialogue (36) that may open as play starts, until play (31). */
    static void closeDialogue() {
        waitFor("play or its dialogue (now " + state() + ")",
                () -> (state() == 31 || state() == 36) && !screen().transitioning, 20000);
        for (int i = 0; i < 20 && state() != 36; i++) {
            frames(1);
        }
        for (int guard = 0; state() == 36 && guard < 200; guard++) {
            tap(FIRE);
            frames(2);
        }
        waitForState(31);
        waitFor("the player to stand", () -> player().state == 0, 5000);
    }

    /** Shortcut across the map: puts the player at world x (on the event thread). */
    static void placePlayer(int x) {
        onEventThread(() -> {
            core().player.posX = x;
            core().player.syncPosition();
        });
        frames(3);
    }

    /** The texts drawn by one extra game tick (a render call) on a recording Graphics. */
    static Vector drawnTexts() {
        Vector texts = new Vector();
        Graphics g = new Graphics() {
            int cx, cy, cw = 240, ch = 320;
            public void drawString(String s, int x, int y, int a) { texts.addElement(s); }
            public void setColor(int c) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void drawImage(Image i, int x, int y, int a) { }
            public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { }
            public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
            public int getClipX() { return cx; }
            public int getClipY() { return cy; }
            public int getClipWidth() { return cw; }
            public int getClipHeight() { return ch; }
        };
        onEventThread(() -> screen().render(g));
        return texts;
    }

    static Actor player() {
        return core().player;
    }

    /** Stage 1 as loaded from its save: 继续游戏 while the save holds stage 1, else a new game. */
    static void freshStage1() {
        if (StageManager.stage == 1 && core().player != null) {
            continueGame();
        } else {
            newGame();
        }
        closeDialogue();
    }

    /** Holds → until the player's x reaches x. */
    static void walkRightTo(final int x) {
        keyDown(RIGHT);
        try {
            waitFor("x " + x + " (now " + player().posX + ")", () -> player().posX >= x, 60000);
        } finally {
            keyUp(RIGHT);
        }
    }

    /** Runs right by side jumps (2 with → held, 2 again in the air) until x, and lands. */
    static void runRightTo(final int x) {
        final Actor p = player();
        keyDown(RIGHT);
        try {
            boolean second = false;
            for (long end = System.currentTimeMillis() + 60000; p.posX < x || !p.isGrounded(); ) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out running to x " + x + " (now " + p.posX + ")");
                }
                boolean standing = p.isGrounded() && (p.state == 0 || p.state == 1);
                if (p.posX < x && (standing || p.state == 4 && !second)) {
                    tap(UP);
                    second = !standing;
                }
                sleep(30);
            }
        } finally {
            keyUp(RIGHT);
        }
    }

    /** Walks toward the enemy (swinging with 5 held while touching it, if asked) until the condition holds. */
    static void pursue(Actor e, boolean swing, String what, Condition until) {
        Actor p = player();
        int[] held = {0};
        try {
            waitFor(what, () -> {
                int key = swing && p.isOverlapping(e) ? 53 : e.posX > p.posX ? RIGHT : LEFT;
                if (key != held[0]) {
                    release(held[0]);
                    keyDown(held[0] = key);
                }
                return until.holds();
            }, 60000);
        } finally {
            release(held[0]);
        }
    }

    private static void release(int key) {
        if (key != 0) {
            keyUp(key);
        }
    }
}
