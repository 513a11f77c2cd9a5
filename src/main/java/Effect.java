import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite set of one actor kind: an image and, per animation, its frames.
 * Data: /sprite/<kind>.txt (image name line, then animation count, then per animation
 * its frame count and per frame "sx sy w h ox oy").
 */
public final class Effect {
    // Dropped by GameScreen with the pool; nothing fills them.
    public static byte[][] hitFrames, slashFrames, burstFrames, sparkFrames, smokeFrames, glowFrames;

    private Image image;
    // frames[anim] holds 6 ints per frame: sx, sy, w, h, ox, oy.
    private int[][] frames;

    public Effect() {
    }

    public final void load(int kind) {
        if (frames != null) {
            return;
        }
        String text = TextCodec.decode("/sprite/" + kind + ".txt");
        if (text == null) {
            throw new RuntimeException("no sprite data for kind " + kind);
        }
        int end = text.indexOf('\n');
        if (end < 0) {
            end = text.length();
        }
        int[] nums = parseInts(text, end);
        int p = 0;
        int[][] table = new int[nums[p++]][];
        for (int a = 0; a < table.length; a++) {
            int n = nums[p++] * 6;
            table[a] = new int[n];
            System.arraycopy(nums, p, table[a], 0, n);
            p += n;
        }
        image = Rand.loadImage(text.substring(0, end).trim());
        frames = table;
    }

    public final void release() {
        image = null;
        frames = null;
    }

    final int frameCount(int anim) {
        if (frames == null || anim < 0 || anim >= frames.length) {
            return 0;
        }
        return frames[anim].length / 6;
    }

    final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean mirror) {
        if (image == null || frame < 0 || frame >= frameCount(anim)) {
            return;
        }
        int[] f = frames[anim];
        int i = frame * 6;
        int w = f[i + 2];
        int dx = mirror ? x - f[i + 4] - w : x + f[i + 4];
        // Transform 2 = TRANS_MIRROR.
        g.drawRegion(image, f[i], f[i + 1], w, f[i + 3], mirror ? 2 : 0, dx, y + f[i + 5],
                Graphics.TOP | Graphics.LEFT);
    }

    // Whitespace-separated integers of s from index start.
    private static int[] parseInts(String s, int start) {
        int[] out = new int[64];
        int count = 0;
        int len = s.length();
        int i = start;
        while (i < len) {
            while (i < len && s.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < len && s.charAt(j) > ' ') {
                j++;
            }
            if (j > i) {
                if (count == out.length) {
                    int[] grown = new int[count * 2];
                    System.arraycopy(out, 0, grown, 0, count);
                    out = grown;
                }
                out[count++] = Integer.parseInt(s.substring(i, j));
            }
            i = j;
        }
        int[] res = new int[count];
        System.arraycopy(out, 0, res, 0, count);
        return res;
    }
}
