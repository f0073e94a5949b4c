/*
 * Checks Animator's flag word and static helpers with fixed inputs and exact expected values. It
 * covers setting, clearing, toggling and masked state checks, the two 0..256 curves, the
 * per-channel colour mix, the fixed-point square root and strict rectangle overlap, using only an
 * Animator instance and static methods.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FlagWordTest {
    @Test
    public void flagWord() {
        Animator a = new Animator();
        a.setFlag(20, true);
        a.setFlag(4, false);
        assertEquals(16, a.flags);
        a.flags = 22;
        // Clearing 6 from 22 leaves 16, and adding 9 gives 25.
        a.replaceFlags(9, 6);
        assertEquals(25, a.flags);
        // The clear mask is applied before the set mask, so a bit in both ends up on: 25 & ~8 =
        // 17, then | 8 = 25.
        a.replaceFlags(8, 8);
        assertEquals(25, a.flags);
        a.flags = 16;
        assertTrue(a.checkState(16, 1));
        assertFalse(a.checkState(48, 1));
        a.flags = 17;
        assertFalse(a.checkState(16, 1));
        // 17 ^ 5 = 20.
        a.toggleFlag(5);
        assertEquals(20, a.flags);
        a.reset();
        assertEquals(0, a.flags);
    }

    @Test
    public void curves() {
        for (int t = 1; t <= 256; t++) {
            assertTrue(Animator.ease(t) >= Animator.ease(t - 1));
            assertTrue(Animator.wipeCurve(t) >= Animator.wipeCurve(t - 1));
        }
        assertEquals(0, Animator.ease(0) + Animator.wipeCurve(0));
        assertEquals(256, Animator.ease(256));
        assertEquals(256, Animator.wipeCurve(256));
    }

    @Test
    public void lerp() {
        assertEquals(0x10FF80, Animator.lerp(0x10FF80, 0x300040, 256));
        assertEquals(0x300040, Animator.lerp(0x10FF80, 0x300040, 0));
        assertEquals(0x207F60, Animator.lerp(0x10FF80, 0x300040, 128));
        // Each channel rounds down: 1 * 128 >> 8 = 0.
        assertEquals(0, Animator.lerp(0x010101, 0, 128));
    }

    @Test
    public void sqrtAndOverlap() {
        for (long i = 0; i < 300; i++) {
            assertEquals(i << 8, Animator.sqrt(i * i));
            assertEquals(i << 8, Animator.sqrt(i * i + 2 * i) & ~0xFF);
        }
        // sqrt(2) * 256 is about 362.04, which truncates to 362.
        assertEquals(362, Animator.sqrt(2));
        assertTrue(Animator.rectsOverlap(0, 0, 10, 10, 9, 9, 20, 20));
        for (int[] r : new int[][] {{10, 0}, {-10, 0}, {0, 10}, {0, -10}}) // touching edges
            assertFalse(Animator.rectsOverlap(0, 0, 10, 10, r[0], r[1], r[0] + 10, r[1] + 10));
    }
}
