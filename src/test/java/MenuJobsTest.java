/*
 * Drives the menus through Phone key presses and item choices and checks the screens each item
 * opens, plus a long synthetic list and the exit. Tests run in name order, so zzExit, which ends
 * the MIDlet thread, comes last. The helpers open and back wait until a new menu is shown and no
 * wipe is running, so assertions read a settled menu. Each test that uses open goes back to the
 * menu holding item 29, so the next test starts from there.
 */
import static org.junit.Assert.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void up() {
        Phone.toMainMenu(0);
    }

    /** Chooses the item and returns the menu it opens. */
    static MenuScreen open(int id) {
        MenuScreen was = Phone.menu();
        Phone.choose(id);
        // The wait compares menu identity with the menu shown before the choice, so a choice that
        // leaves the same menu object never satisfies it.
        Phone.waitFor("menu of " + id, () -> Phone.menu() != was && Phone.menu() != null && !GameScreen.isWiping());
        return Phone.menu();
    }

    static void back(int toItem) {
        Phone.press(-7);
        Phone.waitFor("menu with " + toItem, () -> Phone.menuHas(toItem) && !GameScreen.isWiping());
    }

    static int width(Object label) {
        return IconSet.textWidth(label, 0, 0, 99, false, false);
    }

    @Test
    public void about() {
        MenuScreen m = open(22);
        assertEquals("title About", IconSet.getWidth(22) + 4, m.getParentWidth());
        assertTrue("name and credits", m.items[0].height > 0 && m.items[2].height > 0);
        back(29);
    }

    @Test
    public void achievements() {
        MenuScreen m = open(59);
        int n = 0;
        for (MenuItem i : m.items) if (i != null) n++;
        // The menu holds three fixed items plus a name and a mark for each achievement entry; null
        // slots are not counted.
        assertEquals("intro + name and mark of each", 3 + 2 * GameScreen2.achievementEntryCount, n);
        back(29);
    }

    @Test
    public void help() {
        MenuScreen m = open(20);
        MenuItem p = m.items[0];
        assertEquals(1, m.items.length);
        assertTrue("wrapped to lines: " + p.height, p.height > 5 * IconSet.fontHeights[0]);
        assertTrue("fits: " + p.width, p.width <= GameScreen.viewW);
        Phone.press(-2);
        // A negative saved scroll means the view has moved down.
        Phone.waitFor("scroll down", () -> m.savedScroll[0] < 0);
        back(29);
    }

    @Test
    public void highScores() {
        open(40);
        MenuScreen m = open(38);
        assertEquals(16, m.items.length);
        assertEquals(1, GameScreen2.loadedProfile);
        assertArrayEquals(GameScreen2.defaultScores, GameScreen2.scores);
        for (int i = 0; i < 8; i++) {
            // Items alternate name and score for eight entries, and each is as wide as the same
            // label built directly.
            assertEquals(width(IconSet.textLabel(GameScreen2.playerNames[i], null, 0, 0)), m.items[2 * i].width);
            assertEquals(width(IconSet.numberLabel(GameScreen2.defaultScores[i], 1, null, 0)), m.items[2 * i + 1].width);
        }
        back(37);
        back(29);
    }

    @Test
    public void longListKeepsItsView() {
        MenuItem[] list = new MenuItem[60];
        for (int i = 0; i < list.length; i++) list[i] = new MenuItem().setText(0, 29, 9216);
        MenuScreen m = new MenuScreen();
        m.show(list, null, -24, -1, 0, 2);
        m.select(59, false);
        // This is the scroll offset with the last item selected; moving focus onward from there
        // must leave the view at or beyond it.
        int end = m.scrollOffset;
        m.moveFocus(true);
        assertTrue("view at the last item: " + m.savedScroll[0] + " " + end, end < 0 && m.savedScroll[0] <= end);
    }

    @Test
    public void options() {
        MenuScreen m = open(4);
        assertEquals(5, m.items.length);
        for (int i = 0; i < 5; i++) {
            assertEquals(i, m.items[i].id);
            // Items 3 and 4 are action items and return -24 as their left target, while value
            // items return -1.
            assertEquals("action item " + i, i > 2 ? -24 : -1, m.items[i].getLeftTarget());
        }
        Phone.focus(1);
        int v = Resources.options[1];
        Phone.press(-4);
        Phone.waitFor("volume up", () -> Resources.options[1] != v);
        assertEquals(v + 1, Resources.options[1]);
        Phone.waitFor("volume saved", () -> Resources.loadRecord(5)[1] == v + 1);
        back(29);
    }

    @Test
    public void zzExit() throws InterruptedException {
        Thread t = null;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement s : e.getValue()) if (s.getClassName().equals("Main")) t = e.getKey();
        // Record 5 is emptied first, so the final check proves the exit wrote the settings again;
        // loadRecord treats an empty record as absent.
        Resources.deleteRecord(5);
        Phone.choose(3);
        Phone.choose(18);
        t.join(20000);
        assertFalse("MIDlet thread ended", t.isAlive());
        byte[] r = Resources.loadRecord(5);
        for (int i = 0; i < 4; i++) assertEquals("setting " + i, Resources.options[i], r[i]);
    }
}
