import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {
    @BeforeClass
    public static void running() {
        PlayTest.startStage();
    }

    @Test
    public void a_collisionsAndCamera() {
        Hero p = GameScreen2.player;
        Grid w = GameScreen2.tileMap;
        int[] v = GameScreen2.viewport;
        assertEquals("foot on the surface", (6 << 8) - 1, p.y);
        assertEquals("camera clamped at the left edge", 0, GameScreen2.cameraX);
        assertEquals(GameScreen2.cameraX, v[0]);
        int x0 = p.x;
        GameScreen.instance.keyPressed(-4);
        try {
            Phone.waitFor("camera to follow", () -> GameScreen2.cameraX > 0);
            assertTrue("walked right", p.x > x0);
            Phone.waitFor("the pit", () -> p.stopped && p.y > 6 << 8);
            Phone.sleep(500);
        } finally {
            GameScreen.instance.keyReleased(-4);
        }
        Phone.waitFor("standing", () -> p.stopped);
        assertTrue("camera within the map", GameScreen2.cameraX > 0 && GameScreen2.cameraX <= GameScreen2.mapWidth * 256 - v[2]);
        assertEquals(GameScreen2.cameraX, v[0]);
        assertTrue("inside the wall's box", Math.abs(p.x - w.x) <= w.bounds[4]);
        assertTrue("on the pit floor: " + p.y, p.y <= (8 << 8) - 1 && p.y > (8 << 8) - 64);
    }

    @Test
    public void b_wallRules() {
        Phone.press(-7);
        Phone.waitFor("pause menu", () -> Phone.menuHas(13));
        assertTrue("suspended", Animator.current.hasFlag(1024));
        int t = GameScreen2.timeLeft;
        Phone.sleep(300);
        assertEquals("no update while paused", t, GameScreen2.timeLeft);
        Grid g = GameScreen2.tileMap;
        int c = g.cols, r = g.rows, b = (r - 1) * c, u = b - c;
        int[] s = g.cells;
        Arrays.fill(s, 0);
        assertTrue(g.place(0, r - 1, 3, 2));
        assertEquals(0x80000 | 2 << 4 | 3, s[b]);
        assertTrue(s[b + 1] == 0x8000F && s[b + 2] == 0x8000F);
        assertFalse("occupied", g.place(2, r - 1, 1, 0));
        assertFalse("past the right", g.place(c - 1, 0, 2, 0));
        assertFalse("below", g.place(0, r, 1, 0));
        assertFalse("too long", g.place(4, 0, 4, 0));
        g.clearCell(2, r - 1);
        assertArrayEquals("whole run removed", new int[c * r], s);
        // shape 3: one cell over two; its top row at r-2, columns c-2..c-1
        int[] shape = GameScreen2.shapeTable[3];
        GameScreen2.targetIndex = 3;
        g.heroCol = c - 2;
        g.probeRow = r - 2;
        g.place(c - 1, r - 2, 1, 0);
        assertTrue("cell outside the shape", g.canPlace(3, c - 2, r - 2));
        g.place(c - 1, r - 1, 1, 0);
        assertFalse("shape cell occupied", g.canPlace(3, c - 2, r - 2));
        Arrays.fill(s, 0);
        for (int i = 0; i < c - 2; i += 2) g.place(i, r - 1, 2, 1);
        int[] want = s.clone();
        want[u + c - 2] = 0x80000 | shape[3] << 4 | 1;
        want[b + c - 2] = 0x80000 | shape[3] << 4 | 2;
        want[b + c - 1] = 0x8000F;
        assertTrue(g.canPlace(3, c - 2, r - 2));
        assertEquals("full rows", 1, g.emitPieces());
        assertArrayEquals(want, s);
        // pressure: a full bottom row, single bricks stacked above it at column 0
        for (int i = 1; i < 3; i++) g.place(0, r - 1 - i, 1, 0);
        g.update();
        assertTrue("pressure from gaps", g.pressure > 0 && !g.shaking);
        for (int i = 3; i < 5; i++) g.place(0, r - 1 - i, 1, 0);
        g.update();
        assertTrue(g.pressure > 6 && g.shaking);
        for (int i = 0; i < 14; i++) g.update();
        assertTrue("danger row kept while shaking", g.shaking && s[u] != 0);
        g.update();
        assertTrue("danger row emptied", !g.shaking && Arrays.equals(new int[c], Arrays.copyOfRange(s, u, b)) && s[b] != 0);
        // height: rows - 10 full rows stay, one more empties the bottom row
        Arrays.fill(s, 0);
        for (int i = 0; i < c * (r - 10); i++) s[s.length - 1 - i] = 0x80001;
        g.update();
        assertTrue("stack of rows-10 kept", s[b] != 0 && !g.shaking);
        for (int i = 0; i < c; i++) s[b - (r - 10) * c + i] = 0x80001;
        g.update();
        for (int i = 0; i < c; i++) assertEquals("bottom row emptied", 0, s[b + i]);
        assertNotEquals(0, s[u]);
    }

    @Test
    public void c_stageTable() throws Exception {
        Phone.choose(13);
        Phone.waitFor("resumed", () -> !Animator.current.hasFlag(1024));
        PlayTest.type("#181#9#");
        PlayTest.nextStage(8);
        assertEquals(2, GameScreen2.worldIndex);
        assertEquals("world graphics", 2, GameScreen2.loadedWorld);
        java.lang.reflect.Field f = GameScreen2.class.getDeclaredField("levelTable");
        f.setAccessible(true);
        int[][] table = (int[][]) f.get(null);
        assertEquals(1, GameScreen2.worldType);
        assertEquals("clock from the table", table[1][8 * 8 + 5] * 20, GameScreen2.startTime);
    }
}
