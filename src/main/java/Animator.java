import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene and element: a flag word, the update / paint pipeline,
 * colours, geometry in 8-bit fixed point and the shared helpers.
 * Engine bits: 1 finished, 2 stopped (not painted), 16 FIRE / left soft / 5
 * ends the scene, 32 fill the view with the background colour first.
 */
public class Animator {
    public static Animator current = null;
    public static final Random random = new Random();

    public int flags = 0;
    public int areaX = 0;
    public int areaY = 0;

    public Animator() {}

    public void reset() {
        flags = 0;
    }

    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    public final void toggleFlag(int mask) {
        flags ^= mask;
    }

    public final void replaceFlags(int set, int clear) {
        flags = flags & ~clear | set;
    }

    // true when every bit of set is on and every bit of clear is off
    public final boolean checkState(int set, int clear) {
        return (flags & (set | clear)) == set;
    }

    public final void tick() {
        update();
    }

    public final void paintScene(Graphics g) {
        paint(g);
    }

    public final void paintOverlay(Graphics g) {
        paintContent(g);
    }

    public void update() {}

    public void paint(Graphics g) {}

    public void paintContent(Graphics g) {}

    // an option changed (0 sound, 1 volume, 2 vibration, 3 texts, 5 layout); progress is added to the progress bar
    public void optionChanged(int option, int value, int progress) {}

    public int getContentWidth() {
        return 0;
    }

    public int getContentHeight() {
        return 0;
    }

    public int getColor() {
        return 0xFFFFFF;
    }

    // the sky of the current world
    public int getBackgroundColor() {
        return GameScreen2.backgroundColors[GameScreen2.worldIndex];
    }

    public int getForegroundColor() {
        return getColor();
    }

    public int getAccent() {
        return MenuScreen.accentColors[GameScreen2.worldIndex];
    }

    public final int getAreaWidth() {
        return toFixed(getContentWidth());
    }

    public final int getAreaHeight() {
        return toFixed(getContentHeight());
    }

    public final int getCenterX() {
        return areaX + (getAreaWidth() >> 1);
    }

    public final int getCenterY() {
        return areaY + (getAreaHeight() >> 1);
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int fromFixed(int value) {
        return value >> 8;
    }

    // smooth step: 0..256 to 0..256, slow at both ends
    public static final int ease(int t) {
        return t * t * (768 - 2 * t) >> 16;
    }

    // 0..256 to 0..256, slow at the start
    public static final int wipeCurve(int t) {
        return t * t >> 8;
    }

    // per RGB channel: a at weight 256, b at weight 0
    public static final int lerp(int a, int b, int weight) {
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int mixed = ((a >> shift & 0xFF) * weight + (b >> shift & 0xFF) * (256 - weight)) >> 8;
            color |= (mixed & 0xFF) << shift;
        }
        return color;
    }

    public static final int randomRange(int low, int high) {
        return low + (random.nextInt() & 0x7FFFFFFF) % (high - low + 1);
    }

    public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1,
            int left2, int top2, int right2, int bottom2) {
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }

    // the square root in 8-bit fixed point (Hero takes it >> 8 back to world units)
    public static final long sqrt(long value) {
        value <<= 16;
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
