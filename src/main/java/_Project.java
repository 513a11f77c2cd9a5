/*
 * MIDlet entry point. The constructor publishes itself in instance, builds the GameCanvas, gives
 * it the Display, and starts its thread before calling init. quit clears instance and the running
 * flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class _Project extends MIDlet {

    public GameCanvas game;

    public static _Project instance = null;

    public _Project() {
        _Project.instance = this;
        game = new GameCanvas();
        game.display = Display.getDisplay(this);
        new Thread(game).start();
        game.init();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        quit();
    }

    public final void quit() {
        _Project.instance = null;
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
