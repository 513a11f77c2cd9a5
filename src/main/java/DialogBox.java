/*
 * Loads one numbered section of an encoded text resource, splits it into a sequence of text boxes
 * and steps through them as a modal dialogue. The constructor parses the section into per-item
 * codes and TextBox pages, then drops the raw strings. Each render draws the framed panel, an
 * animated prompt icon and the current page. handleKey advances the page once it is done; after
 * the last page it releases the pages, issues command 31 and runs a follow-up chosen by
 * GameScreen.infoMode.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    private GameScreen owner;

    private String data;
    private String countText;
    private byte[] codes;
    private String valueText;
    private String[] texts;
    private TextBox[] items;

    private int baseY = 256;
    private int frame = 0;
    private int tick;

    private int itemCount;
    private int index;
    public int hostageIndex;

	public DialogBox(GameScreen owner, String path, int section) {
        this.owner = owner;

        try {
            // The section markers are built from the section number, so section 3 reads the text
            // between "[3]" and "[/3]" of the decoded file.
            this.data = Rand.extract(TextCodec.decode(path), "[" + section + "]", "[/" + section + "]", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fields are separated by '|': the item count, then one code per item, then one text per item; 'e' is skipped.
        int field = 0;
        // codesEnd and textsEnd stay 0 until the count field closes, so while field is 0 only
        // countText collects characters.
        int codesEnd = 0;
        int textsEnd = 0;
        this.countText = "";
        this.valueText = "";

        // Worked example: "2|3|7|hi|ok|" gives itemCount 2, codesEnd 2 and textsEnd 4. Fields 1
        // and 2 become codes 3 and 7, and fields 3 and 4 become two TextBox pages. A field only
        // takes effect when its closing '|' is reached, so the last text needs a trailing '|'.
        for(int pos = 0; pos < this.data.length(); ++pos) {
           
        	if (!this.data.substring(pos, pos + 1).equals("|")) {
                if (!this.data.substring(pos, pos + 1).equals("e")) {
                   
                    switch(field) {
                    case 0:
                        this.countText += this.data.substring(pos, pos + 1);
                    }

                    if (field > 0 && field <= codesEnd) {
                        this.valueText += this.data.substring(pos, pos + 1);
                    }

                    if (field > codesEnd && field <= textsEnd) {
                        this.texts[field - 1 - codesEnd] += this.data.substring(pos, pos + 1);
                    }
                }
            } else {
                switch(field) {
                case 0:
                    this.itemCount = Integer.parseInt(this.countText);
                    this.codes = new byte[this.itemCount];
                    this.texts = new String[this.itemCount];

                    for(int textIndex = 0; textIndex < this.texts.length; ++textIndex) {
                        this.texts[textIndex] = "";
                    }

                    this.items = new TextBox[this.itemCount];
                    codesEnd = this.itemCount;
                    textsEnd = this.itemCount + codesEnd;
                }

                if (field > 0 && field <= codesEnd) {
                    this.codes[field - 1] = (byte)Integer.parseInt(this.valueText);
                    this.valueText = "";
                }

                if (field > codesEnd && field <= textsEnd) {
                    this.items[field - 1 - codesEnd] = new TextBox((byte)4, this.texts[field - 1 - codesEnd], 8, 265, 220, 45, false);
                    this.texts[field - 1 - codesEnd] = null;
                }

                ++field;
            }
        }

        System.gc();
        this.index = 0;
        // After parsing, only codes and the TextBox pages remain; the working strings are cleared.
        this.data = null;
        this.texts = null;
        this.countText = null;
        this.valueText = null;
    }

    public final void render(Graphics g) {
    
    	// The panel is drawn as layered rectangles offset by one pixel at a time. The
    	// dialogueBoard image then supplies the four 10x10 corners, with the right-hand pair drawn
    	// through drawImageFlipped.
    	TriggerManager.fillRect(g, 0, this.baseY + 1, 240, 62, 5381901);
        TriggerManager.fillRect(g, 1, this.baseY, 238, 64, 5381901);
        TriggerManager.fillRect(g, 1, this.baseY + 1, 238, 62, 16762368);
        TriggerManager.fillRect(g, 2, this.baseY + 2, 236, 60, 5381901);
        TriggerManager.fillRect(g, 3, this.baseY + 3, 234, 58, 16446145);
        TriggerManager.drawImageClipped(g, this.owner.dialogueBoard, 0, this.baseY, 0, 0, 10, 10);
        TriggerManager.drawImageClipped(g, this.owner.dialogueBoard, 0, this.baseY + 64 - 10, 0, 10, 10, 10);
        TriggerManager.drawImageFlipped(g, this.owner.dialogueBoard, 230, this.baseY, 0, 0, 10, 10, (byte)4);
        TriggerManager.drawImageFlipped(g, this.owner.dialogueBoard, 230, this.baseY + 64 - 10, 0, 10, 10, 10, (byte)4);
        ++this.tick;
        // frame % 3 moves the prompt icon down by 0, 1 and 2 pixels in a repeating cycle at the
        // bottom-right of the screen.
        TriggerManager.drawImageClipped(g, this.owner.mainIcon, GameCanvas.width - 17 - 1, GameCanvas.height - 1 - 12 + this.frame % 3, 0, 0, 17, 12);
        ++this.frame;
        this.items[this.index].render(g);
    }

    public final void handleKey(int keyCode) {
        switch(keyCode) {
        case 53:
        case -5:
            // Key 53 is Canvas.KEY_NUM5. Both keys are ignored until the current page reports
            // isDone, so a press in the middle of a page does nothing.
            if (this.items[this.index].isDone()) {
                if (this.index + 1 < this.itemCount) {
                    ++this.index;
                    return;
                }

                // Past the last page the pages are released before any follow-up, and items
                // becomes null, so render must not be called on this dialogue afterwards.
                this.releaseItems();
                _Project.instance.game.screen.gameCore.setCommand((byte)31);
                System.gc();
                switch(GameScreen.infoMode) {
                case 1:
                    // infoMode 1 ends a hostage dialogue. The hostage at hostageIndex, which the
                    // caller sets beforehand, gets state 31 and the player gains 500 points.
                    this.owner.gameCore.hostages[this.hostageIndex].setState((byte)31);
                    StageManager.addScore(500);
                    this.owner.showMessage((byte)-1, 1, "获得积分500");
                    break;
                case 2:
                case 3:
                case 4:
                default:
                    return;
                case 5:
                    // Case 5 resumes the battle menu and then falls through to case 7's
                    // setCommand.
                    this.owner.battleMenu.resume();
                case 7:
                    this.owner.gameCore.setCommand((byte)31);
                    return;
                case 6:
                    this.owner.gameCore.setCommand((byte)31);
                    return;
                }
            }
        }
    }

    private void releaseItems() {
        if (this.items != null) {
            for(int itemIndex = 0; itemIndex < this.items.length; ++itemIndex) {
                this.items[itemIndex].release();
            }

            this.items = null;
        }
    }
}
