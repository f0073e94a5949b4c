/*
 * Checks label byte arrays built by IconSet: writing pieces at offsets, cutting and trimming,
 * storing a slice to a stream and measuring widths. The class setup starts the phone, waits until
 * font heights and a menu exist, and then loads the texts. Each test compares its result with
 * labels made from plain strings by t.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LabelTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitFor("fonts", () -> IconSet.fontHeights[0] > 0 && Phone.menu() != null);
        IconSet.loadTexts(0, 0);
    }

    static byte[] t(String s) {
        return (byte[]) IconSet.textLabel(s, null, 0, 0);
    }

    static byte[] cut(Object l) {
        return Arrays.copyOf((byte[]) l, IconSet.labelLength(l));
    }

    @Test
    public void writes() {
        Object l = IconSet.combine(5, null, 0);
        assertEquals(1, IconSet.writeEnd);
        // Each piece starts one past writeEnd, and the skipped byte matches the space in the
        // expected text.
        l = IconSet.numberLabel(7, 3, l, IconSet.writeEnd + 1);
        assertEquals(5, IconSet.writeEnd);
        l = IconSet.idLabel(29, l, IconSet.writeEnd + 1);
        assertEquals(10, IconSet.writeEnd);
        assertArrayEquals(t("E 007 Play"), cut(l));
        // The length stops at the -1 byte.
        assertEquals(2, IconSet.labelLength(new byte[] {1, 2, -1, 3}));
    }

    @Test
    public void trimAndStream() throws Exception {
        byte[] l = t("ABCDEF");
        IconSet.trimLabel(l, 1, 2);
        assertArrayEquals(t("ADEF"), cut(l));
        // A length of -1 trims to the end.
        IconSet.trimLabel(l, 2, -1);
        assertArrayEquals(t("AD"), cut(l));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        IconSet.writeIcon(o, t("XYZW"), 1, 2);
        assertArrayEquals(t("YZ"), (byte[]) IconSet.readIcon(new ByteArrayInputStream(o.toByteArray())));
    }

    static int w(String s) {
        return IconSet.textWidth(t(s), 0, 0, 9, false, false);
    }

    @Test
    public void widths() {
        assertTrue(w("AB") > w("A"));
        // With 1 as the third argument, the width counts only the second character.
        assertEquals(w("B"), IconSet.textWidth(t("AB"), 0, 1, 9, false, false));
    }
}
