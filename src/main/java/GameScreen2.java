/*
 * Runs one play session of a tile-stacking platform game: loading, per-frame simulation, painting,
 * a guided tutorial, achievements and high scores. Nearly all state is static. loadLevel loads the
 * shared assets once and calls startLevel, which reads the stage parameters, loads the world and
 * level packs and builds the sprites. Each frame, update handles typed codes and pausing, then
 * calls updateWorld for input, spawning, collisions, camera, clock and score, and updateState for
 * stage transitions. Progress counters and unlocked achievements, a restart checkpoint and
 * per-game-type high-score tables are kept in numbered records through Resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One instance exists at a time: loadLevel stores it in Animator.current so that update, paint and
 * paintContent are called on it, while the rest of the game works through static members.
 */
public final class GameScreen2 extends Animator {
    /**
     * Resource path prefixes: base is loaded once by loadLevel, world + worldIndex by startLevel
     * when the world changes, and trial + backgroundId by startLevel for each stage.
     */
    private static final String trial = "/l";
    private static final String base = "/game";
    private static final String world = "/w";

    /**
     * Values of gameState dispatched by updateState; updateState also accepts 6 and does nothing
     * for it.
     */
    public static final int GAME_RUN = 0;
    public static final int GAME_FINISHED = 1;
    public static final int GAME_GAMEOVER = 2;
    public static final int GAME_WELLDONE = 3;
    public static final int GAME_READY = 4;
    public static final int GAME_KILLED = 5;

    /**
     * Numbers recognised by handleCheat. The first four queue themselves in pendingCode and take
     * the next number typed as their argument; the other three act at once.
     */
    private static final int CHEAT_STAGE = 181;
    private static final int CHEAT_SCORE = 72673;
    private static final int CHEAT_ROWS = 3411;
    private static final int CHEAT_TIME = 8463;
    private static final int CHEAT_NEXT = 6398;
    private static final int CHEAT_STEP = 7837;
    private static final int CHEAT_TEXT = 324;

    /**
     * Queued code waiting for its numeric argument, or 0 when none; startLevel clears it.
     */
    private static int pendingCode = 0;
    /**
     * Counts update calls since loadLevel; advanceTutorial only runs once this passes 30.
     */
    public static int idleTicks = 0;
    /**
     * playerNames and defaultScores are parallel to scores and scoreImages and fill them when no
     * saved table exists for the game type.
     */
    public static final String[] playerNames = {
        "ASTRO", "BLAZE", "COMET", "DASH", "EMBER", "FLASH", "GALE", "HAZE",
    };
    public static final int[] defaultScores = {
        10000, 8000, 7000, 6000, 5000, 4000, 3000, 2000,
    };
    /**
     * Game type whose table is held in scores; -1 makes the first loadScores call read a record
     * whatever the type.
     */
    public static int loadedProfile = -1;
    public static boolean scoresDirty = false;
    public static boolean usingDefaultScores = false;
    /**
     * Kept in descending order by addHighScore; scoreImages holds the name label for the score at
     * the same index.
     */
    public static int[] scores = new int[defaultScores.length];
    public static Object[] scoreImages = new Object[defaultScores.length];
    public static Object scoreSprite = null;
    public static boolean tutorialActive;
    /**
     * Incremented once per paintContent call. The time display is drawn only when animTick &
     * timeBlinkMask is 0, and the gauge likewise with gaugeBlinkMask. A mask of 0 always draws, 2
     * shows two frames and hides two, and 4 shows four and hides four.
     */
    private static int animTick;
    private static int timeBlinkMask;
    private static int gaugeBlinkMask;
    public static int sparkleDriftX = 2;
    public static int sparkleDriftY = -3;
    /**
     * Clear colour per world, indexed by worldIndex; startLevel overwrites the entry from the
     * world's ground sheet when that sheet exists, and the colour is also used for the wipe
     * between stages.
     */
    public static final int[] backgroundColors = {11384303, 15728458, 16741227, 16248765};
    public static int gameState;
    public static int stage = 0;
    public static int gameType;
    /**
     * spawnDelay through respawnInterval are copied from the current stage's row of levelTable by
     * startLevel.
     */
    private static int spawnDelay;
    private static int levelFlags;
    private static int spawnChance;
    private static int collapsedRows;
    private static int backgroundId;
    public static int worldIndex = 0;
    private static int spawnWeight;
    private static int respawnInterval;
    public static int elapsed;

    // Eight values per stage, one row per game type:
    // spawn delay, level flags, spawn chance, collapsed rows, background id,
    // start time, spawn weight, respawn interval
    private static final int[][] levelTable = {
        {
            40, 0, 248, 0, 0, 165, 5, 900,
            40, 1, 248, 0, 0, 150, 5, 900,
            40, 5, 248, 1, 0, 240, 6, 900,
            40, 5, 248, 1, 0, 240, 8, 900,
            35, 5, 244, 1, 0, 255, 9, 900,
            35, 7, 244, 2, 0, 300, 9, 900,
            35, 7, 244, 1, 1, 285, 9, 900,
            35, 23, 244, 2, 1, 405, 9, 900,
            30, 7, 240, 1, 0, 180, 11, 900,
            30, 21, 240, 2, 0, 300, 11, 900,
            30, 23, 240, 1, 1, 225, 13, 900,
            30, 15, 240, 2, 1, 570, 13, 900,
            25, 21, 236, 1, 0, 180, 13, 900,
            25, 31, 236, 2, 1, 645, 14, 900,
            25, 31, 236, 2, 0, 450, 14, 900,
            25, 29, 236, 2, 1, 600, 14, 900,
        },
        {
            37, 0, 240, 0, 0, 110, 5, 450,
            37, 1, 240, 0, 0, 90, 5, 450,
            37, 5, 240, 1, 0, 160, 6, 450,
            37, 5, 240, 1, 0, 160, 8, 450,
            32, 5, 236, 1, 0, 170, 9, 450,
            32, 15, 236, 2, 0, 200, 9, 450,
            32, 23, 236, 1, 1, 190, 9, 450,
            32, 31, 236, 2, 1, 270, 9, 450,
            27, 15, 232, 1, 0, 120, 11, 450,
            27, 29, 232, 2, 0, 200, 11, 450,
            27, 31, 232, 1, 1, 150, 13, 450,
            27, 63, 232, 2, 1, 380, 13, 450,
            22, 53, 228, 1, 0, 120, 13, 450,
            22, 31, 228, 2, 1, 380, 14, 450,
            22, 61, 228, 2, 1, 380, 14, 450,
            22, 60, 228, 2, 1, 420, 14, 450,
        },
        {
            35, 0, 236, 0, 0, 82, 5, 300,
            35, 1, 236, 0, 0, 67, 5, 300,
            35, 5, 236, 1, 0, 120, 6, 300,
            35, 5, 236, 1, 0, 120, 8, 300,
            30, 5, 232, 1, 0, 180, 9, 300,
            30, 7, 232, 2, 0, 180, 9, 300,
            30, 7, 232, 1, 1, 180, 9, 300,
            30, 23, 232, 2, 1, 270, 9, 300,
            25, 7, 228, 1, 0, 135, 11, 300,
            25, 21, 228, 2, 0, 225, 11, 300,
            25, 23, 228, 1, 1, 180, 13, 300,
            25, 15, 228, 2, 1, 285, 13, 300,
            20, 53, 224, 1, 0, 90, 13, 300,
            20, 31, 224, 2, 1, 322, 14, 300,
            20, 61, 224, 2, 1, 300, 14, 300,
            20, 60, 224, 2, 1, 330, 14, 450,
        },
    };
    /**
     * With 128 values per row and 8 per stage this gives 16 stages, and stagesPerWorld is 4. All
     * three rows have the same length, so row 0 stands for all.
     */
    public static final int stageCount = levelTable[0].length / 8;
    public static final int stagesPerWorld = stageCount / 4;
    public static boolean progressDirty = false;
    /**
     * Counters indexed by column 0 of achievementTable. Counter 0 is raised by cleared rows,
     * counter 2 by kicks, and counter 4 + gameType by the stages reached in that game type.
     */
    public static int[] progress = new int[7];
    /**
     * Bit i is set once achievement entry i is unlocked; the 27 entries fit in one int.
     */
    public static int unlockedMask = 0;

