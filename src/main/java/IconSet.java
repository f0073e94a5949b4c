/*
 * Turns strings into labels of glyph indices, builds and edits those labels, and measures and
 * draws them with two system fonts. loadLanguages has to run first: it reads the charset that
 * every string conversion uses, converts the language names and creates the fonts. loadTexts then
 * swaps in the text table that idLabel, draw and the width helpers look up by id. Label builders
 * return the label array, which may have grown, and leave writeEnd just past the glyphs they
 * wrote, so later calls can append. writeIcon and readIcon store a label as one length byte
 * followed by its glyphs.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts, labels and languages. A label is a byte[] of glyph indices into the
 * charset (glyph 0 is the blank), ended by 0xFF or by the array's end.
 * /lang: line 1 the charset, then one line a language with its own name;
 * /text0, /text1, ...: the texts of each language, one "id text" a line.
 * Text ids with bit 16 set (65536 + n) are sentences, wrapped where shown.
 */
public final class IconSet {
    /**
     * Every slot of a fresh or cleared label holds this terminator, so a label's length is the
     * number of glyphs before the first END.
     */
    private static final byte END = (byte) 0xFF;
    // font 0 menus, font 1 the status bar
    public static int[] fontHeights = new int[2];
    // the position just after the last write
    public static int writeEnd = 0;
    /**
     * slotNames[k] is line k + 1 of /lang converted to a label, and loadTexts(k) reads /text k.
     */
    public static int slotCount = 0;
    public static Object[] slotNames = null;
    /**
     * A glyph index is a character's position in this string. Before loadLanguages the string
     * holds only the blank, so every character maps to glyph 0.
     */
    private static String charset = " ";
    /**
     * Null until loadLanguages runs, so measuring or drawing a non-empty label before then fails.
     */
    private static Font[] fonts = null;
    /**
     * Indexed by text id with bit 16 masked off. It is null until loadTexts runs, and rows for ids
     * missing from the file stay null.
     */
    private static byte[][] texts = null;
    private static int active = -1;

    private IconSet() {}

