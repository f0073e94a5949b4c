/*
 * Checks sound and vibration against the running game at the main menu, in name order because b
 * switches sound off for later tests. Audio output is measured two ways: by the growth of
 * target/sound.raw, and by SoundPlayer's current player's private playCount, read through
 * reflection. c checks that the vibration timer counts down from its start value to -1.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundVibrationTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(0);
    }

    // waits past the 100 ms between two starts, then plays the menu click
    static void click() {
        Phone.sleep(300);
        // Cleared so that any error seen afterwards comes from this click.
        GameScreen.lastError = null;
        SoundPlayer.playSlot(16, true, 0);
    }

    // bytes on the test JVM's audio device (src/test/alsa/.asoundrc)
    static long written() {
        return new File("target/sound.raw").length();
    }

    // how often the playing sound has been started
    static int starts() {
        try {
            Field f = SoundPlayer.class.getDeclaredField("playCount");
            f.setAccessible(true);
            Field current = SoundPlayer.class.getDeclaredField("current");
            current.setAccessible(true);
            // playCount is read from the object held in SoundPlayer's static current field.
            return f.getInt(current.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_soundOn() {
        // Sound is on at first: options[0] is 1 and flags[0] is 0.
        assertEquals(1, Resources.options[0]);
        assertEquals(0, Resources.flags[0]);
        Phone.waitFor("menu music", SoundPlayer::isAnyPlaying);
        long before = written();
        long frame = GameScreen.frameTime;
        Phone.waitFor("samples on the device", () -> written() > before);
        int first = starts();
        // Waits for one restart, then checks that no further start happens within 1.5 s.
        Phone.waitFor("music played again", () -> starts() != first);
        int starts = starts();
        Phone.sleep(1500); // the music lasts 2.88 s: still the same start
        assertTrue(SoundPlayer.isAnyPlaying());
        assertEquals(starts, starts());
        assertNull(GameScreen.lastError);
        // frameTime must have risen while the music played; "game stopped" reports the case where
        // it did not.
        assertTrue("game stopped", GameScreen.frameTime > frame);
    }

    @Test
    public void b_soundOff() {
        // Item 4 opens the options menu; key -3 sets options[0] to 0.
        Phone.choose(4);
        Phone.waitFor("options", () -> Phone.menuHas(4) && !GameScreen.isWiping());
        Phone.press(-3);
        Phone.waitFor("sound off", () -> Resources.options[0] == 0);
        Phone.sleep(2500); // the stopped line is closed within 2 s; the device then writes what it held
        long before = written();
        click();
        Phone.sleep(500);
        assertNull(GameScreen.lastError);
        assertFalse(SoundPlayer.isAnyPlaying());
        // The click must not add bytes to the device file.
        assertEquals(before, written());
    }

    @Test
    public void c_vibrate() throws Exception {
        Field f = GameScreen.class.getDeclaredField("vibrateTimer");
        f.setAccessible(true);
        GameScreen.vibrate(512, true);
        // vibrate(512, true) sets the timer to 11; it must reach -1 within 1200 ms and stay there.
        assertEquals(11, f.getInt(null));
        long end = System.currentTimeMillis() + 1200;
        while (f.getInt(null) >= 0) {
            assertTrue("still " + f.getInt(null), System.currentTimeMillis() < end);
            Phone.sleep(20);
        }
        Phone.sleep(200);
        assertEquals(-1, f.getInt(null));
    }
}
