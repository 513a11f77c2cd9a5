import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Random draws, image loading and text helpers shared by every screen.
 */
public final class Rand {

    private static final Random random = new Random();

    /** A signed draw: random.nextInt() % n, so the result may be negative. */
    public static int nextInt(int n) {
        return random.nextInt() % n;
    }

    /** A draw in [0, n); 0 when n is not positive. */
    public static int next(int n) {
        return n > 0 ? (random.nextInt() >>> 1) % n : 0;
    }

    /** The image "/" + name + ".png", or null when it cannot be read. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Wraps text character by character so that no line is wider than maxWidth; '\n' forces a
     * break.
     */
    public static String[] splitLines(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (width + w > maxWidth && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                width = 0;
            }
            width += w;
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The text strictly between the first open tag at or after from and the next close tag. */
    public static String extract(String src, String open, String close, int from) {
        int begin = src.indexOf(open, from) + open.length();
        return src.substring(begin, src.indexOf(close, begin));
    }
}