    /**
     * Splits a UTF-8 resource into lines on '\n' and drops '\r'. A last line without a newline is
     * kept, but an empty one after the final newline is not. A missing resource throws an
     * IOException carrying the path.
     */
    private static String[] readLines(String path) throws IOException {
        InputStream in = IconSet.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        for (int c = reader.read(); c >= 0; c = reader.read()) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        reader.close();
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // loads the language directory and the fonts
    public static final void loadLanguages(int progress) throws IOException {
        String[] lines = readLines("/lang");
        // The charset is set before the loop because the language names below are converted
        // through it.
        charset = lines[0];
        slotCount = lines.length - 1;
        slotNames = new Object[slotCount];
        for (int i = 0; i < slotCount; ++i) {
            slotNames[i] = textLabel(lines[i + 1], null, 0, 0);
        }
        fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
        for (int f = 0; f < fonts.length; ++f) {
            fontHeights[f] = fonts[f].getHeight();
        }
        GameScreen.addProgress(progress);
    }

    // loads the texts of a language slot (-1 the default) and makes it active
    public static final void loadTexts(int slot, int progress) throws IOException {
        if (slot < 0) {
            slot = 0;
        }
        String[] lines = readLines("/text" + slot);
        int[] ids = new int[lines.length];
        int count = 0;
        for (int i = 0; i < lines.length; ++i) {
            // A line counts only if a space follows at least one character; other lines get id -1
            // and are skipped. A non-numeric id makes parseInt throw NumberFormatException. The
            // table is sized to the highest id plus one: ids 0, 3 and 7 give 8 rows, with rows 1,
            // 2 and 4 to 6 left null.
            int space = lines[i].indexOf(' ');
            ids[i] = space > 0 ? Integer.parseInt(lines[i].substring(0, space)) : -1;
            if (ids[i] >= count) {
                count = ids[i] + 1;
            }
        }
        byte[][] loaded = new byte[count][];
        for (int i = 0; i < lines.length; ++i) {
            if (ids[i] >= 0) {
                // If an id appears twice, the later line's text wins.
                loaded[ids[i]] = (byte[]) textLabel(lines[i].substring(lines[i].indexOf(' ') + 1), null, 0, 0);
            }
        }
        // The new table replaces the old one only after the whole file has converted, so a read or
        // parse failure leaves the previous language active.
        texts = loaded;
        active = slot;
        GameScreen.addProgress(progress);
    }

    public static final int activeIndex() {
        return active;
    }

    private static byte[] text(int id) {
        // Bits from 16 up are masked off, so sentence id 65536 + n reads row n. An id of -1 masks
        // to 65535, which gives null unless the table is that long.
        return texts == null || (id & 0xFFFF) >= texts.length ? null : texts[id & 0xFFFF];
    }

    public static final int labelLength(Object label) {
        byte[] glyphs = (byte[]) label;
        if (glyphs == null) {
            return 0;
        }
        int length = 0;
        // An array with no END counts as full, so its length is the array's length.
        while (length < glyphs.length && glyphs[length] != END) {
            ++length;
        }
        return length;
    }

    // a cleared label of at least this capacity, reusing the given one when it is big enough
    public static final Object allocLabel(Object reuse, int capacity) {
        byte[] glyphs = (byte[]) reuse;
        // A capacity of 0 reuses any non-null label, which lets callers clear a label in place.
        if (glyphs == null || glyphs.length < capacity) {
            glyphs = new byte[capacity];
        }
        for (int i = 0; i < glyphs.length; ++i) {
            glyphs[i] = END;
        }
        return glyphs;
    }

    // writes count glyphs at pos, blanks before them, and grows the label when needed
    private static Object write(Object label, int pos, byte[] source, int offset, int count) {
        byte[] glyphs = (byte[]) label;
        // length is the old content. Growing copies only that much, and the grown array is exactly
        // pos + count long, with no END after it.
        int length = labelLength(glyphs);
        if (glyphs == null || glyphs.length < pos + count) {
            byte[] grown = (byte[]) allocLabel(null, pos + count);
            if (glyphs != null) {
                System.arraycopy(glyphs, 0, grown, 0, length);
            }
            glyphs = grown;
        }
        // A gap between the old end and pos is filled with blank glyph 0. Writing at a pos inside
        // the content overwrites in place and keeps the glyphs after pos + count; writing one
        // glyph at 1 into a 4-glyph label changes only its second glyph.
        for (int i = length; i < pos; ++i) {
            glyphs[i] = 0;
        }
        // A count of 0 lets a null source through, which is what idLabel passes for a missing
        // text.
        if (count > 0) {
            System.arraycopy(source, offset, glyphs, pos, count);
        }
        writeEnd = pos + count;
        return glyphs;
    }

    public static final Object combine(int glyph, Object label, int pos) {
        return write(label, pos, new byte[] {(byte) glyph}, 0, 1);
    }

    public static final Object copyLabel(Object source, Object label, int pos) {
        return write(label, pos, (byte[]) source, 0, labelLength(source));
    }

    public static final Object idLabel(int id, Object label, int pos) {
        return write(label, pos, text(id), 0, idLength(id));
    }

    public static final Object textLabel(String string, Object label, int pos, int font) {
        // Characters missing from the charset become glyph 0, the blank.
        byte[] glyphs = new byte[string.length()];
        for (int i = 0; i < glyphs.length; ++i) {
            glyphs[i] = (byte) charIndex(string.charAt(i), font);
        }
        return write(label, pos, glyphs, 0, glyphs.length);
    }

    // the value in decimal, zero-padded to minDigits
    public static final Object numberLabel(int value, int minDigits, Object label, int pos) {
        // For example, 7 with minDigits 3 gives 007. Numbers longer than minDigits are not cut.
        String digits = Integer.toString(value);
        while (digits.length() < minDigits) {
            digits = "0" + digits;
        }
        return textLabel(digits, label, pos, 0);
    }

    // removes count glyphs at start (-1: all to the end), in place
    public static final Object trimLabel(Object label, int start, int count) {
        byte[] glyphs = (byte[]) label;
        int length = labelLength(glyphs);
        // A count of -1, or one that runs past the end, is cut to reach the end. On a 5-glyph
        // label, start 1 with count 2 moves glyphs 3 and 4 down to 1 and 2, then sets slots 3 and
        // 4 to END.
        if (count < 0 || start + count > length) {
            count = length - start;
        }
        if (count > 0) {
            System.arraycopy(glyphs, start + count, glyphs, start, length - start - count);
            for (int i = length - count; i < length; ++i) {
                glyphs[i] = END;
            }
        }
        return label;
    }

    public static final void writeIcon(OutputStream out, Object label, int offset, int length) throws IOException {
        // The length goes out as a single byte, matching the single byte readIcon reads back.
        out.write(length);
        if (length > 0) {
            out.write((byte[]) label, offset, length);
        }
    }

    public static final Object readIcon(InputStream in) throws IOException {
        int length = in.read();
        // The stream ending before the length byte throws EOFException here; a body that ends
        // short throws in Resources.readBytes, which is given no progress to spend.
        if (length < 0) {
            throw new EOFException();
        }
        byte[] glyphs = new byte[length];
        Resources.readBytes(in, glyphs, 0, length, 0);
        return glyphs;
    }

    public static final int charIndex(char c, int font) {
        int index = charset.indexOf(c);
        return index < 0 ? 0 : index;
    }

    public static final int idLength(int id) {
        return labelLength(text(id));
    }

    public static final int glyphAt(int id, int index) {
        // The value is read unsigned, so glyphs of 128 and above come back positive. The call
        // throws when the text is absent or index is beyond its array.
        return text(id)[index] & 0xFF;
    }

    private static char[] chars(Object label, int start, int end) {
        byte[] glyphs = (byte[]) label;
        // Glyphs are mapped back to characters through the charset, so all drawing and measuring
        // go through the system font.
        char[] result = new char[end - start];
        for (int i = start; i < end; ++i) {
            result[i - start] = charset.charAt(glyphs[i] & 0xFF);
        }
        return result;
    }

    // the width of glyphs start..end (the two flags change nothing with these fonts)
    public static final int textWidth(Object label, int font, int start, int end, boolean unusedA, boolean unusedB) {
        int length = labelLength(label);
        // Clamping end lets callers pass a large end, such as 255, to mean the whole label. A null
        // label measures 0.
        if (end > length) {
            end = length;
        }
        if (start >= end) {
            return 0;
        }
        char[] text = chars(label, start, end);
        return fonts[font].charsWidth(text, 0, text.length);
    }

    // draws count glyphs (-1: all) in white with a dark shadow; x is the centre when centered
    public static final void drawIcon(Graphics g, Object label, int count, int font, int x, int y,
            boolean centered, int maxWidth) {
        int length = labelLength(label);
        if (count >= 0 && count < length) {
            length = count;
        }
        // Glyphs are dropped from the end one at a time until the prefix fits. A maxWidth of 0 or
        // less means no limit.
        while (maxWidth > 0 && length > 0 && textWidth(label, font, 0, length, false, false) > maxWidth) {
            --length;
        }
        if (length == 0) {
            return;
        }
        char[] text = chars(label, 0, length);
        if (centered) {
            // Centring uses the width after truncation, so a cut label is still centred on x.
            x -= fonts[font].charsWidth(text, 0, length) >> 1;
        }
        g.setFont(fonts[font]);
        g.setColor(0);
        // The black shadow is drawn first, one pixel right and down, so the white copy lands on
        // top of it.
        g.drawChars(text, 0, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawChars(text, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // draws a text id; nothing before the texts are loaded
    public static final void draw(Graphics g, int id, int x, int y, boolean centered, int maxWidth) {
        // Always uses font 0 and draws every glyph. A missing text or an unloaded table gives a
        // null label, which draws nothing.
        drawIcon(g, text(id), -1, 0, x, y, centered, maxWidth);
    }

    public static final int getWidth(int id) {
        return textWidth(text(id), 0, 0, idLength(id), false, false);
    }

    public static final int getHeight(int id) {
        // Returns the same value for every id: one font-0 line height, not the height of wrapped
        // text.
        return fontHeights[0];
    }
}
