/*
 * Plays to a score of 20000, enters a two-letter name and checks the saved high-score record.
 * Strings typed through PlayTest and item choices drive the game. In the name menu, each key waits
 * until the name's width or the focus changes before the next key is pressed.
 */
import static org.junit.Assert.*;

import java.io.*;
import org.junit.*;

public class NameEntryTest {
    @Test
    public void goodScoreAsksNameAndSavesIt() throws IOException {
        Phone.toMainMenu(0);
        Phone.choose(29);
        Phone.choose(37);
        Phone.choose(79);
        Phone.waitFor("game", () -> GameScreen.activeScene == Animator.current && !Animator.current.hasFlag(1024));
        PlayTest.type("#72673#20000#");
        Phone.waitFor("score", () -> GameScreen2.score == 20000);
        PlayTest.type("#8463#5#");
        Phone.choose(19);
        Phone.waitFor("name menu", () -> Phone.menuHas(45));
        MenuScreen m = Phone.menu();
        for (int k : new int[] {-5, -4, -5}) {
            int w = m.items[1].width, p = m.items[0].focusIndex;
            Phone.press(k);
            Phone.waitFor("key " + k, () -> m.items[1].width != w || m.items[0].focusIndex != p);
        }
        Phone.choose(45);
        Phone.waitFor("main menu", () -> Phone.menuHas(29));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.loadRecord(2)));
        assertEquals(20000, in.readInt());
        // Record 2 holds a 4-byte score, then the name length, then one character index per
        // letter.
        assertEquals(2, in.read());
        assertEquals(IconSet.charIndex('A', 0), in.read());
        assertEquals(IconSet.charIndex('B', 0), in.read());
    }
}
