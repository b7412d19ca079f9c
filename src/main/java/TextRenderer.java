import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the game's two MIDP fonts (0 small, 1 bold). Anchors: 0 left, 1 centre, 2 right, plus 4 top or
 * 8 bottom; with neither, y is the middle of the line. The texts are texts.txt, one a line by id, where
 * %N stands for the figure GameWorld.formatStat(-N) gives.
 */
public final class TextRenderer {
    private static byte[][] texts;

    public static byte[] encode(String text) {
        // Uses the platform default encoding, the same one new String(bytes) uses when drawing.
        return text.getBytes();
    }

    static Font font(int font) {
        // Any font other than 0 is the bold one.
        return font == 0 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static int textWidth(byte[] text, int offset, int length, int font) {
        return font(font).stringWidth(new String(text, offset, length));
    }

    public static void drawText(Graphics g, byte[] text, int x, int y, int anchor, int[] clip, int font) {
        Font f = font(font);
        String s = new String(text);
        // Moves x and y to the top left: centred text 40 wide at x 100 starts at x 80.
        x -= (anchor & 3) == 1 ? f.stringWidth(s) / 2 : (anchor & 3) == 2 ? f.stringWidth(s) : 0;
        y -= (anchor & 4) != 0 ? 0 : (anchor & 8) != 0 ? f.getHeight() : f.getHeight() / 2;
        SpriteRenderer.setClip(g, clip);
        g.setFont(f);
        // White on a dark shadow reads on the sky, the ground and the panels alike.
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawLabel(Graphics g, int textId, int x, int y, int anchor, int[] clip, int font) {
        drawText(g, text(textId), x, y, anchor, clip, font);
    }

    /** Text textId with its figures filled in. */
    static byte[] text(int textId) {
        if (texts == null) {
            // Read once and kept.
            texts = load();
        }
        // textId is the line index, with 0 for the first line of the file.
        byte[] line = texts[textId];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < line.length; i++) {
            if (line[i] == '%' && i + 1 < line.length) {
                // '0' - digit gives -N, so "%3" asks formatStat(-3). A '%' at the very end is
                // written as it stands.
                byte[] figure = GameWorld.formatStat('0' - line[++i]);
                out.write(figure, 0, figure.length);
            } else {
                out.write(line[i]);
            }
        }
        return out.toByteArray();
    }

    private static byte[][] load() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            InputStream in = TextRenderer.class.getResourceAsStream("/texts.txt");
            for (int b = in.read(); b != -1; b = in.read()) {
                all.write(b);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        byte[] data = all.toByteArray();
        Vector lines = new Vector();
        for (int start = 0, end = 0; end <= data.length; end++) {
            // Only '\n' ends a line: a '\r' before it stays in the text, and a final newline adds
            // an empty last line.
            if (end == data.length || data[end] == '\n') {
                byte[] line = new byte[end - start];
                System.arraycopy(data, start, line, 0, line.length);
                lines.addElement(line);
                start = end + 1;
            }
        }
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }
}
