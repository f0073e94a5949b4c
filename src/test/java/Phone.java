/*
 * Boots the MIDlet once, headless, on a daemon thread, then drives it through
 * GameScreen.instance's key handlers. Each wait polls its condition every 20 ms and fails the test
 * after 20 s, naming the active scene. The menu helpers find a selectable item by id in the active
 * MenuScreen, press key -2 until the focus reaches it, press key -5, and wait until the menu
 * leaves or sets flag 1. toMainMenu chains these steps, so every test class in the JVM shares one
 * running game.
 */
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/** Runs the real MIDlet headless in this JVM (once) and plays it through its keys. */
public final class Phone {
    /**
     * Static, so only the first start call in the JVM launches the game, and each test finds it
     * where the previous test left it.
     */
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Main"}), "phone");
        // Daemon, so the game thread does not keep the JVM running after the last test.
        t.setDaemon(true);
        t.start();
        // Later helpers dereference GameScreen.instance, so start returns only once it is set.
        waitFor("game screen", () -> GameScreen.instance != null);
    }

    public static void waitFor(String what, BooleanSupplier cond) {
        // Deadline 20000 ms from now: a condition still false after 20 s fails, and one true at
        // once returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            // fail throws, so this ends the loop as well as the test.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; scene " + GameScreen.activeScene);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        // Rethrown unchecked, so callers need not declare InterruptedException.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    public static void press(int code) {
        // A key is never sent while a transition runs.
        waitFor("end of transition", () -> !GameScreen.isWiping());
        GameScreen.instance.keyPressed(code);
        sleep(100);
        GameScreen.instance.keyReleased(code);
    }

    public static MenuScreen menu() {
        Animator a = GameScreen.activeScene;
        // Null for any scene that is not a menu, and indexOf and menuHas treat that as item
        // absent.
        return a instanceof MenuScreen ? (MenuScreen) a : null;
    }

    /** Index of the selectable item with this id in the active, not closing menu, or -1. */
    static int indexOf(int id) {
        MenuScreen m = menu();
        // Gives -1 while the menu has flag 2097152 set or has no items.
        if (m == null || m.hasFlag(2097152) || m.items == null) return -1;
        for (int i = 0; i < m.items.length; i++)
            if (m.items[i] != null && m.items[i].id == id && m.items[i].hasFlag(8192)) return i;
        return -1;
    }

    public static boolean menuHas(int id) {
        return indexOf(id) >= 0;
    }

    /** Moves the focus down to the item with this id. */
    static void focus(int id) {
        MenuScreen m = menu();
        int target = indexOf(id);
        // If the item is absent, target is -1 and never matches, so the guard below fails the test
        // after items.length + 1 presses.
        for (int n = 0; m.selected != target; n++) {
            if (n > m.items.length) fail("cannot focus item " + id + ", focus stays at " + m.selected);
            int was = m.selected;
            press(-2);
            // Waits for each move before pressing again, so presses cannot outrun the focus.
            waitFor("focus to move from " + was, () -> m.selected != was);
        }
    }

    public static void choose(int id) {
        waitFor("menu with item " + id, () -> menuHas(id) && !GameScreen.isWiping());
        // Kept so the final wait can tell whether this menu was replaced or flagged.
        MenuScreen m = menu();
        focus(id);
        press(-5);
        waitFor("menu to take item " + id, () -> GameScreen.activeScene != m || m.hasFlag(1));
    }

    public static void toMainMenu(int languageSlot) {
        start();
        // The language slot is used as the item id in the first menu.
        choose(languageSlot);
        choose(18);
        // After item 18, either a MenuItem scene shows or the main menu, which holds item 29, is
        // already up.
        waitFor("title", () -> GameScreen.activeScene instanceof MenuItem || menuHas(29));
        while (GameScreen.activeScene instanceof MenuItem) {
            // Key -5 goes to each MenuItem scene until a different scene is active.
            press(-5);
            sleep(200);
        }
        waitFor("main menu", () -> menuHas(29) && !GameScreen.isWiping());
    }
}
