/*
 * Checks that checkpoint, progress and high-score records round-trip through GameScreen2's save
 * and load methods: each test writes values, overwrites them in memory, loads, and compares. The
 * game sits at the main menu, so only these calls touch the records. A short checkpoint record
 * must make loading fall back to a fresh game.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.*;

/** Issue: records are kept. The game waits at the main menu, so only the test writes records. */
public class RecordsTest {
    @BeforeClass
    public static void up() {
        Phone.toMainMenu(0);
    }

    static byte[] glyphs(Object label) {
        // labelLength bounds the comparison to the glyph bytes in use, so any extra array length
        // is ignored.
        return Arrays.copyOf((byte[]) label, IconSet.labelLength(label));
    }

    @Test
    public void checkpoint() {
        GameScreen2.stage = 5;
        GameScreen2.gameType = 2;
        GameScreen2.score = 12345;
        GameScreen2.saveState();
        // Zeroed so the assertion can only pass if loadState restores the values.
        GameScreen2.stage = GameScreen2.gameType = GameScreen2.score = 0;
        GameScreen2.loadState();
        assertArrayEquals(new int[] {5, 2, 12345}, new int[] {GameScreen2.stage, GameScreen2.gameType, GameScreen2.score});
        // Record 0 is overwritten with only 4 bytes, while a saved checkpoint is 6; loading then
        // yields stage 0, type 1, score 0.
        Resources.save(0, new byte[] {3, 0, 0, 9}, 0, 4);
        GameScreen2.loadState();
        assertArrayEquals("no checkpoint", new int[] {0, 1, 0}, new int[] {GameScreen2.stage, GameScreen2.gameType, GameScreen2.score});
    }

    @Test
    public void progress() {
        int[] p = GameScreen2.progress;
        p[0] = 7;
        p[3] = 10;
        p[6] = 2;
        GameScreen2.progressDirty = true;
        GameScreen2.saveProgress();
        Arrays.fill(p, 0);
        GameScreen2.unlockedMask = 0;
        GameScreen2.loadProgress();
        assertArrayEquals(new int[] {7, 0, 0, 10, 0, 0, 2}, p);
        // The mask is rebuilt by loadProgress from the loaded values: 3 << 24 sets bits 24 and 25.
        assertEquals("figures 1 and 10 reached", 3 << 24, GameScreen2.unlockedMask);
    }

    @Test
    public void scores() {
        // The first load, with nothing saved, yields defaultScores.
        GameScreen2.loadScores(2, 0);
        assertArrayEquals(GameScreen2.defaultScores, GameScreen2.scores);
        Object zed = IconSet.textLabel("ZED", null, 0, 0);
        GameScreen2.scores[0] = 54321;
        GameScreen2.scoreImages[0] = zed;
        GameScreen2.scoresDirty = true;
        GameScreen2.saveScores(0);
        // Both the profile and the row are reset, so the asserts below pass only if loadScores
        // reads the saved record back.
        GameScreen2.loadedProfile = -1;
        GameScreen2.scores[0] = 0;
        GameScreen2.scoreImages[0] = IconSet.textLabel("X", null, 0, 0);
        GameScreen2.loadScores(2, 0);
        assertEquals(54321, GameScreen2.scores[0]);
        assertArrayEquals(glyphs(zed), glyphs(GameScreen2.scoreImages[0]));
        // Rows that were not changed keep their default values.
        assertEquals(GameScreen2.defaultScores[1], GameScreen2.scores[1]);
    }
}
