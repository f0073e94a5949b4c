/**
 * The white splash run once at start-up, before the texts are loaded:
 * it ends by itself after a while, or at FIRE / left soft / 5.
 */
public final class Stage extends Animator {
    private int ticks = 0;

    public final void init() {
        reset();
        setFlag(16 | 32, true);
        ticks = 0;
    }

    // the third share of the start-up progress
    public final void addProgress(int progress) {
        GameScreen.addProgress(progress);
    }

    public final void update() {
        // Flag 1 is set on the 61st update and again on every update after it, which ends the
        // splash.
        if (++ticks > 60) {
            setFlag(1, true);
        }
    }

    public final int getBackgroundColor() {
        return 0xFFFFFF;
    }
}