    // Seven values per achievement: progress counter, required count,
    // loader length, icon, number (-1 for none), suffix icon, hidden
    public static final int[] achievementTable = {
        4, stagesPerWorld, 1, 71, 1, 73, 0,
        4, stagesPerWorld * 2, 1, 71, 2, 73, 0,
        4, stagesPerWorld * 3, 1, 71, 3, 73, 0,
        4, stagesPerWorld * 4, 1, 71, 4, 73, 0,
        4, stagesPerWorld * 4, 1, 72, -1, 73, 0,
        5, stagesPerWorld, 2, 71, 1, 74, 0,
        5, stagesPerWorld * 2, 2, 71, 2, 74, 0,
        5, stagesPerWorld * 3, 2, 71, 3, 74, 0,
        5, stagesPerWorld * 4, 2, 71, 4, 74, 0,
        5, stagesPerWorld * 4, 2, 72, -1, 74, 0,
        6, stagesPerWorld, 3, 71, 1, 75, 0,
        6, stagesPerWorld * 2, 3, 71, 2, 75, 0,
        6, stagesPerWorld * 3, 3, 71, 3, 75, 0,
        6, stagesPerWorld * 4, 3, 71, 4, 75, 0,
        6, stagesPerWorld * 4, 3, 72, -1, 75, 0,
        0, 100, 1, 62, 100, 63, 0,
        0, 500, 2, 62, 500, 63, 0,
        0, 1000, 3, 62, 1000, 63, 0,
        2, 50, 1, 64, 50, 65, 0,
        2, 100, 2, 64, 100, 65, 0,
        2, 500, 3, 64, 500, 65, 0,
        1, 1000, 1, 66, 1000, 67, 0,
        1, 5000, 2, 66, 5000, 67, 0,
        1, 10000, 3, 66, 10000, 67, 0,
        3, 1, 1, 68, -1, 69, 0,
        3, 10, 2, 68, 10, 70, 0,
        3, 100, 3, 68, 100, 70, 0,
    };
    /**
     * Set in the static block. Every entry now has a hidden flag of 0, so both counts are 27.
     */
    public static final int achievementCount;
    public static final int achievementEntryCount;
    /**
     * player and tileMap are set by readSprites and cleared by clearSprites; cameraTarget is the
     * sprite the camera follows, normally the player, switched to another sprite at time-out.
     */
    public static Hero player;
    public static Grid tileMap;
    public static Sprite cameraTarget;
    // Sprite index of various groups of objects
    public static int pickupStart;
    public static int doorStart;
    public static int balloonStart;
    public static int blockStart;
    public static int endStart;
    /**
     * Slots in sprites of the two optional side figures, 0 when absent; a side figure is revived
     * once it has been dead for respawnInterval frames while level flag 0x20 is set.
     */
    private static int leftEnemyIndex;
    private static int rightEnemyIndex;
    private static int leftTimer;
    private static int rightTimer;
    /**
     * readSprites lays out sprites as the level file's objects, then 16 free monster slots from
     * enemyStart, then one particle system each at pickupStart, doorStart, balloonStart,
     * blockStart and endStart.
     */
    public static int enemyStart;
    /**
     * Set once in loadLevel from frame 1 of sheet 2, dividing by 3 and rounding up; a width of 25
     * pixels gives (25 + 2) / 3 = 9.
     */
    public static int tileCols;
    public static int tileRows;
    /**
     * While a piece is carried, pieceShape = pieceShapeRanges[2 * pieceType] + pieceRotation, with
     * pieceRotation below pieceShapeRanges[2 * pieceType + 1]. Type 6, for example, has base 3 and
     * 2 rotations, giving shapes 3 and 4.
     */
    public static boolean carryingPiece;
    public static int pieceType;
    public static int pieceRotation;
    public static int pieceShape;
    /**
     * Counts down once per updateWorld outside the tutorial and is reset to spawnDelay + 15 after
     * each timed spawn; the tutorial's spawn mode 8 reuses it.
     */
    public static int spawnTimer;
    /**
     * Counts down once per updateWorld. The display shows timeLeft / 10 as seconds, so the table's
     * start time of 165 becomes 3300 and shows 5:30.
     */
    public static int timeLeft;
    public static int startTime;
    /**
     * 0 in normal play, 3 once a finished stage has been handled and 2 once game over has been
     * handled; the pause menu opens only at 0.
     */
    public static int subState;
    /**
     * deltaX/deltaY are the eased camera steps. scrollVel and scrollForce form a damped spring
     * that shake and nudgeCamera push, giving an offset added to the camera.
     */
    private static int deltaX;
    private static int deltaY;
    private static int scrollVelX;
    private static int scrollVelY;
    private static int scrollForceX;
    private static int scrollForceY;
    /**
     * cameraX/cameraY are in 1/256 tile units; viewX/viewY are the same position converted to
     * pixels and offset by the screen origin.
     */
    public static int cameraX;
    public static int cameraY;
    public static int viewX;
    public static int viewY;
    /**
     * Entries 0–1 hold the camera position, 2–3 the view size and 4–5 half the view size, all in
     * 1/256 tile units; bgViewport holds the same for the background layer, which moves at half
     * the camera's speed.
     */
    public static int[] viewport = {0, 0, 0, 0, 0, 0};
    public static int bgX;
    public static int bgY;
    public static int bgViewX;
    public static int bgViewY;
    public static int[] bgViewport = {0, 0, 0, 0, 0, 0};
    /**
     * The layer and pixel offset chosen by setViewport; updateWorld switches it before updating
     * the background sprites and again before the main sprites.
     */
    public static int[] parallaxLayer = null;
    public static int parallaxX;
    public static int parallaxY;
    public static Sprite[] sprites;
    public static Sprite[] backgroundSprites;
    public static int statusBarHeight;
    public static int score;
    private static int scoreBox;        // Width of the score box
    /**
     * Shown score, which rolls up towards score in updateWorld; scoreBox is the pixel width of its
     * label.
     */
    private static int displayScore;
    private static Object scoreLabel;
    private static int timeWidth;
    /**
     * Last minutes and seconds written into timeLabel, so the label is rebuilt only when one of
     * them changes.
     */
    private static int shownMinutes;
    private static int shownSeconds;
    private static Object timeLabel;
    /**
     * light is the gauge fill from 0 to 256, moved by lightVelocity towards targetLight, which
     * follows tileMap.pressure.
     */
    public static int targetLight;
    public static int light;
    public static int lightVelocity;
    /**
     * Recomputed every updateWorld: true when the carried piece can be placed at tileMap.heroCol
     * and tileMap.probeRow.
     */
    public static boolean pieceFits;
    // Pairs of base value and cycle length used for pieceShape
    public static final int[] pieceShapeRanges = {0, 1, 1, 1, 2, 1, 21, 1, 22, 1, 23, 1, 3, 2, 5, 2, 19, 2, 7, 3, 10, 3, 13,
            2, 15, 2, 17, 2};
    /**
     * Only the length of tileColors is used in this class, in the value written by the row-filling
     * code.
     */
    public static final int[] tileColors = {874751, 16721408, 16776964, 6023936, 6710886};
    public static final int[] tileShades = {16100, 11409664, 10125056, 3046144, 0};
    public static final int[][] shapeTable = {{1, 1, 1, 0, 1, 0}, {1, 2, 1, 1, 2, 0}, {1, 3, 1, 2, 3, 0},
            {2, 2, 2, 3, 1, 0, 2, 0}, {2, 2, 2, 3, 1, 1, 2, 0}, {2, 2, 2, 3, 2, 0, 1, 0}, {2, 2, 2, 3, 2, 0, 1, 1},
            {2, 3, 2, 2, 1, 0, 3, 0}, {2, 3, 2, 2, 1, 1, 3, 0}, {2, 3, 2, 2, 1, 2, 3, 0}, {2, 3, 2, 2, 3, 0, 1, 0},
            {2, 3, 2, 2, 3, 0, 1, 1}, {2, 3, 2, 2, 3, 0, 1, 2}, {2, 3, 2, 4, 2, 0, 3, 0}, {2, 3, 2, 4, 2, 1, 3, 0},
            {2, 3, 2, 4, 3, 0, 2, 0}, {2, 3, 2, 4, 3, 0, 2, 1}, {3, 3, 3, 0, 1, 0, 3, 0, 1, 2},
            {3, 3, 3, 0, 1, 2, 3, 0, 1, 0}, {2, 3, 2, 1, 2, 0, 2, 1}, {2, 3, 2, 1, 2, 1, 2, 0},
            {2, 2, 2, 0, 2, 0, 2, 0}, {2, 1, 2, 1, 1, 0, 1, 0}, {3, 1, 3, 2, 1, 0, 1, 0, 1, 0}};
    /**
     * Map size in tiles; mapLimitX is the width in 1/256 tile units, and the player is removed
     * once past it after a finished stage.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapLimitX;
    /**
     * Row-major tile ids, mapWidth per row; drawTiles skips ids of 0 or below.
     */
    public static byte[] tiles;
    /**
     * Bit n is set when tile id n is solid. Java int shifts use only the low five bits of the
     * distance, so ids are effectively taken modulo 32.
     */
    public static int solidMask = 0;
    /**
     * The 14 shared sheets from the base pack, loaded once by loadLevel and kept across stages.
     */
    public static SpriteSheet[] spriteSheets = null;
    public static SpriteSheet tileSheet = null;
    /**
     * World whose four sheets are in worldSheets, or -1 before the first load; startLevel reloads
     * them only when worldIndex differs.
     */
    public static int loadedWorld = -1;
    public static SpriteSheet[] worldSheets = new SpriteSheet[4];
    /**
     * Sound queued for the end of update, -1 when none; queueSound keeps the higher priority one.
     */
    private static int pendingSound;
    /**
     * tutorialStep is the row last shown and nextTutorialStep the row to show next.
     * advanceTutorial shows a new row when they differ, and notifyEvent moves nextTutorialStep on
     * or back.
     */
    private static int tutorialStep;
    private static int nextTutorialStep;
    // Eight values per step of the guided sequence: text, display time,
    // awaited event, next step on other events, auto advance, spawn mode,
    // ignored event, modal flag
    private static final int[] tutorialTable = {
        65613, 0, -1, -1, 1, 0, -1, 0,
        65616, 5000, -1, -1, 1, 0, -1, 0,
        65617, 5000, 1, -1, 0, 1, -1, 0,
        65618, 7500, 4, 2, 0, 0, -1, 0,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65617, 5000, 1, -1, 0, 2, -1, 0,
        65619, 7500, 8, 5, 0, 0, -1, 0,
        65618, 5000, 4, 5, 0, 0, 8, 0,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65617, 5000, 1, -1, 0, 2, -1, 0,
        65620, 5000, 6, 9, 0, 0, 8, 0,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65621, 10000, -1, -1, 1, 6, -1, 1,
        65622, 5000, 7, -1, 0, 8, -1, 0,
        87, 2000, -1, -1, 1, 0, -1, 0,
        65624, 7500, 3, -1, 0, 5, 0, 1,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65625, 7500, 10, -1, 0, 4, -1, 0,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65626, 7500, 5, -1, 0, 3, -1, 1,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65627, 10000, -1, -1, 1, 7, -1, 1,
    };
    /**
     * Options passed to runChoice on the first tutorial row; picking 78 continues the tutorial,
     * anything else ends it.
     */
    private static final int[] tutorialChoices = {78, 79};

    static {
        // Count the achievements that are not hidden
        int count = 0;
        // Column 6 of each seven-value entry is the hidden flag, so i starts at 6 and steps by 7.
        for (int i = 6; i < achievementTable.length; i += 7) {
            if (achievementTable[i] == 0) {
                count++;
            }
        }
        achievementCount = count;
        achievementEntryCount = achievementTable.length / 7;
        String[] levelFiles = {"level01.lvl", "level02.lvl"};
    }

    /**
     * Private so that only loadLevel creates the instance.
     */
    private GameScreen2() {}

    /**
     * Raises flag 1 on the current Animator; updateState calls this to end the session after game
     * over or after the last stage.
     */
    public static final void showMenu()
    {
        Animator.current.setFlag(1, true);
    }

    /**
     * Works in two phases over successive frames. Without pending text, key mask 0x10000 opens
     * text input. Once GameScreen.text is set, it is parsed and cleared, and non-numeric or
     * negative input is ignored. If a code is queued, the number is its argument; otherwise the
     * number is matched against the codes.
     */
    private static void handleCheat()
    {
        if (GameScreen.text == null)
        {
            if ((GameScreen.getPressedKeys() & 0x10000) != 0)
            {
                GameScreen.beginTextInput();
                return;
            }
        }
        else
        {
            int n = -1;
            try
            {
                // A parse failure leaves n at -1, so the block below is skipped.
                n = Integer.parseInt(GameScreen.text);
            }
            catch (NumberFormatException e)
            {
            }
            GameScreen.text = null;
            if (n >= 0)
            {
                int f = 1;
                if (pendingCode != 0)
                {
                    // Code is queued, n is its argument
                    int c = pendingCode;
                    // The code is cleared before it is acted on, so a following number is matched
                    // as a new code.
                    pendingCode = 0;
                    if (c == CHEAT_STAGE)
                    {
                        // Cheat : finish the level and continue at the given stage
                        if (gameState == GAME_RUN)
                        {
                            // updateState adds one to stage when the finished stage is handled, so
                            // typing 5 gives stage 3 here, then stage 4: the fifth stage, counting
                            // from one. Setting timeLeft to 150 starts the same walk-off as a
                            // normal finish.
                            stage = n - 2;
                            timeLeft = 150;
                            gameState = GAME_FINISHED;
                        }
                    }
                    else if (c == CHEAT_SCORE)
                    {
                        // Cheat : new score
                        score = n;
                    }
                    else if (c == CHEAT_ROWS)
                    {
                        // Cheat : fill the given number of rows from the bottom
                        if (tileMap != null && tileMap.cells != null && n < tileMap.rows)
                        {
                            // Fills n whole rows from the end of the cell array, where the bottom
                            // rows lie. n must be below tileMap.rows, so at least one row is left.
                            // Because << binds tighter than |, each cell gets 0x80000 | (5 << 4) |
                            // 1 = 0x80051.
                            int count = n * tileMap.cols;
                            int index = tileMap.cells.length - 1;
                            for (; count > 0; count--)
                            {
                                tileMap.cells[index] = 0x80000 | tileColors.length << 4 | 1;
                                index--;
                            }
                            // Moves the player to y = 0, the top of the map, keeping its x.
                            player.setPosition(player.x, 0, false);
                        }
                    }
                    else if (c == CHEAT_TIME)
                    {
                        // Cheat : new time
                        timeLeft = n;
                    }
                    else
                        f = 0;
                }
                else
                {
                    // The code is only queued here; the reopened input below collects its
                    // argument.
                    if (n == CHEAT_STAGE || n == CHEAT_SCORE
                            || n == CHEAT_ROWS || n == CHEAT_TIME)
                    {
                        pendingCode = n;
                    }
                    else if (n == CHEAT_NEXT)
                    {
                        // Only a running stage can be skipped; the finish then goes through
                        // updateState as usual.
                        if (gameState == GAME_RUN)
                        {
                            timeLeft = 150;
                            gameState = GAME_FINISHED;
                        }
                    }
                    else if (n == CHEAT_STEP)
                    {
                        // Flag 2048 makes update return on frames with no key pressed, so the game
                        // advances only while keys are pressed.
                        Animator.current.toggleFlag(2048);
                    }
                    else if (n == CHEAT_TEXT)
                    {
                        GameScreen.textModeAllowed = !GameScreen.textModeAllowed;
                    }
                    else
                        f = 0;
                }
                // Reopens input at once when a code was just queued, so its argument is typed
                // next.
                if (pendingCode != 0)
                    GameScreen.beginTextInput();
                // f stays 1 for any recognised code or argument, and flag 16384 is then raised on
                // the current Animator.
                if (f != 0)
                    Animator.current.setFlag(16384, true);
            }
        }
    }

