/*
 * Loads packs and sprite sheets from the application's resources and checks their entry types,
 * frame boxes, anchor scaling and pixel colours, then the big-endian stream helpers of Resources.
 * The setup waits for start-up to reach a menu before any pack is read. Packs are loaded with zero
 * progress to spend.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PackTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.waitFor("start-up loads", () -> Phone.menu() != null);
    }

    static Resources pack(String path) throws Exception {
        return Resources.load(path, null, false, 0);
    }

    @Test
    public void packs() throws Exception {
        Resources all = pack("/all");
        for (int i = 0; i < 3; i++) assertEquals(5, all.readType(i));
        assertEquals(0, all.readType(99));
        SpriteSheet[] s = new SpriteSheet[22];
        pack("/game").loadSheets(5, 0, s);
        // Entries 9, 11, 12 and 14..21 are not sheets, so their slots stay null.
        for (int i = 0; i < 22; i++) assertEquals("entry " + i, i == 9 || i > 10 && i != 13, s[i] == null);
        s[1].scaleAnchors(256, 24);
        // The stored anchor is {8, 24}: 8 * 256 / 24 truncates to 85, and 24 * 256 / 24 = 256.
        assertArrayEquals(new short[] {85, 256}, s[1].anchors[0]);
        assertEquals(0x4878C8, pack("/w0").getSpriteSheet(3).getColor(1, 0, 0));
    }

    @Test
    public void sheet() throws Exception {
        SpriteSheet b = SpriteSheet.load("/bricks.s2", null, 0);
        assertEquals(18, b.frameCount);
        assertArrayEquals(new short[] {0, 0, 18, 6}, b.frameBox);
        // Frame widths cycle 6, 12, 18, so frame 4 starts at image column 36.
        for (int f = 1; f <= 18; f++) assertArrayEquals(new short[] {0, 0, (short) (6 + (f - 1) % 3 * 6), 6}, b.getFrame(f));
        assertEquals(GameScreen2.tileColors[1], b.getColor(4, 2, 2));
        b.paintFrame(javax.microedition.lcdui.Image.createImage(18, 6).getGraphics(), 0, 0, 0, 0, 1, 1); // frame 0: nothing
        AnimatedSprite a = new AnimatedSprite(b);
        a.reset();
        a.frameDelay = -14; // all 18 frames back in one update
        a.update();
        assertEquals("backward loop wraps", 1, a.frameIndex);
    }

    @Test
    public void streams() throws Exception {
        assertEquals(-2, Resources.readShort(new ByteArrayInputStream(new byte[] {-1, -2})));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Resources.writeInt(o, -123456789);
        byte[] b = o.toByteArray();
        assertEquals(-123456789, Resources.readIntAt(b, 0));
        Resources.writeIntAt(0x89ABCDEF, b, 0);
        // The top bit being set makes the combined int negative, which matches the literal.
        assertEquals(0x89ABCDEF, Resources.readInt(new ByteArrayInputStream(b)));
        try {
            // The fourth read hits the end of the stream and throws EOFException.
            Resources.readInt(new ByteArrayInputStream(new byte[3]));
            fail();
        } catch (EOFException e) {
        }
    }
}
