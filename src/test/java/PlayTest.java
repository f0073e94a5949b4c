import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    static void type(String keys) {
        // Keys go through Phone.press one by one, in string order.
        for (char c : keys.toCharArray()) Phone.press(c);
    }

    static boolean landed() {
        Hero p = GameScreen2.player;
        // Null until a stage has built the player, so this reads false rather than throwing.
        return p != null && p.stopped;
    }

    /** Main menu -> Play, Normal, tutorial skipped -> a running stage with the player on the ground. */
    static void startStage() {
        Phone.toMainMenu(0);
        Phone.choose(29);
        Phone.choose(38);
        Phone.choose(79);
        // A running stage needs both the current animator as active scene and gameState 0.
        Phone.waitFor("the stage to run", () -> GameScreen.activeScene == Animator.current && GameScreen2.gameState == 0);
        Phone.waitFor("landing", PlayTest::landed);
    }

    /** Waits for the stage end, confirms its boxes with FIRE until stage {@code st} (0-based) runs. */
    static void nextStage(int st) {
        Phone.waitFor("stage end", () -> GameScreen2.gameState == 1);
        Phone.waitFor("stage " + st, () -> {
            MenuScreen m = Phone.menu();
            // Runs on every poll, so FIRE repeats box after box; it is skipped while a wipe runs
            // or the menu carries flag 2097152.
            if (m != null && !m.hasFlag(2097152) && !GameScreen.isWiping()) Phone.press(-5);
            int s = GameScreen2.gameState;
            // States 0 and 4 both count as the stage running.
            return GameScreen2.stage == st && GameScreen.activeScene == Animator.current && (s == 0 || s == 4);
        });
    }

    @Test
    public void crossesTheFilledWallAndSavesTheCheckpoint() {
        startStage();
        type("#3411#");
        type("7#"); // the input reopens itself after a queued code: a leading '#' would close it empty
        Phone.waitFor("drop", () -> !landed());
        Phone.waitFor("landing again", PlayTest::landed);
        // Key -4 stays held for the whole wait; the finally releases it even when the wait fails.
        GameScreen.instance.keyPressed(-4);
        try {
            Phone.waitFor("stage end", () -> {
                if (GameScreen2.gameState == 1) return true;
                // Presses -1 on each poll until the stage ends.
                Phone.press(-1);
                return false;
            });
        } finally {
            GameScreen.instance.keyReleased(-4);
        }
        int score = GameScreen2.score;
        assertTrue("crossing bonus in " + score, score >= 1500);
        nextStage(1);
        // Six bytes: stage 1, a 1, then the score as an int from offset 2 (2 + 4 = 6).
        byte[] rec = Resources.loadRecord(0);
        assertEquals(6, rec.length);
        assertArrayEquals(new int[] {1, 1, score}, new int[] {rec[0], rec[1], Resources.readIntAt(rec, 2)});
    }
}