    public final void update()
    {
        handleCheat();
        // Flag 1024 is set around the modal menus opened from this screen (pause, achievement
        // list, tutorial texts), and no game step runs while it is set.
        if (hasFlag(1024))
            return;
        if (hasFlag(2048) && GameScreen.getPressedKeys() == 0)
            return;
        // The pause menu opens only during normal play, either when flag 524288 is set or when key
        // mask 0x400 is pressed and flag 256 is clear. Flag 1024 is set through replaceFlags while
        // runPauseMenu runs and cleared afterwards, and the frame ends there.
        if (subState == 0 && (hasFlag(524288)
                || !hasFlag(256) && (GameScreen.getPressedKeys() & 0x400) != 0))
        {
            replaceFlags(1024, 524288);
            MenuScreen.runPauseMenu();
            setFlag(1024, false);
            return;
        }
        GameScreen.setSlot(1, -21);

        // Counts every frame that reaches the game step, so the tutorial starts about 30 frames
        // after loading.
        idleTicks++;
        // Advance the tutorial if necessary
        if (idleTicks > 30 && tutorialActive)
        {
            advanceTutorial();
        }

        // updateWorld must run before updateState: it decrements timeLeft and may set
        // GAME_FINISHED, and updateState acts on both in the same frame.
        updateWorld();

        // Check if events have occurred
        updateState();

        // Play the queued sound when possible
        if (Resources.isEnabled(0))
            playSound(pendingSound);
        // The queue is cleared even when sound is disabled, so a sound is dropped rather than
        // played later.
        pendingSound = -1;
    }

    /**
     * Paints the status bar: score, remaining time and the gauge.
     *
     * @param g the Graphics object to draw with
     */
    public final void paintContent(Graphics g) {
        // Vertical offset that centres the text in the status bar; subtraction binds tighter than
        // >>, so a bar of 20 and a font of 14 give 3.
        int textY = statusBarHeight - IconSet.fontHeights[1] >> 1;
        GameScreen.computeAnchor(3, scoreBox, statusBarHeight, 2, 2);
        IconSet.drawIcon(g, scoreLabel, -1, 1,
                GameScreen.cornerX,
                GameScreen.cornerY + textY, false, GameScreen.viewW);
        // animTick is advanced here in paint, so the blink rate follows the paint rate.
        animTick++;
        if ((animTick & timeBlinkMask) == 0) {
            int y = statusBarHeight - spriteSheets[3].frameBox[3] >> 1;
            GameScreen.computeAnchor(2, timeWidth, statusBarHeight, 2, 2);
            spriteSheets[3].drawFrame(g, GameScreen.cornerX, GameScreen.cornerY + y, 1, 0);
            IconSet.drawIcon(g, timeLabel, -1, 1,
                    GameScreen.cornerX + spriteSheets[3].frameBox[2] + 2,
                    GameScreen.cornerY + textY, false, 0);
        }
        // The gauge shows only while running. Frame 1 is drawn whole as the empty gauge, then
        // frame 2 is clipped to its bottom fill pixels. With light 128 and a frame 40 pixels high,
        // fill = 128 * 40 >> 8 = 20, so the lower half is filled.
        if (gameState == GAME_RUN && (animTick & gaugeBlinkMask) == 0) {
            short frameHeight = spriteSheets[5].getFrame(1)[3];
            int top = GameScreen.centerY - (frameHeight >> 1);
            int fill = light * frameHeight >> 8;
            int x = GameScreen.offsetX + 2;
            int y = top;
            // The two low bits of shakeMask move the gauge by up to one pixel in each direction
            // while the map shakes.
            if (tileMap != null && tileMap.shaking) {
                x += tileMap.shakeMask & 1;
                y += tileMap.shakeMask >> 1 & 1;
            }
            spriteSheets[5].drawFrame(g, x, y, 1, 0);
            GameScreen.pushClipRect(g, x, y + (frameHeight - fill),
                    spriteSheets[5].getFrame(1)[2], fill);
            spriteSheets[5].drawFrame(g, x, y, 2, 0);
            GameScreen.popClip(g, true);
        }
    }

    /**
     * The upper 16 bits of a sound id act as its priority. A queued 262146 (priority 4) is
     * replaced by 589833 (priority 9), not the other way round, and equal priorities keep the
     * first one queued.
     */
    public static final void queueSound(int sound) {
        if (pendingSound < 0
                || (sound >>> 16) > (pendingSound >>> 16))
            pendingSound = sound;
    }

    /**
     * Plays at once, bypassing the queue and the enabled check that update applies, and drops
     * anything queued.
     */
    public static final void playSound(int sound)
    {
        if (sound >= 0)
        {
            SoundPlayer.playSlot(sound, false, 0);
            pendingSound = -1;
        }
    }

    /**
     * Loads all images and sounds, along with assiociated objects.
     *
     * @param budget number of bytes available
     */
    public static final void loadLevel(int budget)
            throws IOException {
        // A new instance replaces Animator.current on every call, while the static state carries
        // over.
        current = new GameScreen2();
        // The shared sheets, sounds and tile sizes are loaded only on the first call. The base
        // pack gets 5/7 of the budget and the rest goes to startLevel, so a budget of 700 gives
        // 500 and 200.
        if (spriteSheets == null) {
            int b1 = budget * 5 / 7;
            budget -= b1;
            Resources r = Resources.load(base, null, false, b1);

            spriteSheets = new SpriteSheet[14];
            r.loadSheets(5, 0, spriteSheets);
            for (int i = 0; i < spriteSheets.length; ++i)
            {
                if (spriteSheets[i] != null)
                    spriteSheets[i].scaleAnchors(256, 24);
            }

            // Load sound effects
            SoundPlayer.loadSlot(327680, r, 20);
            SoundPlayer.loadSlot(393217, r, 20);
            SoundPlayer.loadSlot(262146, r, 20);
            SoundPlayer.loadSlot(131075, r, 20);
            SoundPlayer.loadSlot(262148, r, 20);
            SoundPlayer.loadSlot(196613, r, 20);
            SoundPlayer.loadSlot(262150, r, 20);
            SoundPlayer.loadSlot(458759, r, 20);
            SoundPlayer.loadSlot(589832, r, 20);
            SoundPlayer.loadSlot(589833, r, 20);
            SoundPlayer.loadSlot(655370, r, 20);
            SoundPlayer.loadSlot(655371, r, 20);
            SoundPlayer.loadSlot(655372, r, 20);

            // Frame 1 of sheet 2 must exist, since tileCols and tileRows are derived from its
            // width and height.
            short[] frame = spriteSheets[2].getFrame(1);
            tileCols = (frame[2] + 2) / 3;
            tileRows = (frame[3] + 2) / 3;
        }

        // The view sizes must be set before startLevel, which places the camera using viewport[2]
        // and viewport[3].
        computeViewport();
        idleTicks = 0;
        displayScore = 0;

        // The bar is tall enough for both the text font and the clock icon of sheet 3.
        statusBarHeight = Math.max(IconSet.fontHeights[1], spriteSheets[3].frameBox[3]);
        updateScoreLabel();

        startLevel(budget);
    }

    /**
     * Converts the screen size in pixels to 1/256 tile units at 24 pixels per tile; a 240-pixel
     * wide view gives (240 << 8) / 24 = 2560, ten tiles, and a half-width of 1280. Both layers get
     * the same size.
     */
    public static final void computeViewport()
    {
        bgViewport[2] = viewport[2] = (GameScreen.viewW << 8) / 24;
        bgViewport[3] = viewport[3] = (GameScreen.viewH << 8) / 24;
        bgViewport[4] = viewport[4] = viewport[2] >> 1;
        bgViewport[5] = viewport[5] = viewport[3] >> 1;
    }

