import javax.microedition.lcdui.Graphics;

/**
 * Plays the stage dialogues: section n of /dialogue/d_process_<stage>.ugt, shown by a DialogBox in
 * info mode 5. A request is kept until update(), so that one made while loading waits for play.
 */
public final class BattleMenu {

    private StageManager core;
    private byte stage;
    private boolean pending;
    private int section;
    public boolean visible;

    public BattleMenu(StageManager core) {
        this.core = core;
    }

    public void setEnabled(boolean on) {
        if (!on) {
            pending = false;
        }
    }

    /** Records the stage whose dialogue file is read. */
    public void setStage(byte stage) {
        this.stage = stage;
    }

    /** While a dialogue is open the DialogBox of state 36 takes the keys. */
    public void handle(int key) {
    }

    public void setVisible(boolean on, int section) {
        if (on) {
            this.section = section;
            pending = true;
        } else {
            visible = false;
            pending = false;
        }
    }

    public boolean isOpen() {
        return visible;
    }

    public void update() {
        if (pending) {
            pending = false;
            visible = true;
            core.engine.openInfo("/dialogue/d_process_" + stage + ".ugt", (byte) 5, section);
        }
    }

    public void resume() {
        visible = false;
    }

    /** The DialogBox draws the dialogue itself. */
    public void drawBack(Graphics g) {
    }

    public void draw(Graphics g) {
    }

    public void release() {
        core = null;
    }
}
