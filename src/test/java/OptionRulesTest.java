/*
 * Steps through the option values with key presses and then runs the confirmed reset. After each
 * change it checks that record 5 holds options 0..3 byte for byte. Test a runs before b by name,
 * and b expects the language slot 1 chosen in the setup to survive the reset.
 */
import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionRulesTest {
    @BeforeClass
    public static void up() {
        Phone.toMainMenu(1);
        Phone.choose(4);
        Phone.waitFor("options", () -> Phone.menuHas(4) && !GameScreen.isWiping());
    }

    /** Options 0..3 as record 5 must hold them. */
    static byte[] settings() {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) b[i] = (byte) Resources.options[i];
        return b;
    }

    static void step(int key, int option, int expect) {
        int was = Resources.options[option];
        Phone.press(key);
        Phone.waitFor("option " + option + " to change", () -> Resources.options[option] != was);
        assertEquals("option " + option, expect, Resources.options[option]);
        Phone.waitFor("record 5 = options", () -> java.util.Arrays.equals(settings(), Resources.loadRecord(5)));
    }

    @Test
    public void a_valuesWrapBothWaysAndAreSaved() {
        step(-3, 0, 0);
        step(-3, 0, 1);
        Phone.focus(1);
        // Volume runs 0..8 and wraps both ways: stepping up from 8 gives 0, and stepping down from
        // 0 gives 8.
        step(-4, 1, 7);
        step(-4, 1, 8);
        step(-4, 1, 0);
        step(-3, 1, 8);
        Phone.focus(2);
        step(-5, 2, 1);
    }

    @Test
    public void b_resetRestoresDefaultsButKeepsLanguage() {
        Phone.choose(4);
        Phone.choose(18);
        Phone.waitFor("defaults", () -> Resources.options[1] == 6);
        // Vibration reads 0 after the reset because resetSettings clears it when vibrate(0)
        // reports false; only the first three options are reset.
        assertArrayEquals(new byte[] {1, 6, 0, 1}, settings());
        Phone.waitFor("defaults saved", () -> java.util.Arrays.equals(settings(), Resources.loadRecord(5)));
    }
}