    /**
     * Sets up the current stage: loads its world graphics when needed,
     * the level data, the background and the camera.
     *
     * @param budget number of bytes for the level to use including assets
     */
    private static void startLevel(int budget)
            throws IOException {
        // Called for the first stage from loadLevel and for each later stage from updateState. It
        // must leave player and tileMap set, since the camera and collapseRows use them.
        Animator.current.replaceFlags(2, 524288);

        clearSprites();
        // Old sprites are released and a collection requested before the new packs load.
        System.gc();
        subState = 0;
        rightEnemyIndex = 0;
        leftEnemyIndex = 0;
        elapsed = 0;
        // b1 is an eighth of the budget, spent on the progress display here; a world change then
        // spends five eighths on the world pack, leaving two eighths for the level. With 800: 100,
        // then 500, then 200.
        int b1 = budget / 8;
        // From the second stage on, a checkpoint is saved before the stage starts, so loadState
        // resumes at this stage with the score reached so far.
        if (stage > 0)
            saveState();

        budget -= GameScreen.addProgress(b1);
        // Each stage takes eight values of its game type's row, in the order listed above
        // levelTable; the start time is multiplied by 20 to get timeLeft.
        int o = stage * 8;

        spawnDelay = levelTable[gameType][o + 0];
        levelFlags = levelTable[gameType][o + 1];
        spawnChance = levelTable[gameType][o + 2];
        collapsedRows = levelTable[gameType][o + 3];
        backgroundId = levelTable[gameType][o + 4];
        startTime = levelTable[gameType][o + 5] * 20;
        spawnWeight = levelTable[gameType][o + 6];
        respawnInterval = levelTable[gameType][o + 7];

        // Maps the 16 stages onto 4 worlds; stage 5 gives 20 / 16 = 1.
        worldIndex = stage * 4 / stageCount;
        timeLeft = startTime;

        // See if we can reuse the graphics from the last level
        if (loadedWorld != worldIndex)
        {
            // The previous world's sheets are dropped before the new pack is loaded into the same
            // array.
            if (loadedWorld >= 0)
            {
                for (int i = 0; i < worldSheets.length; ++i)
                    worldSheets[i] = null;
            }

            b1 = b1 * 5;

            // Load individual world graphics
            Resources r = Resources.load(world + worldIndex, null, false, b1);
            budget -= b1;
            r.loadSheets(5, 0, worldSheets);

            // The ground sheet's colour at (1, 0, 0) becomes the clear colour for this world.
            if (worldSheets[3] != null)
                backgroundColors[worldIndex] = worldSheets[3].getColor(1, 0, 0);

            // Collect the solid tile ids into a bit mask
            solidMask = 0;
            if (worldSheets != null) {
                // Frame sequence 0 of the tile sheet lists the solid tile ids that isSolid tests.
                byte[] ids = worldSheets[2].frameSequences[0];
                for (int i = 0; i < ids.length; ++i)
                    solidMask |= 1 << ids[i];
            }
            loadedWorld = worldIndex;
        }

        // Prepare level entry
        spawnTimer = 20;
        gameState = GAME_READY;
        carryingPiece = false;

        // This pack must fill tiles, tileMap and player before the code below, since collapseRows
        // and the camera setup use them.
        Resources.load(trial + backgroundId, null, false, budget);
        GameScreen.stopProgress(true);

        collapseRows();

        // Set up the background
        buildBackground();

        // Set up camera
        cameraTarget = player;
        // Starting point only; updateCamera then moves the camera 48/256 of the remaining distance
        // towards the player on each call.
        cameraX = (cameraTarget.x - viewport[2]) >> 1;
        cameraY = (cameraTarget.y - viewport[3]) >> 1;
        updateCamera();

        shownMinutes = 0;
        shownSeconds = 0;

        pendingSound = -1;
        pendingCode = 0;
        animTick = 0;
        // Both blink masks are reset, so the clock and gauge are shown steadily at stage start.
        timeBlinkMask = 0;
        gaugeBlinkMask = 0;
        displayScore = 0;
        updateScoreLabel();

        current.setFlag(2, false);

        // Event 12 is reported to notifyEvent when each stage starts.
        notifyEvent(12);
    }

