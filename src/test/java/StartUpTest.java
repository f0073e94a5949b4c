/*
 * Starts in language slot 1, then checks the language's texts, the sound flag, the seven main menu
 * items, and that key -2 moves the focus from Play (29) to Help (20).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void startsInChosenLanguageAndReachesMainMenu() {
        Phone.toMainMenu(1);
        assertEquals("texts of the chosen language", 1, IconSet.activeIndex());
        assertEquals("sound flag after Yes", 0, Resources.flags[0]);
        for (int id : new int[] {29, 20, 4, 40, 59, 22, 3}) assertTrue("main menu entry " + id, Phone.menuHas(id));
        MenuScreen m = Phone.menu();
        assertEquals("focus on Play", 29, m.items[m.selected].id);
        Phone.press(-2);
        Phone.waitFor("focus to move down", () -> m.selected != 0);
        assertEquals("focus on Help", 20, m.items[m.selected].id);
    }
}
