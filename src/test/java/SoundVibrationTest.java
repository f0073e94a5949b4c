import static org.junit.Assert.*;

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
        GameScreen.lastError = null;
        SoundPlayer.playSlot(16, true, 0);
    }

    @Test
    public void a_soundOn() {
        assertEquals(1, Resources.options[0]);
        assertEquals(0, Resources.flags[0]);
        SoundPlayer.select(-1, 0); // the menu music's retries would hide the click
        click();
        assertTrue(SoundPlayer.isAnyPlaying() || GameScreen.lastError != null);
    }

    @Test
    public void b_soundOff() {
        Resources.store(0, 0, 0, false, false);
        click();
        assertNull(GameScreen.lastError);
        assertFalse(SoundPlayer.isAnyPlaying());
    }

    @Test
    public void c_vibrate() throws Exception {
        Field f = GameScreen.class.getDeclaredField("vibrateTimer");
        f.setAccessible(true);
        GameScreen.vibrate(512, true);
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