    /**
     * Removes all the game objects.
     */
    private static void clearSprites() {
        // The backgroundSprites array itself is kept and only emptied, while sprites is dropped
        // and rebuilt by readSprites.
        player = null;
        tileMap = null;

        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                if (sprites[i] != null) {
                    sprites[i].dispose();
                    sprites[i] = null;
                }
            }
        }
        if (backgroundSprites != null) {
            for (int i = 0; i < backgroundSprites.length; ++i) {
                if (backgroundSprites[i] != null) {
                    backgroundSprites[i].dispose();
                    backgroundSprites[i] = null;
                }
            }
        }
        sprites = null;
    }

    /**
     * Handles the player input, moves all sprites, scrolls the screen and
     * updates the time, gauge and score.
     */
    public static final void updateWorld() {
        // Held keys drive movement; pressed keys, true only on the frame a key goes down, drive
        // kicks, throws, rotation and placing.
        int ch = GameScreen.getHeldKeys(), cp = GameScreen.getPressedKeys();
        switch (gameState) {
        case GAME_RUN:
        case GAME_READY:
            // Walking and jumping work in both GAME_RUN and GAME_READY.
            if ((ch & 0x1200004) != 0)
                player.moveLeft();
            if ((ch & 0x4800020) != 0)
                player.moveRight();
            if ((ch & 0xe00002) != 0)
                player.jump();
            // A child in state 2 is being carried. Kinds 2 and 3 can be thrown; kind 1 can only be
            // kicked, and other kinds cannot be acted on.
            if (player.child != null
                    && player.child.state == 2) {
                Monster carried = (Monster)player.child;
                if (carried.kind != 2 && carried.kind != 3) {
                    // Kick the carried monster away
                    if (carried.kind == 1 && (cp & 0x2a080100) != 0) {
                        // The kick goes right by default, straight up under mask 0x2000100, and
                        // left under 0x8000000, or when neither right-hand mask 0x20080000 bit is
                        // pressed and the player faces left.
                        int velX = 128;
                        if ((cp & 0x2000100) != 0) {
                            velX = 0;
                        }
                        else if ((cp & 0x8000000) != 0
                                || (cp & 0x20080000) == 0 && player.facingLeft) {
                            velX = -128;
                        }
                        knockBack(carried, velX, -256);
                        carried.attributes |= 0x2000;
                        // After a kick the monster's timer is capped at 20, so it runs out within
                        // 20 frames.
                        if (carried.timer > 20)
                            carried.timer = 20;
                        updateProgress(2, progress[2] + 1, true);
                        notifyEvent(5);
                    }
                    break;
                }
                if ((cp & 0x28080000) != 0) {
                    // Throw the carried monster
                    int velX = 128;
                    if ((cp & 0x8000000) != 0
                            || (cp & 0x20080000) == 0 && player.facingLeft) {
                        velX = -128;
                    }
                    knockBack(carried, velX, -64);
                    carried.attributes = 17664;
                    carryingPiece = false;
                    notifyEvent(6);
                    break;
                }
                if (carried.kind == 2) {
                    if ((cp & 0x2000100) != 0 && carryingPiece) {
                        pieceRotation++;
                        // The rotation wraps at the piece's rotation count; with a count of 3 it
                        // goes 0, 1, 2, 0. The tutorial is told only on a rotation that does not
                        // wrap.
                        if (pieceRotation >= pieceShapeRanges[1 + (pieceType << 1)])
                            pieceRotation = 0;
                        else if (tutorialActive)
                            notifyEvent(8);
                    }
                    // Placing needs pieceFits from the previous updateWorld. emitPieces returns
                    // the rows cleared: none scores 10, and n rows score 100 * (2n - 1), so 1, 2
                    // and 3 rows give 100, 300 and 500.
                    if ((cp & 0x10000040) != 0 && pieceFits && tileMap != null) {
                        int rows = tileMap.emitPieces();
                        player.removeChild().alive = false;
                        player.brake(256);
                        player.setState(4);
                        if (rows == 0) {
                            notifyEvent(4);
                            queueSound(262146);
                            score += 10;
                        }
                        else {
                            queueSound(589833);
                            score += 100 * (rows + (rows - 1));
                            updateProgress(0, progress[0] + rows, true);
                            notifyEvent(7);
                        }
                        carryingPiece = false;
                        // Pushes the camera spring downward after each placement.
                        nudgeCamera(0, 48);
                    }
                    break;
                }
                // Kind 3 uses fillAround instead of placement; when it succeeds, the carried
                // object is removed.
                if ((cp & 0x12000140) != 0 && tileMap.fillAround(player)) {
                    notifyEvent(10);
                    player.brake(128);
                    player.removeChild().alive = false;
                }
            }
            break;
        case GAME_FINISHED:
            if (player != null) {
                if (player.x > mapLimitX) {
                    // Remove the player
                    player.detach();
                    player.alive = false;
                }
                // After a finish timeLeft starts at 150, so the player walks right for 10 frames
                // and stands from 140 down to 96. Below 95 it is held at 95 and the player keeps
                // walking until past mapLimitX.
                if (timeLeft <= 140 && timeLeft > 95) {
                    // Stop for a while
                }
                else {
                    player.moveRight();
                    if (timeLeft < 95)
                        timeLeft = 95;
                }
            }
            break;
        default:
            break;
        }

        // Check whether the player has passed the tile map
        if (player.x > tileMap.x + tileMap.bounds[4]) {
            if (gameState == GAME_RUN) {
                timeLeft = 150;
                gameState = GAME_FINISHED;
                score += 1500;
            }

            if (player.child != null
                    && player.child.state == 2) {
                Monster carried = (Monster)player.child;
                knockBack(carried, -128, -64);
                carried.attributes = 17664;
                carryingPiece = false;
            }
        }

        updateCamera();

        // Respawn the side figures after a while
        if ((levelFlags & 0x20) != 0)
        {
            if (leftEnemyIndex != 0 && !sprites[leftEnemyIndex].alive)
            {
                ++leftTimer;
                if (leftTimer > respawnInterval)
                {
                    leftTimer = 0;
                    ((Hero)sprites[leftEnemyIndex]).respawn();
                }
            }
            if (rightEnemyIndex != 0 && !sprites[rightEnemyIndex].alive)
            {
                ++rightTimer;
                if (rightTimer > respawnInterval)
                {
                    rightTimer = 0;
                    ((Hero)sprites[rightEnemyIndex]).respawn();
                }
            }
        }

        // Count down the spawn timer
        if (!tutorialActive) {
            --spawnTimer;
            if (spawnTimer < 0) {
                if ((levelFlags & 0x04) != 0 &&
                    (Animator.random.nextInt() & 0xff) >= spawnChance)
                {
                    spawnEnemy();
                }
                else
                    spawnRandom(false);
                spawnTimer = spawnDelay + 15;
            }
            else if (findActiveEnemy() == null)
                spawnRandom(true);
        }

        // Check whether the carried piece fits into the tile map
        pieceFits = false;
        if (carryingPiece)
            pieceShape = pieceShapeRanges[pieceType << 1] + pieceRotation;
        // findTarget sets tileMap.heroCol and tileMap.probeRow. Up to four rows are tried, moving
        // up from the probe row, and the search stops at row 0 or the first row where the shape
        // fits.
        if (tileMap != null && player != null && carryingPiece && tileMap.findTarget(player, 5))
        {
            for (int i = 0; i < 4; ++i)
            {
                if (tileMap.probeRow < 0)
                    break;
                if (tileMap.canPlace(pieceShape, tileMap.heroCol, tileMap.probeRow))
                {
                    pieceFits = true;
                    break;
                }
                --tileMap.probeRow;
            }
        }

        // Move the background sprites
        if (backgroundSprites != null) {
            // The background layer is updated under its own viewport, and the loop stops at the
            // first empty slot.
            setViewport(bgViewX, bgViewY, bgViewport);
            for (int j = 0; j < backgroundSprites.length && backgroundSprites[j] != null; ++j) {
                backgroundSprites[j].update();
                backgroundSprites[j].checkCollisions();
                backgroundSprites[j].updateOldPos();
            }
        }

        // Update the sprites
        setViewport(viewX, viewY, viewport);
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null)
                sprites[i].update();
        }

        // Collision tester: conservative bitmask check then
        // narrow overlap test
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].alive && sprites[i].dirty) {
                for (int j = i + 1; j < sprites.length; ++j) {
                    if (sprites[j] != null && sprites[j].alive &&
                            sprites[j].dirty &&
                            (sprites[i].cellX & sprites[j].cellX) != 0 &&
                            (sprites[i].cellY & sprites[j].cellY) != 0 &&
                            sprites[i].overlaps(sprites[j])) {
                        sprites[i].onCollide(sprites[j]);
                        sprites[j].onCollide(sprites[i]);
                        if ((sprites[i].flags & 8 &
                                (sprites[j].flags & 8)) != 0) {
                            sprites[i].pending = sprites[j];
                            sprites[j].pending = sprites[i];
                        }
                    }
                }
                sprites[i].dirty = false;
            }
        }
        // checkCollisions and updateOldPos run only after every pair has been tested, so each
        // sprite sees all of this frame's contacts.
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].alive) {
                sprites[i].checkCollisions();
                sprites[i].updateOldPos();
            }
        }

        if (tileMap != null)
        {
            // Pressure 7 or more fills the gauge; pressure 3 gives (3 << 8) / 7 = 109.
            targetLight = (tileMap.pressure << 8) / 7;
            if (targetLight > 256)
                targetLight = 256;
        }
        else
            targetLight = 0;
        // A damped spring. From light 0 towards 256, the first step gives velocity 48 and light
        // 48, and the second gives 45 + 39 = 84 and light 132; overshoot is clamped to the range 0
        // to 256.
        lightVelocity = (lightVelocity * 240) >> 8;
        lightVelocity += ((targetLight - light) * 48) >> 8;
        light += lightVelocity;
        if (light > 256)
        {
            lightVelocity = 0;
            light = 256;
        }
        if (light < 0)
        {
            lightVelocity = 0;
            light = 0;
        }

        // Update remaining time
        --timeLeft;
        if (gameState == GAME_RUN) {
            // From 300 on the clock blinks, and the warning box opens once, on the frame that
            // reaches exactly 300.
            if (timeLeft <= 300) {
                timeBlinkMask = 2;
                if (timeLeft == 300)
                    // Less than 30 seconds left
                    MenuScreen.runConfirm(26, 1500, 0, Animator.current);
            }

            if (timeLabel == null) {
                shownMinutes = 0;
                shownSeconds = 0;
                timeLabel = IconSet.textLabel("00:00", timeLabel, 0, 1);
            }

            if (timeLeft >= 0) {
                boolean reflow = false;
                // 3300 gives t = 330, 5 minutes and 30 seconds. Above 99 minutes the display is
                // capped at 99:99.
                int t = timeLeft / 10;
                int mins = t / 60;
                int secs = t - mins * 60;
                if (mins > 99) {
                    mins = 99;
                    secs = 99;
                }

                // The minutes are written at offset 0 and the seconds at offset 3 of the "00:00"
                // label, and the width is measured again only after a change.
                if (shownMinutes != mins) {
                    timeLabel = IconSet.numberLabel(mins, 2, timeLabel, 0);
                    shownMinutes = mins;
                    reflow = true;
                }
                if (shownSeconds != secs) {
                    timeLabel = IconSet.numberLabel(secs, 2, timeLabel, 3);
                    shownSeconds = secs;
                    reflow = true;
                }
                if (reflow) {
                    // Update the width of the time display
                    timeWidth = IconSet.textWidth(timeLabel, 1, 0, 5, false, true) +
                        spriteSheets[3].frameBox[2] + 2;
                }
            }
        } else
            timeBlinkMask = 0;

        // Count the displayed score towards the real one
        if (score != displayScore || scoreLabel == null) {
            // Large or negative differences jump straight to the score. Otherwise each frame adds
            // the largest power of ten below the difference, so a gap of 1500 takes 1000, then
            // five steps of 100.
            int t;
            if ((t = score - displayScore) > 100000 || t <= 0)
                displayScore = score;
            else {
                if (t > 10000)
                    displayScore += 10000;
                else if (t > 1000)
                    displayScore += 1000;
                else if (t > 100)
                    displayScore += 100;
                else if (t > 10)
                    displayScore += 10;
                else
                    ++displayScore;
            }
            updateScoreLabel();
        }
    }

    /**
     * Creates a new score string for the status bar.
     */
    private static void updateScoreLabel() {
        // The label is trimmed before the five-digit number is written into it again, then
        // measured for scoreBox.
        IconSet.trimLabel(scoreLabel, 0, -1);
        scoreLabel = IconSet.numberLabel(displayScore, 5, scoreLabel, 0);
        scoreBox = IconSet.textWidth(scoreLabel, 1, 0,
            IconSet.writeEnd, false, true);
    }

    /**
     * Advances the game state: time out, stage change, game over and
     * level start.
     */
    private static void updateState() {
        switch (gameState) {
        case GAME_RUN:
            // The tutorial freezes the clock by giving back the frame updateWorld just took away.
            if (timeLeft > 0) {
                // The clock stands still while tutorialActive is set
                if (tutorialActive)
                    timeLeft++;
                break;
            }
            Sprite sprite;
            // When time runs out, the first alive sprite of state 2 and kind 5 gets attribute
            // 0x100 and becomes the camera target. Game over then waits 200 frames of timeLeft.
            if ((sprite = (Monster)findSprite(2, 5)) != null) {
                sprite.attributes |= 0x100;
                cameraTarget = sprite;
            }
            gameState = GAME_GAMEOVER;
            timeLeft = 200;
            break;
        case GAME_FINISHED:
            if (subState != 3) {
                // Another scene on top is asked to close through flag 1, and the finish is retried
                // on the next frame until this screen is active.
                if (GameScreen.activeScene != Animator.current) {
                    GameScreen.activeScene.setFlag(1, true);
                    break;
                }
                subState = 3;

                stage++;

                if (stage < stageCount) {
                    // Go to the next level
                    playSound(655371);
                    MenuScreen.runConfirm(65564, 0, 80,
                        Animator.current);

                    // Counter 4 + gameType records the number of stages completed, so reaching
                    // stage 4 in type 0 unlocks the first world entry.
                    updateProgress(4 + gameType, stage, true);

                    GameScreen.startWipe(false, backgroundColors[worldIndex], 0);

                    try {
                        // Loads the next stage in place between the two wipe calls; an IOException
                        // is rethrown unchecked because update cannot throw it.
                        startLevel(GameScreen.startProgress());
                    } catch (IOException e) {
                        throw new RuntimeException(e.toString());
                    }
                    GameScreen.stopProgress(true);

                    GameScreen.prepareWipe(0, backgroundColors[worldIndex]);
                    subState = 0;
                    break;
                }
                // After the last stage the counter reaches 16, which unlocks the all-worlds
                // entries.
                updateProgress(4 + gameType, stage, true);

                // All levels completed
                gameState = GAME_WELLDONE;
                showMenu();
            }
            break;
        case GAME_GAMEOVER:
            // Handled once through subState 2; the box waits 3000 before the menu is requested.
            if (subState != 2) {
                if (GameScreen.activeScene != Animator.current) {
                    GameScreen.activeScene.setFlag(1, true);
                    break;
                }
                subState = 2;

                playSound(655372);
                MenuScreen.runConfirm(65563, 3000, 80,
                    Animator.current);

                showMenu();
            }
            break;
        case GAME_WELLDONE:
        case GAME_KILLED:
        case 6:
            // Do nothing
            break;
        case GAME_READY:
            gameState = GAME_RUN;
            if (!tutorialActive)
                MenuScreen.showScore(stage, worldIndex);
            break;
        default:
            break;
        }
    }

    /**
     * Draws the background and the tile map.
     *
     * @param g the Graphics object which identifies where the drawing should
     * be done
     */
    public static final void drawTiles(Graphics g) {
        // Clears with the world colour, draws the background layer and then only the tile rows and
        // columns that reach the screen.
        GameScreen.fillClip(g, backgroundColors[worldIndex]);

        if (backgroundSprites != null) {
            for (int i = 0; i < backgroundSprites.length && backgroundSprites[i] != null; ++i)
            {
                backgroundSprites[i].draw(g, true);
            }
        }

        // viewY includes offsetY, so this is one pixel minus the camera's pixel height, the screen
        // row of the map's top edge.
        int y = GameScreen.offsetY - viewY + 1;

        // Index of the first tile of the current row
        int index = 0;
        // Clear the area above the map
        if (y > GameScreen.offsetY) {
            g.setColor(0);
            g.fillRect(GameScreen.offsetX, GameScreen.offsetY,
                GameScreen.viewW, y - GameScreen.offsetY);
        }
        for (int j = 0; j < mapHeight; ++j) {
            if (y > GameScreen.bottomEdge)
                return;

            if (y + 24 >= 0) {
                int x = GameScreen.offsetX - viewX;
                for (int i = 0; i < mapWidth; ++i) {
                    int target = index + i;
                    if (x >= GameScreen.rightEdge)
                        break;
                    // Tiles with ids of 0 or below are empty; other ids are drawn as frames of the
                    // world's tile sheet.
                    if (x + 24 >= 0 && tiles[target] > 0 && x + 24 >= 0) {
                        worldSheets[2].drawFrame(g, x, y, tiles[target], 0);
                    }
                    x += 24;
                }
            }
            index += mapWidth;
            y += 24;
        }
    }

    /**
     * Draws the current game display.
     *
     * @param g the Graphics object which identifies where the drawing should
     * be done
     */
    public final void paint(Graphics g) {
        // Flag 512 turns one frame into a white screen; the flag is then cleared, so normal
        // drawing resumes on the next paint.
        if (hasFlag(512))
        {
            GameScreen.fillClip(g, 0xffffff);
            setFlag(512, false);
            return;
        }

        drawTiles(g);

        // Paint the sprites
        for (int j = 0; j < sprites.length; ++j) {
            if (sprites[j] != null)
                sprites[j].draw(g, true);
        }
        // Children of sprites with attribute 0x80 are drawn after all sprites, so carried objects
        // appear on top of everything.
        if (sprites != null) {
            for (int j = 0; j < sprites.length; ++j) {
                if (sprites[j] != null && (sprites[j].attributes & 0x80) != 0)
                    sprites[j].drawChild(g);
            }
        }
    }

    /**
     * Loads the tiled level map.
     *
     * @param in stream containing the level data
     * @param budget number of bytes for the progress display
     * @throws IOException in case of errors in the input stream
     */
    public static final void readMap(InputStream in, int budget) throws IOException
    {
        // Height is read before width. mapLimitX is the width in 1/256 tile units.
        mapHeight = Resources.readUnsignedShort(in);
        mapWidth = Resources.readUnsignedShort(in);
        mapLimitX = mapWidth << 8;

        tiles = new byte[mapWidth * mapHeight];

        Resources.readBytes(in, tiles, 0, tiles.length, budget);
    }

    /**
     * Moves the three tiles wide marker column down by the stage's number of
     * collapsed rows and places the tile map below it.
     */
    private static void collapseRows()
    {
        // Frame sequence 1 of the tile sheet names the marker tile, and only its first occurrence
        // in row-major order is used.
        byte tile = worldSheets[2].frameSequences[1][0];
        int index = -1;
        int n = mapWidth * mapHeight;
        for (int z = 0; z < n; ++z)
        {
            if (tiles[z] == tile)
            {
                index = z;
                break;
            }
        }

        // Each pass moves the three cells of the marker row and the row above down by one, so
        // after collapsedRows passes the two-row block sits that many rows lower. The marker needs
        // two rows above it to stay inside the array.
        if (index != -1)
        {
            for (int j = 0; j < collapsedRows; ++j)
            {
                int z = j * mapWidth + index;
                tiles[z] = tiles[z - mapWidth];
                tiles[z + 1] = tiles[z + 1 - mapWidth];
                tiles[z + 2] = tiles[z + 2 - mapWidth];
                tiles[z - mapWidth] = tiles[z - (mapWidth << 1)];
                tiles[z + 1 - mapWidth] = tiles[z + 1 - (mapWidth << 1)];
                tiles[z + 2 - mapWidth] = tiles[z + 2 - (mapWidth << 1)];
            }

            // The tile map is placed under the moved block; a marker at row 3 with 2 collapsed
            // rows puts it at row 5, or 5 << 8.
            int y = (index / mapWidth) + collapsedRows;
            tileMap.setPosition(tileMap.x, y << 8, true);
        }
    }

    /**
     * Loads the level sprites and creates the dynamic ones.
     *
     * @param in stream containing the sprite data from the .lvl file
     * @param budget number of bytes for the progress display
     * @throws IOException in case of errors in the input stream
     */
    public static final void readSprites(InputStream in, int budget) throws IOException
    {
        int spriteCount;
        // Room for each record of the file, plus 16 free monster slots and 5 particle systems.
        // Records that create nothing leave a null slot but still use an index.
        sprites = new Sprite[(spriteCount = Resources.readUnsignedShort(in)) + 5 + 16];
        int j = 0;

        for (int i = 0; i < spriteCount; ++i)
        {
            // Each record takes an equal share of what remains, so the whole budget is spent by
            // the last record.
            budget -= GameScreen.addProgress(budget / (spriteCount - i));
            short type = Resources.readShort(in);
            short subtype = Resources.readShort(in);
            short tx = (short)Resources.readUnsignedShort(in);
            short ty = (short)Resources.readUnsignedShort(in);
            // File coordinates use 32-pixel cells and are rescaled to 24-pixel tiles, then to
            // 1/256 tile units below, 8 units per file pixel; tx = 64 gives 48 pixels and position
            // 512, tile 2.
            int x = (tx * 24) / 32;
            int y = (ty * 24) / 32;
            Resources.readShort(in);
            short width = Resources.readShort(in);
            short height = Resources.readShort(in);
            switch (type)
            {
                case 0:
                    switch (subtype)
                    {
                        case 0:
                            // Tilemap
                            sprites[j] = new Grid();
                            sprites[j].setType(subtype);
                            sprites[j].setFrame(tileSheet, 0, false);
                            ((Grid)sprites[j]).setSize(width, height);
                            tileMap = (Grid)sprites[j];
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (subtype)
                    {
                        case 0:
                            // Player
                            sprites[j] = new Hero();
                            sprites[j].setFrame(spriteSheets[1], 0, true);
                            player = (Hero)sprites[j];
                            player.gravity = 10;
                            break;
                        case 1:
                            // The side figures exist only when level flags 0x08 and 0x10 are set;
                            // the slot index is saved for respawning.
                            if ((levelFlags & 0x08) != 0)
                            {
                                leftEnemyIndex = j;
                                sprites[j] = new Hero();
                                sprites[j].setFrame(spriteSheets[0], 0, true);
                                ((Hero)sprites[j]).frameBase = 0;
                            }
                            break;
                        case 2:
                            if ((levelFlags & 0x10) != 0)
                            {
                                rightEnemyIndex = j;
                                sprites[j] = new Hero();
                                sprites[j].setFrame(spriteSheets[0], 0, true);
                                ((Hero)sprites[j]).frameBase = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    if (sprites[j] != null)
                        sprites[j].setType(subtype);
                    break;
                case 2:
                    sprites[j] = new Monster();
                    switch (subtype)
                    {
                        case 0:
                            sprites[j].setType(5);
                            sprites[j].setFrame(spriteSheets[13], 0, true);
                            // This monster is raised by one tile, 24 pixels, before its position
                            // is set.
                            y -= 24;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (sprites[j] != null)
            {
                sprites[j].alive = true;
                sprites[j].setPosition((x << 8) / 24,
                    (y << 8) / 24, true);
                // Cell masks are computed after positioning for the collision pass in updateWorld.
                sprites[j].computeMasks();
            }
            j++;
        }

        // Allocate the free enemy slots
        enemyStart = j;
        // The 16 free slots are spare Monster objects reused by spawnEnemy and spawnSprite, which
        // take a slot only while it is not alive.
        for (int i = 0; i < 16; ++i) {
            sprites[j] = new Monster();
            sprites[j].alive = false;
            ++j;
        }

        // Five particle systems follow in a fixed order; each start field records the slot of its
        // system.
        pickupStart = j;
        sprites[j] = new ParticleSystem();
        sprites[j++].setType(1);
        ((ParticleSystem)sprites[j - 1]).allocateParticles(16);
        sprites[j - 1].setFrame(spriteSheets[6], 0, true);
        ((ParticleSystem)sprites[j - 1]).friction = 224;
        ((ParticleSystem)sprites[j - 1]).frameDelay = 2;
        ((ParticleSystem)sprites[j - 1]).setFlags(ParticleSystem.FLAG_ANIMATED | ParticleSystem.FLAG_DAMPING | ParticleSystem.FLAG_WIND_EFFECT);
        sprites[j - 1].alive = true;

        doorStart = j;
        sprites[j] = new ParticleSystem();
        sprites[j++].setType(2);
        ((ParticleSystem)sprites[j - 1]).allocateParticles(16);
        sprites[j - 1].setFrame(spriteSheets[7], 0, true);
        ((ParticleSystem)sprites[j - 1]).friction = 160;
        ((ParticleSystem)sprites[j - 1]).frameDelay = 1;
        ((ParticleSystem)sprites[j - 1]).setFlags(ParticleSystem.FLAG_ANIMATED | ParticleSystem.FLAG_DAMPING | ParticleSystem.FLAG_WIND_EFFECT);
        sprites[j - 1].gravity = -4;
        sprites[j - 1].alive = true;

        balloonStart = j;
        sprites[j] = new ParticleSystem();
        sprites[j++].setType(3);
        ((ParticleSystem)sprites[j - 1]).allocateParticles(16);
        sprites[j - 1].setFrame(spriteSheets[8], 0, true);
        ((ParticleSystem)sprites[j - 1]).friction = 240;
        ((ParticleSystem)sprites[j - 1]).setFlags(139);
        sprites[j - 1].gravity = 6;
        sprites[j - 1].alive = true;

        blockStart = j;
        sprites[j] = new ParticleSystem();
        sprites[j++].setType(5);
        ((ParticleSystem)sprites[j - 1]).allocateParticles(16);
        sprites[j - 1].setFrame(spriteSheets[10], 0, true);
        ((ParticleSystem)sprites[j - 1]).frameDelay = 1;
        ((ParticleSystem)sprites[j - 1]).setFlags(ParticleSystem.FLAG_ANIMATED);
        sprites[j - 1].alive = true;

        endStart = j;
        sprites[j] = new ParticleSystem();
        sprites[j].setType(8);
        ((ParticleSystem)sprites[j]).mode = ParticleSystem.PARTICLE_TRAIL;
        ((ParticleSystem)sprites[j]).allocateParticles(16);
        // Drawing is handled by ParticleSystem itself
        ((ParticleSystem)sprites[j]).setFlags(ParticleSystem.FLAG_PING_PONG);
        ((ParticleSystem)sprites[j]).colorA = 0xd0b8ff;
        ((ParticleSystem)sprites[j]).colorB = 0x7050af;
        // The end system uses the trail mode with two colours and no sprite sheet.
        sprites[j].alive = true;
    }

    /**
     * Determines whether a map tile is solid.
     *
     * @param nx the column
     * @param ny the row
     * @return true if solid
     */
    public static final boolean isSolid(int nx, int ny)
    {
        // Cells outside the map are never solid.
        if (nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight)
        {
            int index = (ny * mapWidth) + nx;
            if ((solidMask & (1 << tiles[index])) != 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Chooses the layer whose camera the sprites of the next group are updated against.
     */
    public static final void setViewport(int offX, int offY, int[] layer)
    {
        parallaxX = offX;
        parallaxY = offY;
        parallaxLayer = layer;
    }

    public static final void shake(int magX, int magY)
    {
        // Adds a random push in the range -mag to just under +mag on each axis; a magnitude of 16
        // gives -16 to 15.
        scrollForceX += ((Animator.random.nextInt() & 0x01ff) - 256) * magX >> 8;
        scrollForceY += ((Animator.random.nextInt() & 0x01ff) - 256) * magY >> 8;
    }

    /**
     * The push acts through the same spring as shake and dies away over the following calls.
     */
    public static final void nudgeCamera(int velX, int velY)
    {
        scrollForceX += velX;
        scrollForceY += velY;
    }

    /**
     * Moves the camera towards the camera target and applies the shake.
     */
    public static final void updateCamera()
    {
        // The target settles at half the view width and, through viewport[5] * 3 >> 1, three
        // quarters of the view height; each call covers 48/256 of the remaining distance.
        deltaX = (cameraTarget.x - viewport[4] - cameraX) * 48 >> 8;
        deltaY = (cameraTarget.y - ((viewport[5] * 3) >> 1) -
            cameraY) * 48 >> 8;

        cameraX += deltaX + scrollVelX;
        cameraY += deltaY + scrollVelY;
        // Limit to level scope
        if (cameraX < 0)
            cameraX = 0;
        if (cameraY < 0)
            cameraY = 0;
        // Clamped so the view never shows past the map's right or bottom edge; a map smaller than
        // the view ends with a negative position.
        if (cameraX + viewport[2] > mapWidth << 8)
            cameraX = (mapWidth << 8) - viewport[2];
        if (cameraY + viewport[3] > mapHeight << 8)
            cameraY = (mapHeight << 8) - viewport[3];

        // Set up the background coordinates:
        bgX = cameraX >> 1;
        bgY = cameraY >> 1;

        deltaX = (deltaX * 208) >> 8;
        deltaY = (deltaY * 208) >> 8;

        viewport[0] = cameraX;
        viewport[1] = cameraY;
        bgViewport[0] = bgX;
        bgViewport[1] = bgY;

        // The force is pulled back by a quarter of the velocity, so the offset swings back and
        // settles.
        scrollVelX += scrollForceX;
        scrollVelY += scrollForceY;
        scrollForceX -= (scrollVelX * 64) >> 8;
        scrollForceY -= (scrollVelY * 64) >> 8;
        // Damp the shake velocity
        if (scrollVelX < 0)
            scrollVelX = -(-(scrollVelX) * 224 >> 8);
        else
            scrollVelX = (scrollVelX * 224) >> 8;
        if (scrollVelY < 0)
            scrollVelY = -(-(scrollVelY) * 224 >> 8);
        else
            scrollVelY = (scrollVelY * 224) >> 8;

        // Converts the positions to pixels at 24 pixels per tile and adds the screen origin, for
        // drawTiles and sprite drawing.
        viewX = GameScreen.offsetX + ((cameraX * 24) >> 8);
        viewY = GameScreen.offsetY + ((cameraY * 24) >> 8);
        bgViewX = GameScreen.offsetX + ((bgX * 24) >> 8);
        bgViewY = GameScreen.offsetY + ((bgY * 24) >> 8);
    }

    /**
     * Creates the background sprites: an optional ground strip at the bottom
     * and randomly placed decorations.
     */
    public static final void buildBackground() {
        // Half the map size plus half the background view size; a 20-row map (5120) and a 2560
        // view give 1280 + 2560 = 3840. Decorations are placed below this bound.
        int yCenter = (((mapHeight << 8) - bgViewport[3]) >> 1) + bgViewport[3];
        int xCenter = (((mapWidth << 8) - bgViewport[2]) >> 1) + bgViewport[2];

        backgroundSprites = new Sprite[16];
        int j = 0;
        // The ground strip is as tall as sheet 3's box and effectively unbounded in width, placed
        // at the bottom of the range.
        if (worldSheets[3] != null)
        {
            int h = (worldSheets[3].frameBox[3] << 8) / 24;
            yCenter -= h;
            backgroundSprites[j] = new Monster();
            backgroundSprites[j].setType(6);
            backgroundSprites[j].setPosition(0, yCenter, true);
            backgroundSprites[j].setFrame(worldSheets[3], 0, false);
            backgroundSprites[j].setBounds(0, 0, Integer.MAX_VALUE, h, false);
            backgroundSprites[j].alive = true;
            ++j;
        }

        // The remaining slots up to 16 are filled with random decorations, each centred on a
        // random point within the range.
        if (worldSheets[0] != null) {
            for (; j < backgroundSprites.length; ++j) {
                int spr = (Animator.random.nextInt() & 0x01ff)
                    % worldSheets[0].frameCount;

                short[] frame = worldSheets[0].getFrame(spr + 1);
                int w = (frame[2] << 8) / 24;
                int h = (frame[3] << 8) / 24;
                int x = (((Animator.random.nextInt() & 0xff) * xCenter) >> 8)
                    - (w >> 1);
                int y = (((Animator.random.nextInt() & 0xff) * yCenter) >> 8)
                    - (h >> 1);

                backgroundSprites[j] = new Monster();
                backgroundSprites[j].setType(0);
                backgroundSprites[j].setPosition(x, y, true);
                backgroundSprites[j].setFrame(worldSheets[0], spr, false);
                backgroundSprites[j].alive = true;
            }
        }
    }

    /**
     * Spawns a type 1 monster at the top, somewhere over the tile map.
     *
     * @return the spawned monster, or null if no slot is free
     */
    public static final Monster spawnEnemy()
    {
        // The first free monster slot is reused; null means all 16 are in use.
        for (int sl = enemyStart; sl < enemyStart + 16; ++sl)
        {
            if (sprites[sl] != null && !sprites[sl].alive)
            {
                sprites[sl].setType(1);
                sprites[sl].setFrame(spriteSheets[4], 0, true);
                // x lands within bounds[4] either side of the tile map's origin, and y = 0 is the
                // top of the map.
                sprites[sl].setPosition(
                        tileMap.x
                                + (((Animator.random.nextInt() & 0x01ff) -
                                256) * tileMap.bounds[4] >> 8)
                    , 0, true);
                if (tutorialActive)
                    sprites[sl].timer = 200;
                else
                    sprites[sl].timer = 100;
                sprites[sl].alive = true;
                sprites[sl].onGround = false;
                // Horizontal speed in the range -320 to 318.
                sprites[sl].velX = (((Animator.random.nextInt() & 0x01ff) -
                        256) * 320) >> 8;
                sprites[sl].velY = 0;
                sprites[sl].computeMasks();

                return (Monster)sprites[sl];
            }
        }
        return null;
    }

    /**
     * Spawns a random monster, choosing the type by chance and the level flags.
     *
     * @param atCamera passed on to {@link #spawnSprite}
     */
    public static final Monster spawnRandom(boolean atCamera)
    {
        int r, base;

        // With a byte below 12, level flag 0x02, the player not on ice and no falling kind 4, a
        // kind 4 object is dropped. If one of those tests fails, r is still below 12 and a piece
        // falls instead.
        if ((r = Animator.random.nextInt() & 0xff) < 12 && !player.onIce && (levelFlags & 0x02) != 0)
        {
            if (findSprite(2, 4) == null)
                return spawnSprite(4, 0, 0, atCamera);
        }
        // Bytes 12 to 32, 21 of 256, drop a kind 3 object on stages with level flag 0x01.
        if (r >= 12 && r <= 32 && (levelFlags & 0x01) != 0)
        {
            return spawnSprite(3, 0, 0, atCamera);
        }
        else
        {
            r = Animator.random.nextInt();
            // The low half picks a piece type from 0 to spawnWeight - 1, and the high half picks a
            // rotation below that type's count in pieceShapeRanges. With spawnWeight 5 every type
            // has one rotation, so the rotation is always 0.
            base = ((r & 0xffff) * spawnWeight) >> 16;
            return spawnSprite(2, base,
                ((((r >>> 16) & 0xffff) * pieceShapeRanges[(base << 1) + 1]) >> 16),
                atCamera);
        }
    }

    /**
     * Spawns a falling monster in a free slot, somewhere over the tile map.
     *
     * @param type the monster type
     * @param variant stored in counter 1
     * @param subvariant stored in counter 2
     * @param atCamera if true, start at the camera's top with a short delay,
     *   otherwise at the map's top with a random delay
     */
    public static final Monster spawnSprite(int type, int variant, int subvariant,
        boolean atCamera) {
        for (int sl = enemyStart; sl < enemyStart + 16; ++sl) {
            if (sprites[sl] != null && !sprites[sl].alive) {
                sprites[sl].setType(type);
                sprites[sl].setFrame(spriteSheets[2], 0, true);
                sprites[sl].timer = 180;
                sprites[sl].alive = true;
                sprites[sl].onGround = false;
                sprites[sl].velX = 0;
                sprites[sl].velY = 12;
                int posX = tileMap.x +
                        (((Animator.random.nextInt() & 0x01ff) -
                        256) * tileMap.bounds[4] >> 8);
                int posY;
                int delay;
                // A camera spawn starts at the camera's top with delay 20; otherwise it starts at
                // the map's top with a delay from 80 to 119.
                if (atCamera) {
                    posY = cameraY;
                    delay = 20;
                }
                else {
                    posY = 0;
                    delay = 100 + (((Animator.random.nextInt() & 0x01ff) - 256) * 20 >> 8);
                }
                sprites[sl].setPosition(posX, posY, true);
                ((Monster)sprites[sl]).counters[0] = delay;
                ((Monster)sprites[sl]).counters[3] = 0;
                ((Monster)sprites[sl]).counters[1] = variant;
                ((Monster)sprites[sl]).counters[2] = subvariant;

                sprites[sl].computeMasks();
                return (Monster)sprites[sl];
            }
        }
        return null;
    }

    /**
     * Knocks back the given sprite with the specified velocity.
     *
     * @param sprite the sprite to be knocked back
     * @param velX the resulting horizontal velocity
     * @param velY the resulting vertical velocity
     */
    public static final void knockBack(Sprite sprite, int velX, int velY) {
        // Clearing flag 8 keeps the sprite out of the pending link updateWorld makes between two
        // flag-8 sprites.
        sprite.flags &= ~8;
        sprite.detach();
        sprite.setVelocity(velX, velY);
    }

    /**
     * Finds the first alive sprite matching the given criteria.
     *
     * @param state state to match
     * @param type kind to match
     * @return a matching sprite, or null
     */
    public static final Sprite findSprite(int state, int type)
    {
        for (int j = 0; j < sprites.length; ++j)
        {
            if (sprites[j] != null && sprites[j].alive &&
                sprites[j].state == state && sprites[j].kind == type)
            {
                return sprites[j];
            }
        }
        return null;
    }

    /**
     * Returns the first falling piece-like object (state 2, kind 2, 3 or 4); the spawn code uses
     * it to keep one at a time.
     */
    public static final Monster findActiveEnemy()
    {
        for (int j = 0; j < sprites.length; ++j)
        {
            if (sprites[j] != null && sprites[j].alive &&
                  sprites[j].state == 2 &&
                  (sprites[j].kind == 2 ||
                      sprites[j].kind == 3 ||
                      sprites[j].kind == 4))
            {
                return (Monster)sprites[j];
            }
        }
        return null;
    }

    /**
     * Builds an achievement name: text id, then the number after a separator when column 4 is not
     * negative, then the suffix text. The label is sized for a five-digit number and separators.
     */
    public static final Object buildIcon(int index) {
        index *= 7;
        int textId = achievementTable[index + 3];
        int number = achievementTable[index + 4];
        int suffix = achievementTable[index + 5];
        Object label = IconSet.idLabel(textId, IconSet.allocLabel(null,
                IconSet.idLength(textId) + IconSet.idLength(suffix) + (number >= 0 ? 5 : 1)), 0);

        if (number >= 0) {
            label = IconSet.numberLabel(number, 1, label, IconSet.writeEnd + 1);
        }
        return IconSet.idLabel(suffix, label, IconSet.writeEnd + 1);
    }

    public static final Animator createLoader(int index, SpriteSheet sheet,
        int frame)
    {
        index *= 7;
        // Column 2 sets the length of the animation, 1 to 3 frames, each showing the same sheet
        // frame.
        byte[] frames = new byte[achievementTable[index + 2]];
        for (int j = 0; j < frames.length; ++j)
            frames[j] = (byte)frame;
        AnimatedSprite loader = new AnimatedSprite(sheet);
        loader.setFrames(frames, frames.length);
        return loader;
    }

    /**
     * Raises a progress counter and unlocks the achievements it reaches.
     *
     * @param type the progress counter
     * @param count the new value, ignored unless higher
     * @param update if true, announce new achievements and save the progress
     */
    public static final void updateProgress(int type, int count,
        boolean update)
    {
        // Counters only rise. An entry unlocks when the new value reaches its threshold and the
        // old one was below it; counter 0 going from 95 to 105 unlocks the 100 entry but not 500.
        if (count > progress[type]) {
            int old = progress[type];
            progress[type] = count;
            progressDirty = true;

            // See which achievements were reached
            int reached = 0;
            int mask = 1;
            for (int i = 0; i < achievementTable.length; i += 7, mask <<= 1) {
                if ((unlockedMask & mask) == 0 &&
                    type == achievementTable[i + 0] && achievementTable[i + 6] == 0)
                {
                    int t = achievementTable[i + 1];
                    if (old < t && count >= t) {
                        reached |= mask;
                    }
                }
            }

            if (reached != 0) {
                unlockedMask |= reached;

                // With update false, as in loadProgress, achievements unlock silently and nothing
                // is saved.
                if (update) {
                    playSound(655370);

                    // Show info box
                    Animator.current.setFlag(1024, true);
                    // Flag 1024 stops update while the list of new achievements is open; the
                    // reached bit mask tells the list which entries to show.
                    MenuScreen.openList(Animator.current, 64, true, reached);
                    Animator.current.setFlag(1024, false);
                }
            }

            if (update)
                saveProgress();
        }
    }

    /**
     * Loads the progress counters from the record store.
     */
    public static final void loadProgress()
    {
        byte[] buf;
        // Record 1 holds the seven counters as 4-byte ints, 28 bytes in all. Each one goes through
        // updateProgress with announcements off, which raises the counter and sets the bits of
        // thresholds crossed on the way up.
        if ((buf = Resources.loadRecord(1)) != null)
        {
            unlockedMask = 0;

            int n = 0;
            for (int j = 0; j < progress.length; ++j, n += 4) {
                updateProgress(j, Resources.readIntAt(buf, n), false);
            }
        }
        else
        {
            for (int j = 0; j < progress.length; ++j)
                progress[j] = 0;
            unlockedMask = 0;
        }

        // Cleared last, since the updateProgress calls above mark it dirty.
        progressDirty = false;
    }

    /**
     * Stores the progress counters in the record store, if changed.
     */
    public static final void saveProgress()
    {
        if (progressDirty)
        {
            byte[] buf = new byte[progress.length * 4];
            int n = 0;
            for (int j = 0; j < progress.length; ++j, n += 4)
                Resources.writeIntAt(progress[j], buf, n);
            Resources.save(1, buf, 0, buf.length);

            progressDirty = false;
        }
    }

    /**
     * Called whenever any actor or game event occurs.
     */
    public static final void notifyEvent(int event)
    {
        // A row with column 6 set to the event ignores that event. A row with column 6 equal to 0
        // ignores every event but its awaited one.
        if (tutorialActive && tutorialStep >= 0)
        {
            final int base = tutorialStep * 8;
            if ((tutorialTable[base + 6] != -1
                        && tutorialTable[base + 6] == event)
                    || (tutorialTable[base + 6] == 0
                                && tutorialTable[base + 2] != event))
            {
                return;
            }

            // The awaited event of the next row moves the sequence on. Any other event moves it to
            // the row in column 3 when that is not -1; row 3 awaits event 4 and falls back to row
            // 2 on anything else.
            if (nextTutorialStep >= 0 && nextTutorialStep * 8 < tutorialTable.length)
            {
                int o = nextTutorialStep * 8;
                if (event == tutorialTable[o + 2])
                {
                    nextTutorialStep++;
                    return;
                }

                if (tutorialTable[o + 3] != -1)
                    nextTutorialStep = tutorialTable[o + 3];
            }
        }
    }

    /**
     * Advances the guided sequence of hints and spawns.
     */
    private static void advanceTutorial()
    {
        // Runs only while a stage is running, and only shows a new row while this screen is the
        // active scene.
        if (gameState == GAME_RUN)
        {
            if (tutorialStep != nextTutorialStep)
            {
                if (GameScreen.activeScene == Animator.current)
                {
                    tutorialStep = nextTutorialStep;
                    int n;
                    // Past the last row the tutorial ends, regular spawning resumes and the blink
                    // masks are cleared.
                    if ((n = tutorialStep * 8) >= tutorialTable.length)
                    {
                        // Sequence finished
                        tutorialActive = false;
                        timeBlinkMask = 0;
                        gaugeBlinkMask = 0;
                        return;
                    }
                    int event = tutorialTable[n + 2];
                    // A row waiting for a pickup is skipped when a piece is already carried.
                    if (event == 1 && carryingPiece)
                    {
                        nextTutorialStep++;
                        return;
                    }
                    int type = tutorialTable[n + 5];
                    animTick = 0;
                    // Spawn mode 6 blinks the gauge and mode 7 the clock, from a fresh animTick.
                    gaugeBlinkMask = (type == 6 ? 4 : 0);
                    timeBlinkMask = (type == 7 ? 4 : 0);
                    // Row 0 is a choice rather than a text; flag 1024 holds update still while it
                    // is open.
                    if (n == 0)
                    {
                        // First step asks whether to take the sequence at all
                        current.replaceFlags(1024, 524288);
                        int val = MenuScreen.runChoice(65613, tutorialChoices,
                                current, 0);
                        if (val == 78)
                            nextTutorialStep++;
                        else
                            tutorialActive = false;

                        current.setFlag(1024, false);
                        return;
                    }

                    // Show the step's text
                    MenuItem[] l = new MenuItem[1];
                    l[0] = new MenuItem();
                    l[0].setText(0,
                        tutorialTable[n + 0],
                        0);
                    // Column 7 makes the text modal, holding update with flag 1024; otherwise flag
                    // 524288 is passed to the list. Column 1 is handed to exit as the display
                    // time.
                    boolean incall = tutorialTable[n + 7] != 0;
                    int hide = tutorialTable[n + 1];

                    MenuScreen list;
                    list = new MenuScreen();
                    list.overlay = Animator.current;
                    list.show(l, null, -24, -1,
                        incall ? 0 : 524288, 0);

                    if (incall)
                        current.replaceFlags(1024, 524288);
                    list.exit(true, hide);
                    list.close(true);

                    if (incall)
                        current.setFlag(1024, false);
                    return;
                }
                else if (GameScreen.activeScene instanceof MenuScreen
                        && !GameScreen.activeScene.hasFlag(2097152))
                {
                    ((MenuScreen)GameScreen.activeScene).setPending(null, -1);
                }
            }
            else if (tutorialStep >= 0)
            {
                int o = tutorialStep * 8;
                int val;

                // Rows with auto advance move on by one as soon as this screen is active again.
                if (tutorialTable[o + 4] > 0)
                {
                    if (GameScreen.activeScene == Animator.current)
                        nextTutorialStep++;
                }

                // The spawn mode keeps the row supplied: modes 1 and 2 drop piece variants 0 and
                // 6, 4 a kind 3 object, and 5 a kind 4 object, each only when nothing is falling.
                // Mode 3 adds a side monster, and mode 8 drops a random variant from 0 to 3 every
                // 65 calls.
                val = tutorialTable[o + 5];
                if (val == 1)
                {
                    if (findActiveEnemy() == null)
                        spawnSprite(2, 0, 0, true);
                }
                else if (val == 2)
                {
                    if (findActiveEnemy() == null)
                        spawnSprite(2, 6, 0, true);
                }
                else if (val == 8)
                {
                    // Spawn at moderate intervals
                    spawnTimer--;
                    if (spawnTimer < 0)
                    {
                        spawnTimer = 64;
                        spawnSprite(2,
                            Animator.random.nextInt() & 0x3,
                            0, false);
                    }
                }
                else if (val == 5)
                {
                    if (findActiveEnemy() == null &&
                        findSprite(2, 4) == null)
                    {
                        spawnSprite(4, 0, 0, true);
                    }
                }
                else if (val == 4)
                {
                    if (findActiveEnemy() == null)
                        spawnSprite(3, 0, 0, true);
                }
                else if (val == 3)
                {
                    if (findSprite(2, 1) == null)
                        spawnEnemy();
                }
            }
        }
    }

    /**
     * Starts a new game from beginning.
     *
     * @param type the game type
     * @param clearSave if true, remove the stored restart point
     */
    public static final void startGame(int type, boolean clearSave)
    {
        // A new game starts with the tutorial on; tutorialStep -1 and nextTutorialStep 0 make the
        // first advanceTutorial call show row 0, the choice.
        tutorialActive = true;
        stage = 0;
        worldIndex = 0;
        gameType = type;
        score = 0;
        tutorialStep = -1;
        nextTutorialStep = 0;
        gaugeBlinkMask = 0;
        timeBlinkMask = 0;
        if (clearSave)
            Resources.deleteRecord(0);
    }

    /**
     * Resets the game, then loads the stored restart point (if any):
     * stage, game type and score.
     */
    public static final void loadState() {
        // Defaults first, with game type 1, so a missing or wrongly sized record leaves a fresh
        // game.
        startGame(1, false);

        byte[] buf;
        // Record 0 is the 6-byte checkpoint from saveState: stage and game type as single unsigned
        // bytes, then the score as an int from byte 2.
        if ((buf = Resources.loadRecord(0)) != null
            && buf.length == 6)
        {
            stage = Resources.unsignedByte(buf[0]);
            gameType = Resources.unsignedByte(buf[1]);
            score = Resources.readIntAt(buf, 2);
            tutorialActive = false;

            worldIndex = stage * 4 / stageCount;
        }
    }

    /**
     * Saves a restart point before level start (aka a checkpoint).
     */
    public static final void saveState()
    {
        // Stage and game type fit in a byte each (at most 15 and 2).
        byte[] buf = new byte[6];
        buf[0] = (byte)stage;
        buf[1] = (byte)gameType;
        Resources.writeIntAt(score, buf, 2);
        Resources.save(0, buf, 0, buf.length);
    }

    /**
     * Checks for a new highscore and asks for the name if reached.
     *
     * @return true if new highscore recorded, false otherwise
     */
    public static final boolean addHighScore()
            throws IOException
    {
        // The table for the current game type is loaded first; nothing is written until saveScores
        // runs.
        loadScores(GameScreen2.gameType, 0);

        int j = scores.length - 1;
        if (score > scores[j])
        {
            // Bubble up to correct position
            Object old = scoreImages[j];

            // Lower entries move down until the slot for the new score is found. An equal score
            // stays above the new one, so 2500 against 3000 and 2000 takes the last slot.
            for (int i = j - 1; j > 0 && scores[i] < score; --j, --i) {
                scores[j] = scores[i];
                scoreImages[j] = scoreImages[i];
            }
            MenuScreen.playMenuMusic();
            scoreSprite = MenuScreen.inputText(
                null,
                256,
                scoreSprite
            );

            // Store the new score
            scores[j] = score;
            // The label of the dropped last entry is trimmed and reused to hold a copy of the
            // typed name.
            IconSet.trimLabel(old, 0, -1);
            scoreImages[j] = IconSet.copyLabel(scoreSprite, old, 0);
            scoresDirty = true;
            usingDefaultScores = false;

            return true;
        }
        return false;
    }

    /**
     * Loads the highscores for the given game type from RMS.
     */
    public static final void loadScores(int skill, int delta)
    {
        // Reads only when the game type differs from the loaded one. Record 2 + skill holds each
        // entry as an int followed by an icon; an entry that fails to read keeps its previous
        // value.
        if (skill != loadedProfile)
        {
            byte[] buf = Resources.loadRecord(2 + skill);
            if (buf != null)
            {
                // Yes, we have scores saved
                ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                for (int i = 0; i < scores.length; ++i) {
                    try {
                        scores[i] = Resources.readInt(bin);
                        scoreImages[i] = IconSet.readIcon(bin);
                    } catch (IOException e) {}
                }
                usingDefaultScores = false;
            }
            else if (!usingDefaultScores)
            {
                // No, so init with defaults
                for (int j = 0; j < scores.length; ++j)
                {
                    scores[j] = defaultScores[j];
                    IconSet.trimLabel(scoreImages[j], 0, -1);
                    scoreImages[j] = IconSet.textLabel(
                        playerNames[j], scoreImages[j], 0, 0);
                }
                usingDefaultScores = true;
            }
            scoresDirty = false;
            loadedProfile = skill;
        }
        // The progress share is added whether or not anything was read.
        GameScreen.addProgress(delta);
    }

    /**
     * Saves the game scores to the RMS, if necessary.
     */
    public static final void saveScores(int delta)
    {
        // Writes only after a change, to the record of the loaded game type, in the format
        // loadScores reads.
        if (scoresDirty)
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
            for (int i = 0; i < scores.length; ++i) {
                try {
                    Resources.writeInt(bout, scores[i]);
                    IconSet.writeIcon(bout, scoreImages[i],
                        0, IconSet.labelLength(scoreImages[i]));
                } catch (IOException e) {}
            }

            byte[] buf = bout.toByteArray();

            Resources.save(2 + loadedProfile,
                buf, 0, buf.length);
            scoresDirty = false;
            usingDefaultScores = false;
        }
        GameScreen.addProgress(delta);
    }
}
