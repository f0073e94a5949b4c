/*
 * Runs rules on one stage that PlayTest.startStage begins, reading and writing GameScreen2's
 * static state directly. The tests run in name order because each one depends on the state the
 * previous one leaves. a walks right into the pit, b pauses the game, bb and bc run while it stays
 * paused, and c resumes it. Sprite and map coordinates use 256 units per tile, while Grid cells
 * span 64 units.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required: b leaves the game paused for bb and bc, and c resumes it.
 */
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
        // y is the foot position: (6 << 8) - 1 = 1535 is the last unit above tile row 6, so the
        // feet rest on that row.
        assertEquals("foot on the surface", (6 << 8) - 1, p.y);
        assertEquals("camera clamped at the left edge", 0, GameScreen2.cameraX);
        assertEquals(GameScreen2.cameraX, v[0]);
        int x0 = p.x;
        // The key is held directly rather than through Phone.press, so it stays down across the
        // waits, and finally releases it even if a wait fails.
        GameScreen.instance.keyPressed(-4);
        try {
            Phone.waitFor("camera to follow", () -> GameScreen2.cameraX > 0);
            assertTrue("walked right", p.x > x0);
            // Waits for the player to stop lower than row 6's top, that is, inside the pit.
            Phone.waitFor("the pit", () -> p.stopped && p.y > 6 << 8);
            Phone.sleep(500);
        } finally {
            GameScreen.instance.keyReleased(-4);
        }
        Phone.waitFor("standing", () -> p.stopped);
        // The camera's upper limit is the map width in units minus the viewport width v[2].
        assertTrue("camera within the map", GameScreen2.cameraX > 0 && GameScreen2.cameraX <= GameScreen2.mapWidth * 256 - v[2]);
        assertEquals(GameScreen2.cameraX, v[0]);
        assertTrue("inside the wall's box", Math.abs(p.x - w.x) <= w.bounds[4]);
        // The pit floor is row 8: y must lie in 1985..2047, within the 64 units above (8 << 8).
        assertTrue("on the pit floor: " + p.y, p.y <= (8 << 8) - 1 && p.y > (8 << 8) - 64);
    }

    @Test
    public void b_wallRules() {
        // Key -7 opens the pause menu, which holds item 13.
        Phone.press(-7);
        Phone.waitFor("pause menu", () -> Phone.menuHas(13));
        assertTrue("suspended", Animator.current.hasFlag(1024));
        int t = GameScreen2.timeLeft;
        Phone.sleep(300);
        // timeLeft must not change across 300 ms while paused.
        assertEquals("no update while paused", t, GameScreen2.timeLeft);
        Grid g = GameScreen2.tileMap;
        // Cells are row-major with c per row: b is the first cell of the bottom row, u the first
        // of the row above.
        int c = g.cols, r = g.rows, b = (r - 1) * c, u = b - c;
        int[] s = g.cells;
        Arrays.fill(s, 0);
        assertTrue(g.place(0, r - 1, 3, 2));
        // The head cell holds the length 3 in its low four bits and the fourth argument, 2,
        // shifted left by four; the other cells of the run hold 0x8000F.
        assertEquals(0x80000 | 2 << 4 | 3, s[b]);
        assertTrue(s[b + 1] == 0x8000F && s[b + 2] == 0x8000F);
        // Rejected cases: overlapping the run; column c-1 with length 2 runs past column c-1; row
        // r is off the grid; length 4 counts as too long.
        assertFalse("occupied", g.place(2, r - 1, 1, 0));
        assertFalse("past the right", g.place(c - 1, 0, 2, 0));
        assertFalse("below", g.place(0, r, 1, 0));
        assertFalse("too long", g.place(4, 0, 4, 0));
        // Clearing any cell of a run, here its last, empties the whole run.
        g.clearCell(2, r - 1);
        assertArrayEquals("whole run removed", new int[c * r], s);
        // shape 3: one cell over two; its top row at r-2, columns c-2..c-1
        int[] shape = GameScreen2.shapeTable[3];
        GameScreen2.pieceShape = 3;
        g.heroCol = c - 2;
        g.probeRow = r - 2;
        g.place(c - 1, r - 2, 1, 0);
        // Only cell (c-1, r-2) is filled, and it lies outside shape 3.
        assertTrue("cell outside the shape", g.canPlace(3, c - 2, r - 2));
        g.place(c - 1, r - 1, 1, 0);
        assertFalse("shape cell occupied", g.canPlace(3, c - 2, r - 2));
        Arrays.fill(s, 0);
        // Fills the bottom row with two-cell runs at columns 0, 2, and so on, below c-2.
        for (int i = 0; i < c - 2; i += 2) g.place(i, r - 1, 2, 1);
        int[] want = s.clone();
        // Expected result: the shape becomes a vertical run at column c-2 with shape[3] in its
        // field, plus cell (c-1, r-1) as 0x8000F.
        want[u + c - 2] = 0x80000 | shape[3] << 4 | 1;
        want[b + c - 2] = 0x80000 | shape[3] << 4 | 2;
        want[b + c - 1] = 0x8000F;
        assertTrue(g.canPlace(3, c - 2, r - 2));
        // emitPieces reports the one row the shape completes.
        assertEquals("full rows", 1, g.emitPieces());
        assertArrayEquals(want, s);
        // pressure: a full bottom row, single bricks stacked above it at column 0
        for (int i = 1; i < 3; i++) g.place(0, r - 1 - i, 1, 0);
        g.update();
        assertTrue("pressure from gaps", g.pressure > 0 && !g.shaking);
        for (int i = 3; i < 5; i++) g.place(0, r - 1 - i, 1, 0);
        g.update();
        // With four bricks stacked, pressure exceeds 6 and shaking starts.
        assertTrue(g.pressure > 6 && g.shaking);
        // Shaking lasts 14 more updates with row u intact; the 15th clears row u and keeps the
        // bottom row.
        for (int i = 0; i < 14; i++) g.update();
        assertTrue("danger row kept while shaking", g.shaking && s[u] != 0);
        g.update();
        assertTrue("danger row emptied", !g.shaking && Arrays.equals(new int[c], Arrays.copyOfRange(s, u, b)) && s[b] != 0);
        // height: rows - 10 full rows stay, one more empties the bottom row
        Arrays.fill(s, 0);
        // Fills the last c*(r-10) cells, that is, r-10 full rows at the bottom.
        for (int i = 0; i < c * (r - 10); i++) s[s.length - 1 - i] = 0x80001;
        g.update();
        assertTrue("stack of rows-10 kept", s[b] != 0 && !g.shaking);
        // Adds one more full row on top; the next update empties the bottom row while row u keeps
        // bricks.
        for (int i = 0; i < c; i++) s[b - (r - 10) * c + i] = 0x80001;
        g.update();
        for (int i = 0; i < c; i++) assertEquals("bottom row emptied", 0, s[b + i]);
        assertNotEquals(0, s[u]);
        // a brick hit from below stops the sprite under it, one from above on it; passing its corner column first is no hit
        Arrays.fill(s, 0);
        // A single brick at column 1, row r-3.
        s[1 + (r - 3) * c] = 0x80001;
        // (ox, oy) is the grid's top-left corner, and a cell index is (offset >> 6).
        int ox = g.x - g.bounds[4], oy = g.y - g.bounds[3];
        Sprite m = new Sprite();
        m.setPosition(ox + 96, oy + (r - 2) * 64 + 10, false);
        // The sprite starts in row r-2 and moves up to r-3 + 50, into the brick; the collision
        // puts it back in row r-2.
        m.y = oy + (r - 3) * 64 + 50;
        assertTrue(g.collideWith(m));
        assertEquals("below the brick", r - 2, m.y - oy >> 6);
        // The sprite starts in column 0 at x 58 and moves 20 right into column 1 and 60 down; the
        // x move is applied first, so it lands on top of the brick at oy + (r-3)*64 - 1.
        m.setPosition(ox + 58, oy + (r - 4) * 64 + 8, false);
        m.x += 20;
        m.y += 60;
        assertTrue(g.collideWith(m));
        assertArrayEquals("on the brick", new int[] {ox + 78, oy + (r - 3) * 64 - 1}, new int[] {m.x, m.y});
        // The sprite starts at x 124 in column 1 and moves 30 right into column 2, then 30 down to
        // 74 into row r-3; column 2 is empty there, so there is no hit and y keeps the full move.
        m.setPosition(ox + 124, oy + (r - 4) * 64 + 44, false);
        m.x += 30;
        m.y += 30;
        assertFalse("past the corner", g.collideWith(m));
        assertEquals(oy + (r - 4) * 64 + 74, m.y);
    }

    @Test
    public void bb_spritesAgainstTiles() {
        int p = 1;
        while (!GameScreen2.isSolid(p - 1, 6) || GameScreen2.isSolid(p, 6)) p++;
        Sprite m = new Sprite();
        // The sprite starts at p*256 - 10 in solid column p-1 and moves x first to p*256 + 90 over
        // the pit, so its 100-unit drop is not stopped.
        m.setPosition((p << 8) - 10, (6 << 8) - 60, false);
        m.x += 100;
        m.y += 100;
        assertFalse("over the pit's edge column first", m.moveWithCollision(0));
        assertEquals((6 << 8) + 40, m.y);
        // The sprite starts in column p-2, 56 units above row 6; x stays in column p-2, and the
        // 60-unit drop is stopped at 1535.
        m.setPosition((p << 8) - 262, (6 << 8) - 56, false);
        m.x += 20;
        m.y += 60;
        assertTrue(m.moveWithCollision(0));
        assertArrayEquals("lands, column first", new int[] {(p << 8) - 242, (6 << 8) - 1}, new int[] {m.x, m.y});
        byte[] t = GameScreen2.tiles;
        int i = 6 * GameScreen2.mapWidth + p;
        byte open = t[i];
        // Copies the solid neighbour into the pit tile, making a ceiling at row 6 above row 7.
        t[i] = t[i - 1];
        try {
            m.setPosition((p << 8) + 128, (7 << 8) + 20, false);
            // A 40-unit upward move from row 7 + 20 would cross into row 6, so the sprite stays in
            // row 7.
            m.y -= 40;
            assertTrue(m.moveWithCollision(0));
            assertEquals("under the ceiling", 7, m.y >> 8);
        } finally {
            // Restores the pit so later play sees the map unchanged.
            t[i] = open;
        }
        m.maskX = m.maskY = 1;
        m.anchorX = m.anchorY = 256;
        // update is called after the mask and anchor are set, so cellX and cellY are current
        // before they are compared.
        m.update();
        Sprite carrier = new Sprite();
        carrier.setPosition(m.x, m.y, false);
        int[] cells = {m.cellX, m.cellY};
        m.attachTo(carrier, 0, 0);
        // Attached at the carrier's own position with zero offset, syncing to the parent must
        // leave the cells unchanged.
        m.syncToParent();
        assertArrayEquals("carried: the same cells", cells, new int[] {m.cellX, m.cellY});
    }

    @Test
    public void bc_lastHintStepAndBareWorld() throws Exception {
        Class<GameScreen2> k = GameScreen2.class;
        // Both fields are private, so they are set through reflection.
        java.lang.reflect.Field at = k.getDeclaredField("tutorialStep"), next = k.getDeclaredField("nextTutorialStep");
        at.setAccessible(true);
        next.setAccessible(true);
        at.setInt(null, 21);
        next.setInt(null, 22);
        GameScreen2.tutorialActive = true;
        try {
            // Sends event 5 at step 21 with step 22 pending; the test passes as long as no
            // exception escapes.
            GameScreen2.notifyEvent(5);
        } finally {
            // Switched off again even on failure, so c plays without the tutorial.
            GameScreen2.tutorialActive = false;
        }
        SpriteSheet decorations = GameScreen2.worldSheets[0];
        // Without decoration sheet 0, building the background and drawing the tiles must not
        // throw; finally restores the sheet and rebuilds.
        GameScreen2.worldSheets[0] = null;
        try {
            GameScreen2.buildBackground();
            GameScreen2.drawTiles(javax.microedition.lcdui.Image.createImage(8, 8).getGraphics());
        } finally {
            GameScreen2.worldSheets[0] = decorations;
            GameScreen2.buildBackground();
        }
    }

    @Test
    public void c_stageTable() throws Exception {
        // Item 13 on the pause menu resumes the game left paused by b.
        Phone.choose(13);
        Phone.waitFor("resumed", () -> !Animator.current.hasFlag(1024));
        PlayTest.type("#181#9#");
        // nextStage confirms the end-of-stage boxes until stage 8, 0-based, runs.
        PlayTest.nextStage(8);
        assertEquals(2, GameScreen2.worldIndex);
        assertEquals("world graphics", 2, GameScreen2.loadedWorld);
        java.lang.reflect.Field f = GameScreen2.class.getDeclaredField("levelTable");
        f.setAccessible(true);
        int[][] table = (int[][]) f.get(null);
        assertEquals(1, GameScreen2.gameType);
        // levelTable row 1 matches gameType 1; index 8*8+5 takes entry 5 of stage 8 in rows of
        // eight, and the stage clock is that entry times 20.
        assertEquals("clock from the table", table[1][8 * 8 + 5] * 20, GameScreen2.startTime);
    }
}
