import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One stage of the map: two drawn layers of 16x16 tiles with collision flags per tile index, and a
 * layer of markers that place the actors. The map file is text: integers, or runs "n*v" of n
 * copies of v, '#' starting a comment. It holds the flag table (count, then one flag per tile
 * index), then per stage its id, cols and rows, then layer 0, layer 1 and the markers, row by row.
 */
public final class TileMap {

    private static final int TILE = 16;

    private String file;
    private Image tiles;
    private byte[] flags;
    private byte[][] layers;
    private int cols;
    private int rows;
    private int offsetX;
    private int offsetY;
    public int pixelWidth;
    public int pixelHeight;
    public int viewWidth;
    public int viewHeight;
    public byte sprite = 41;

    // the map text being read, its read position and the values left in the current run
    private String text;
    private int pos;
    private int runLeft;
    private int runValue;

    public TileMap(String file, String tileset) {
        this.file = file;
        tiles = Rand.loadImage(tileset);
    }

    public void loadLayer(int stage) {
        text = TextCodec.decode("/" + file);
        if (text == null) {
            throw new RuntimeException("missing map " + file);
        }
        pos = 0;
        runLeft = 0;
        flags = new byte[nextValue()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (byte) nextValue();
        }
        while (true) {
            int id = nextValue();
            if (id < 0) {
                throw new RuntimeException("stage " + stage + " is not in " + file);
            }
            cols = nextValue();
            rows = nextValue();
            if (id == stage) {
                break;
            }
            for (int i = cols * rows * 3; i > 0; i--) {
                nextValue();
            }
        }
        layers = new byte[3][cols * rows];
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < cols * rows; i++) {
                layers[layer][i] = (byte) nextValue();
            }
        }
        text = null;
        pixelWidth = cols * TILE;
        pixelHeight = rows * TILE;
    }

    /** The next value of the map text, or -1 at its end. */
    private int nextValue() {
        if (runLeft > 0) {
            runLeft--;
            return runValue;
        }
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '#') {
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c <= ' ') {
                pos++;
            } else {
                int start = pos;
                while (pos < text.length() && text.charAt(pos) > ' ') {
                    pos++;
                }
                String token = text.substring(start, pos);
                int star = token.indexOf('*');
                if (star < 0) {
                    return Integer.parseInt(token);
                }
                runLeft = Integer.parseInt(token.substring(0, star)) - 1;
                runValue = Integer.parseInt(token.substring(star + 1));
                return runValue;
            }
        }
        return -1;
    }

    public void setViewport(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void scroll(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getTileW() {
        return TILE;
    }

    public int getTileH() {
        return TILE;
    }

    /** The marker at (col, row), 0 outside the map. */
    public int getTile(int col, int row) {
        return inside(col, row) ? layers[2][row * cols + col] & 0xFF : 0;
    }

    public boolean hasFlag(byte layer, byte flag, int col, int row) {
        return inside(col, row) && (flags[layers[layer][row * cols + col] & 0xFF] & flag) != 0;
    }

    private boolean inside(int col, int row) {
        return col >= 0 && col < cols && row >= 0 && row < rows;
    }

    /** Draws the visible cells of layer 1, then layer 0; tile 0 is empty. */
    public void draw(Graphics g) {
        if (tiles == null) {
            return;
        }
        int perRow = tiles.getWidth() / TILE;
        int firstCol = Math.max(0, offsetX / TILE);
        int lastCol = Math.min(cols - 1, (offsetX + viewWidth) / TILE);
        int firstRow = Math.max(0, offsetY / TILE);
        int lastRow = Math.min(rows - 1, (offsetY + viewHeight) / TILE);
        for (int layer = 1; layer >= 0; layer--) {
            for (int r = firstRow; r <= lastRow; r++) {
                for (int c = firstCol; c <= lastCol; c++) {
                    int t = layers[layer][r * cols + c] & 0xFF;
                    if (t != 0) {
                        g.drawRegion(tiles, t % perRow * TILE, t / perRow * TILE, TILE, TILE, 0,
                                c * TILE - offsetX, r * TILE - offsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    public void release() {
        tiles = null;
        flags = null;
        layers = null;
    }
}
