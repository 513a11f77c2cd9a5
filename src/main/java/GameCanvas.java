/*
 * Runs the game loop and turns key events into a shared bit mask. The game thread calls repaint
 * and serviceRepaints once per 80 ms slot, so each paint renders one tick of the GameScreen.
 * keyPressed and keyReleased set or clear the key's bit in the static keyState, which the game
 * reads between events, before passing the code on to the screen. The constructor fills the static
 * screen size and font, and init creates the screen; paint and the key handlers read screen, so
 * init has to run before they do.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game thread: one paint is one game tick. Keys are kept as bits
 * (1 << index) so that held keys can be read between events.
 */
public class GameCanvas extends Canvas implements Runnable {

    private static final int FRAME_MILLIS = 80;

    public static int width;
    public static int height;
    public static Font font;
    public static int fontHeight;
    public static int keyState;
    public static boolean running;
    public GameScreen screen;
    public Display display;

    public GameCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        running = true;
    }

    public void init() {
        screen = new GameScreen();
        display.setCurrent(this);
    }

    public static boolean isKeyDown(int index, int mode) {
        return (keyState & (1 << index)) != 0;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Sleeps only for the rest of the slot: a tick that took 30 ms sleeps 50, and an
            // overrun still sleeps 1 ms.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        screen.render(g);
    }

    /** -1..-7 are 0..6, '0'..'9' are 7..16; other codes have no bit. */
    private static int keyBit(int code) {
        if (code <= -1 && code >= -7) {
            return 1 << (-code - 1);
        }
        if (code >= '0' && code <= '9') {
            // '0' (48) gives bit 7 and '9' (57) gives bit 16; '8' (56) is bit 15.
            return 1 << (code - 41);
        }
        return 0;
    }

    protected void keyPressed(int code) {
        keyState |= keyBit(code);
        screen.handleKeyPressed(code);
    }

    protected void keyReleased(int code) {
        keyState &= ~keyBit(code);
        screen.handleKeyReleased(code);
    }

    protected void hideNotify() {
        screen.paused = true;
    }
}
