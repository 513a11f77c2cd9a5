/*
 * Wraps a text into lines with Rand.splitLines and draws one page of them at a time, perPage lines
 * per page. A resource text is decoded and wrapped once, in the constructor. A literal text starts
 * with no lines; each render call adds one character and rewraps the shown prefix until isDone.
 * nextPage and prevPage keep the page between 0 and pageCount() - 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A block of wrapped text: a text resource shown at once and turned page by page, or a literal
 * text typed one character per render.
 */
public final class TextBox {

    private byte style;
    private String text;
    private String[] lines;
    private int x;
    private int y;
    private int w;
    private int perPage;
    private int page;
    private boolean typed;
    private int shown;

    public TextBox(byte style, String src, int x, int y, int w, int h, boolean fromResource) {
        this.style = style;
        this.x = x;
        this.y = y;
        this.w = w;
        // Keeps at least one line per page: a height of 40 with a 16-pixel font gives 2.
        this.perPage = Math.max(1, h / GameCanvas.fontHeight);
        if (fromResource) {
            text = TextCodec.decode(src);
            // A missing resource shows as an empty box instead of failing.
            if (text == null) {
                text = "";
            }
            lines = Rand.splitLines(text, GameCanvas.font, w);
        } else {
            text = src;
            typed = true;
            lines = new String[0];
        }
    }

    public void render(Graphics g) {
        if (text == null) {
            return;
        }
        if (typed && shown < text.length()) {
            shown++;
            lines = Rand.splitLines(text.substring(0, shown), GameCanvas.font, w);
        }
        int first = page * perPage;
        for (int i = first; i < lines.length && i < first + perPage; i++) {
            int lineY = y + (i - first) * GameCanvas.fontHeight;
            if (style == 8) {
                TriggerManager.drawOutlinedText(g, lines[i], x, lineY, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                TriggerManager.drawText(g, lines[i], x, lineY, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public boolean isDone() {
        return !typed || shown >= text.length();
    }

    public int currentPage() {
        return page;
    }

    public int pageCount() {
        // Rounds up, so 5 lines at 2 per page make 3 pages; a box with no lines still counts as 1
        // page.
        return Math.max(1, (lines.length + perPage - 1) / perPage);
    }

    public void nextPage() {
        if (page < pageCount() - 1) {
            page++;
        }
    }

    public void prevPage() {
        if (page > 0) {
            page--;
        }
    }

    public void release() {
        text = null;
        lines = null;
    }
}
