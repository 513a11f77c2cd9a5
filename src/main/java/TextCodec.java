import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's .ugt texts: plain UTF-8 resources.
 */
public final class TextCodec {

    public TextCodec() {
    }

    /** The whole resource as UTF-8 text without a leading BOM, or null when it is missing. */
    public static String decode(String path) {
        InputStream in = TextCodec.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), "UTF-8");
            return text.length() > 0 && text.charAt(0) == '\uFEFF' ? text.substring(1) : text;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** No packed archive ships with the game, so no entry can be read from one. */
    public byte[] readEntry(String archive, String entry) {
        return null;
    }
}
