import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames, numbered 1..frameCount, side by side in one image.
 * Format (big-endian): u16 N; N x {s16 w; s16 h}; u8 T; T x {u8 len; len x s8};
 * u8 P; P x {s16 x; s16 y}; s32 L; L bytes of PNG.
 */
public final class SpriteSheet {
    // the whole sheet's box {0, 0, max width, max height} in pixels
    public short[] frameBox = new short[4];
    public int frameCount;
    // rows of frame numbers, null when the sheet has none
    public byte[][] frameSequences = null;
    // {x, y}: row 0 the sprite anchor, row k + 1 the carry point of sequence k
    public short[][] anchors = null;
    private short[][] boxes;
    private int[] columns;
    private Image image;

    private SpriteSheet() {}

    public static final SpriteSheet load(String path, byte[][] unused, int progress) throws IOException {
        InputStream in = SpriteSheet.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        try {
            SpriteSheet sheet = read(in);
            GameScreen.addProgress(progress);
            return sheet;
        } finally {
            in.close();
        }
    }

    public static final SpriteSheet read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        SpriteSheet sheet = new SpriteSheet();
        // frameCount is a u16, so a sheet holds at most 65535 frames, and boxes and columns are
        // sized by it.
        int count = sheet.frameCount = in.readUnsignedShort();
        sheet.boxes = new short[count][];
        sheet.columns = new int[count];
        int column = 0;
        for (int i = 0; i < count; ++i) {
            short width = in.readShort();
            short height = in.readShort();
            sheet.boxes[i] = new short[] {0, 0, width, height};
            // Frames lie left to right in the image, so a frame's column is the sum of the widths
            // before it: widths 6, 12, 18 give columns 0, 6, 18.
            sheet.columns[i] = column;
            column += width;
            // The largest width and the largest height are kept apart and may come from different
            // frames.
            if (width > sheet.frameBox[2]) {
                sheet.frameBox[2] = width;
            }
            if (height > sheet.frameBox[3]) {
                sheet.frameBox[3] = height;
            }
        }
        int rows = in.readUnsignedByte();
        if (rows > 0) {
            sheet.frameSequences = new byte[rows][];
            for (int i = 0; i < rows; ++i) {
                // Each row is at most 255 frames long, and its entries are read as signed bytes.
                sheet.frameSequences[i] = new byte[in.readUnsignedByte()];
                in.readFully(sheet.frameSequences[i]);
            }
        }
        int points = in.readUnsignedByte();
        if (points > 0) {
            sheet.anchors = new short[points][];
            for (int i = 0; i < points; ++i) {
                sheet.anchors[i] = new short[] {in.readShort(), in.readShort()};
            }
        }
        // The length is a signed s32, so a negative value fails here before any image is made.
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        sheet.image = Image.createImage(png, 0, png.length);
        return sheet;
    }

    public final short[] getFrame(int frame) {
        // Frame n and frame -n share one box; frame 0 would index -1, so callers must rule it out
        // first.
        return boxes[(frame < 0 ? -frame : frame) - 1];
    }

    // this format keeps no per-frame points: callers fall back to the anchors
    public final short[][] getBoundsFrames(int frame) {
        return null;
    }

    // scales the anchor points from pixels to world units
    public final void scaleAnchors(int numerator, int denominator) {
        if (anchors != null) {
            for (int i = 0; i < anchors.length; ++i) {
                // Multiplying before dividing keeps the fraction: 8 * 256 / 24 gives 85, where 256
                // / 24 * 8 gives 80. The short cast wraps results past 32767.
                anchors[i][0] = (short) (anchors[i][0] * numerator / denominator);
                anchors[i][1] = (short) (anchors[i][1] * numerator / denominator);
            }
        }
    }

    // frame 0 draws nothing; a negative frame is the same frame mirrored
    public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
        // Numbers beyond frameCount draw nothing, in either sign.
        if (frame == 0 || (frame < 0 ? -frame : frame) > frameCount) {
            return;
        }
        if (frame < 0) {
            frame = -frame;
            transform = 2; // TRANS_MIRROR
        }
        short[] box = boxes[frame - 1];
        // The frame's pixels are the strip from its column with its own width and height, taken
        // from the top row of the image.
        g.drawRegion(image, columns[frame - 1], 0, box[2], box[3], transform, x + box[0], y + box[1],
                Graphics.TOP | Graphics.LEFT);
    }

    // repeats the frame cols x rows times; 0 columns repeats it over the clip's width
    public final void paintFrame(Graphics g, int x, int y, int frame, int transform, int cols, int rows) {
        if (frame == 0) {
            return;
        }
        short[] box = getFrame(frame);
        int left = x;
        if (cols == 0) {
            // Snaps left to the frame grid that starts at x. Java division rounds toward zero, so
            // when clipX is left of x the result can land right of clipX: x = 10, width 6, clipX =
            // 3 gives 4, and the next line moves it back to -2.
            left = x + (GameScreen.clipX - x) / box[2] * box[2];
            if (left > GameScreen.clipX) {
                left -= box[2];
            }
            // This rounds up so the last column reaches clipRight: left -2, clipRight 20, width 6
            // gives (20 + 2 + 5) / 6 = 4 columns, covering -2..22.
            cols = (GameScreen.clipRight - left + box[2] - 1) / box[2];
        }
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                drawFrame(g, left + c * box[2], y + r * box[3], frame, transform);
            }
        }
    }

    public final int getColor(int frame, int x, int y) {
        int[] pixel = new int[1];
        // x and y are taken relative to the frame's top left corner, and the mask drops alpha, so
        // the result is 0xRRGGBB.
        image.getRGB(pixel, 0, 1, columns[frame - 1] + x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
}
