/*
 * Runs one full-screen GameCanvas that drives the game loop and keeps all display, input and
 * transition state in static fields. runScene repeats pollKeys and updateFrame, then calls
 * renderFrame. updateFrame ticks the active Animator and advances wipes, corner icon slots,
 * vibration and view following. renderFrame repaints and waits until paint clears the rendering
 * flag. Key callbacks collect bit flags that pollKeys turns into per-frame snapshots. The view is
 * kept both in world units and in pixels. A clip stack, a progress bar, the corner slots and a
 * striped wipe are drawn over the scene. start must run before any method that uses instance or
 * midlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements CommandListener {
   public static final short[] bounds = new short[]{0, 0, 0, 0};
   public static GameScreen instance;
   public static MIDlet midlet;
   public static int centerX;
   public static int centerY;
   public static int offsetX;
   public static int offsetY;
   public static int rightEdge;
   public static int bottomEdge;
   /**
    * Index of the next free entry in clipStack; it moves in steps of four because each saved
    * rectangle takes four ints.
    */
   private static int clipStackTop;
   private static int[] clipStack;
   /**
    * Current clip rectangle as last given to Graphics; clipRight and clipBottom are kept equal to
    * clipX + clipW and clipY + clipH by setClipRect and clipTo.
    */
   public static int clipX;
   public static int clipY;
   public static int clipRight;
   public static int clipBottom;
   public static int clipW;
   public static int clipH;
   public static int viewW;
   public static int viewH;
   public static int canvasW;
   public static int canvasH;
   public static int frameW;
   public static int frameH;
   /**
    * Viewport in world units (fixed point, 8 fractional bits). The screen* fields hold the same
    * edges converted to whole pixels by Animator.fromFixed.
    */
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static int viewRight;
   public static int viewBottom;
   public static int viewCenterX;
   public static int viewCenterY;
   public static int screenLeft;
   public static int screenTop;
   public static int screenRight;
   public static int screenBottom;
   public static Animator viewTarget;
   public static boolean clampView;
   /**
    * Multiplier applied by updateFrame to the distance between viewTarget and the view centre when
    * following it.
    */
   public static int scrollSpeed;
   public static int sceneLeft;
   public static int sceneTop;
   public static int sceneRight;
   public static int sceneBottom;
   public static int sceneW;
   public static int sceneH;
   /**
    * Filled width of the progress bar in pixels; -1 means no bar is shown, and paint and the wipe
    * use that value to decide what to draw.
    */
   private static int progress;
   private static int progressIcon;
   private static int progressMax;
   public static Animator activeScene;
   /**
    * Bits collected by the key callbacks between polls. pollKeys copies them into heldSnapshot and
    * pressedSnapshot, which game code reads.
    */
   private static int keysHeld;
   private static int keysReleased;
   private static int keysPressed;
   private static int heldSnapshot;
   private static int pressedSnapshot;
   private static long lastPollTime;
   /**
    * 1 while the next key press should be captured into lastKey and not counted as input.
    */
   private static int awaitingKey;
   public static int lastKey;
   private static char[] textBuffer;
   private static int textLength;
   public static String text;
   public static int lastKeyCode;
   public static Exception lastError = null;
   /**
    * Set by renderFrame and cleared by paint, so renderFrame can block until the frame has been
    * painted.
    */
   private static boolean rendering;
   /**
    * Frames of screen shake left; -1 means idle, and reaching below zero stops the device
    * vibration.
    */
   private static int vibrateTimer;
   private static boolean paused;
   private static boolean hidden;
   public static boolean needsRedraw;
   /**
    * Colour to fill the view with on the next paint; -1 means no fill is pending.
    */
   public static int clearColor;
   public static long frameTime;
   public static int frameCount;
   /**
    * True while startWipe runs; paint then skips the scene and stepWipe inverts bar lengths.
    */
   private static boolean transitionReverse;
   private static Graphics graphicsCache;
   private static byte orientation;
   public static int layoutVersion;
   public static SpriteSheet softKeySheet;
   public static SpriteSheet arrowSheet;
   public static SpriteSheet achievementSheet;
   public static int scrollOffset;
   public static int bobOffset;
   public static int bobTimer;
   public static boolean textMode;
   public static boolean textModeAllowed;
   public static boolean pauseEnabled;
   public static int cornerX;
   public static int cornerY;
   public static int cornerHiddenY;
   public static int reservedTop;
   public static int reservedBottom;
   /**
    * Icon id shown in each corner slot (slot 0 bottom left, slot 1 bottom right). -1 means empty,
    * other negative ids choose soft key frames and non-negative ids choose IconSet icons.
    */
   public static int[] slotIds = new int[]{-1, -1};
   private static int[] prevSlotIds = new int[]{-1, -1};
   /**
    * Slide timers per slot, counted down by 32 per update. Above 256 the previous icon slides out;
    * from 256 down to 0 the current one slides in.
    */
   private static int[] slotTimers = new int[]{0, 0};
   private static int[] slotStartY = new int[]{0, 0};
   private static int[] slotHiddenY = new int[]{0, 0};
   private static int[] slotShownY = new int[]{0, 0};
   private static int[] slotCurrentY = new int[]{0, 0};
   private static int[] slotX = new int[]{0, 0};
   private static int[] slotPrevX = new int[]{0, 0};
   /**
    * Wipe progress counter; values above 0 mean a wipe is running, 0 means it has just ended and
    * -1 means none.
    */
   private static int wipeTime;
   private static int barHeight;
   private static int wipeFromColor;
   private static int wipeToColor;
   private static int wipeColor;
   /**
    * Signed length of each horizontal wipe bar. A negative value is drawn from the left edge and a
    * positive one from the right.
    */
   private static int[] wipeBars;
   public static int zeroValue = 0;
   public static int thumbUsesAccent = 0;

   static {
      int[] keyLayout = new int[]{0, 1, 0, 6, 0, 2, 0, 5, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12};
      String[] keyNames = new String[]{" UP", " DOWN", " LEFT", " RIGHT", " FIRE", " GAME_A", " GAME_B", " GAME_C", " GAME_D"};
      int[] slotOrder = new int[]{0, 5, 3, 6};
      String[] modeNames = new String[]{"off", "wap", "static", "wapstatic"};
   }

   private GameScreen() {
      super(false);
   }

   /**
    * The first call builds the singleton, resets every state field and shows the canvas. It waits
    * until the display reports it as current, so getWidth and getHeight in updateLayout see the
    * full-screen size. Later calls only clear input, request a full redraw and make the canvas
    * current again.
    */
   public static final void start(MIDlet app) {
      if (instance == null) {
         midlet = app;
         viewW = 0;
         viewH = 0;
         instance = new GameScreen();
         textMode = false;
         textModeAllowed = false;
         softKeySheet = null;
         viewTarget = null;
         clampView = true;
         scrollSpeed = 42;
         progress = -1;
         progressMax = 0;
         activeScene = null;
         textBuffer = null;
         textLength = 0;
         text = null;
         lastKeyCode = 0;
         awaitingKey = 0;
         lastKey = 0;
         rendering = false;
         vibrateTimer = -1;
         paused = false;
         hidden = false;
         pauseEnabled = false;
         needsRedraw = true;
         clearColor = 0;
         transitionReverse = false;
         wipeTime = -1;
         wipeFromColor = 0;
         wipeToColor = 0;
         wipeColor = 0;
         wipeBars = new int[20];
         scrollOffset = 0;
         bobOffset = 0;
         bobTimer = 0;
         graphicsCache = null;
         orientation = -1;
         layoutVersion = 0;
         clipStackTop = 0;
         clipStack = new int[20];
         Display display = Display.getDisplay(midlet);
         instance.setFullScreenMode(true);
         display.setCurrent(instance);

         while(display.getCurrent() != instance) {
            Thread.yield();
         }

         Resources.options[5] = 0;
         updateLayout(0);
         // vibrate(0) returns false when the device cannot vibrate, so option 2 (checked by
         // vibrateDevice) is switched off.
         if (!display.vibrate(0)) {
            Resources.options[2] = 0;
         }

         resetView();
         attachScene(null, 17);
      } else {
         clearKeyState();
         needsRedraw = true;
         Display display;
         if ((display = Display.getDisplay(midlet)).getCurrent() != instance) {
            display.setCurrent(instance);
         }

      }
   }

   /**
    * All three sheets come from one resource bundle, in this order: soft keys (frame 0), arrows
    * (1) and achievement icons (2). resetReserved, setSlot and drawArrows read these sheets, so
    * this must run before them.
    */
   public static final void loadSprites(int variant) throws IOException {
      Resources resources;
      softKeySheet = (resources = Resources.load("/all", null, false, variant)).getSpriteSheet(0);
      arrowSheet = resources.getSpriteSheet(1);
      achievementSheet = resources.getSpriteSheet(2);
   }

   /**
    * Recomputes canvas, view and centre sizes from the canvas size. It drops the cached Graphics
    * so renderFrame fetches a new one. It bumps layoutVersion so holders of layout-dependent
    * values can tell that sizes changed.
    */
   public static final void updateLayout(int layoutMode) {
      orientation = 0;
      frameW = canvasW = instance.getWidth();
      frameH = canvasH = instance.getHeight();
      if (orientation == 1 || orientation == 3) {
         int width = canvasW;
         canvasW = canvasH;
         canvasH = width;
      }

      viewW = canvasW;
      viewH = canvasH;
      // Margins that centre the view inside the canvas; paint fills them with the background when
      // either is positive.
      offsetX = canvasW - viewW >> 1;
      offsetY = canvasH - viewH >> 1;
      rightEdge = offsetX + viewW;
      bottomEdge = offsetY + viewH;
      centerX = offsetX + rightEdge >> 1;
      centerY = offsetY + bottomEdge >> 1;
      graphicsCache = null;
      resetView();
      updateBarHeight();
      ++layoutVersion;
   }

   /**
    * Clears the screen once in black on the next paint, sets the viewport back to the visible area
    * and drops any pending key state.
    */
   public static final void resetView() {
      needsRedraw = true;
      clearColor = 0;
      setViewport(Animator.toFixed(offsetX), Animator.toFixed(offsetY), Animator.toFixed(viewW), Animator.toFixed(viewH));
      clearKeyState();
   }

   /**
    * Takes world units and derives the edges and centre from them. The four screen* pixel edges
    * are converted separately, so later scrolling needs only to shift them.
    */
   public static final void setViewport(int x, int y, int width, int height) {
      viewX = x;
      viewY = y;
      viewWidth = width;
      viewHeight = height;
      viewRight = x + width;
      viewBottom = y + height;
      viewCenterX = x + width / 2;
      viewCenterY = y + height / 2;
      screenLeft = Animator.fromFixed(viewX);
      screenTop = Animator.fromFixed(viewY);
      screenRight = Animator.fromFixed(viewRight);
      screenBottom = Animator.fromFixed(viewBottom);
   }

   /**
    * With clamp set, the deltas are limited so the view stays inside the scene bounds from
    * attachScene. A scene no larger than the view on an axis allows no movement on that axis.
    * Example: sceneLeft 0, viewX 100 and dx -300 gives dx = -100, so viewX ends at 0. Each axis's
    * fields are updated only when its delta is non-zero.
    */
   public static final void scrollView(int dx, int dy, boolean clamp) {
      if (clamp) {
         if (sceneW <= viewWidth) {
            dx = 0;
         } else if (dx < sceneLeft - viewX) {
            dx = sceneLeft - viewX;
         } else if (dx > sceneRight - viewRight) {
            dx = sceneRight - viewRight;
         }

         if (sceneH <= viewHeight) {
            dy = 0;
         } else if (dy < sceneTop - viewY) {
            dy = sceneTop - viewY;
         } else if (dy > sceneBottom - viewBottom) {
            dy = sceneBottom - viewBottom;
         }
      }

      if (dx != 0) {
         viewX += dx;
         viewRight += dx;
         viewCenterX += dx;
         screenLeft = Animator.fromFixed(viewX);
         screenRight = Animator.fromFixed(viewRight);
      }

      if (dy != 0) {
         viewY += dy;
         viewBottom += dy;
         viewCenterY += dy;
         screenTop = Animator.fromFixed(viewY);
         screenBottom = Animator.fromFixed(viewBottom);
      }

   }

   /**
    * Does nothing unless pauseEnabled. Otherwise it stops all sound and sets flag 524288 on the
    * current Animator, unless that Animator has flag 1024.
    */
   public static final void pauseGame() {
      if (pauseEnabled) {
         SoundPlayer.stopAll();
         if (Animator.current != null && !Animator.current.hasFlag(1024)) {
            Animator.current.setFlag(524288, true);
         }

      }
   }

   public static final void resumeGame() {
      clearKeyState();
      paused = false;
   }

   /**
    * While hidden is true, updateFrame skips all updates, so the game logic stands still while the
    * canvas is off screen.
    */
   public final void hideNotify() {
      hidden = true;
      pauseGame();
   }

   /**
    * Clearing key state here drops key presses that arrived while the canvas was hidden.
    */
   public final void showNotify() {
      hidden = false;
      resumeGame();
   }

   /**
    * Copies the area's bounds as the limits for scrollView clamping and positions the view
    * according to align. A null area sets the scene to zero size and moves the viewport to the
    * origin, keeping its size.
    */
   public static final void attachScene(Animator area, int align) {
      if (area != null) {
         sceneLeft = area.areaX;
         sceneTop = area.areaY;
         sceneW = area.getAreaWidth();
         sceneH = area.getAreaHeight();
         sceneRight = sceneLeft + sceneW;
         sceneBottom = sceneTop + sceneH;
         alignView(align);
      } else {
         sceneLeft = 0;
         sceneTop = 0;
         sceneW = 0;
         sceneH = 0;
         sceneRight = 0;
         sceneBottom = 0;
         setViewport(0, 0, viewWidth, viewHeight);
      }

   }

   /**
    * Horizontal bits: 1 centres the view on the scene and 8 aligns it to the right; otherwise it
    * aligns left. Vertical bits: 2 centres and 32 aligns to the bottom; otherwise it aligns to the
    * top. Example: sceneW 1000 and viewWidth 200 with align 1 give x = sceneLeft + 500 - 100.
    */
   public static final void alignView(int align) {
      int x = sceneLeft;
      if ((align & 1) != 0) {
         x = sceneLeft + (sceneW >> 1) - (viewWidth >> 1);
      } else if ((align & 8) != 0) {
         x = sceneLeft + sceneW - viewWidth;
      }

      int y = sceneTop;
      if ((align & 2) != 0) {
         y = sceneTop + (sceneH >> 1) - (viewHeight >> 1);
      } else if ((align & 32) != 0) {
         y = sceneTop + sceneH - viewHeight;
      }

      setViewport(x, y, viewWidth, viewHeight);
      // A followed target overrides the alignment by scrolling straight onto its centre, with the
      // same clamping as normal following.
      if (viewTarget != null) {
         scrollView(viewTarget.getCenterX() - viewCenterX, viewTarget.getCenterY() - viewCenterY, clampView);
      }

   }

   /**
    * Blocks until the scene gets flag 1 or until timeout milliseconds pass; a timeout of 0 or less
    * means no time limit. Each loop runs stepsPerFrame input/update steps, then one render that
    * takes up the rest of frameDelay. The previous active scene is saved and restored, so scenes
    * can be run nested.
    */
   public static final void runScene(Animator sceneToRun, int frameDelay, int stepsPerFrame, int timeout) {
      Animator previous = activeScene;
      long deadline;
      if ((deadline = timeout) > 0L) {
         deadline += System.currentTimeMillis();
      }

      activeScene = sceneToRun;
      // Mask 3 covers flag 1, which ends the loop, and flag 2, which is set on exit, so a scene
      // that has run before can run again.
      sceneToRun.setFlag(3, false);

      while(!sceneToRun.hasFlag(1)) {
         frameTime = System.currentTimeMillis();
         if (deadline > 0L && frameTime > deadline) {
            break;
         }

         for(int step = 0; step < stepsPerFrame; ++step) {
            pollKeys();
            updateFrame();
         }

         // The time already spent on updates is taken off the frame delay. Example: with a 45 ms
         // delay and 15 ms of updates, renderFrame gets 30 ms.
         renderFrame(true, frameDelay - (System.currentTimeMillis() - frameTime));
      }

      sceneToRun.setFlag(2, true);
      activeScene = previous;
   }

   /**
    * Advances the bar and redraws at once, so it can be called from loading code that never
    * reaches runScene. The total is capped at progressMax. The amount is returned unchanged, even
    * when it was capped.
    */
   public static final int addProgress(int amount) {
      if (amount < 0) {
         throw new IllegalArgumentException("progress bogus");
      } else {
         if (amount != 0) {
            progress += amount;
            if (progress > progressMax) {
               progress = progressMax;
            }

            renderFrame(true, 0L);
         }

         return amount;
      }
   }

   /**
    * Picks a random tile from GameScreen2.tileSheet, avoiding frame 0, to fill the bar. It sets
    * the bar length to two thirds of the view, rounded to the nearest multiple of that tile's
    * width. Example: viewW 176 gives 117; with a 10-pixel tile the remainder is 7, which is above
    * 5, so the length becomes 120. Returns the length so callers can split it into addProgress
    * amounts.
    */
   public static final int startProgress() {
      progress = 0;
      progressIcon = Animator.randomRange(1, GameScreen2.tileSheet.frameCount - 1);
      progressMax = viewW * 2 / 3;
      short tileWidth = GameScreen2.tileSheet.getFrame(progressIcon)[2];
      int remainder = progressMax % tileWidth;
      progressMax -= remainder;
      if (remainder > tileWidth >> 1) {
         progressMax += tileWidth;
      }

      renderFrame(true, 0L);
      return progressMax;
   }

   /**
    * When completing, it fills the bar, keeps it on screen for 100 ms, then hides it by setting
    * progress back to -1.
    */
   public static final void stopProgress(boolean complete) {
      if (complete && progress >= 0) {
         addProgress(progressMax - progress);

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

      progress = -1;
   }

   /**
    * Intersects the current clip with the given rectangle, so nested clips can only shrink.
    * Example: clip 0,0,176,208 clipped to 10,200,50,20 leaves 10,200,50,8. If the intersection is
    * empty, everything collapses to a zero rectangle and later drawing is fully clipped.
    */
   public static final void clipTo(Graphics graphics, int x, int y, int width, int height) {
      int right = x + width;
      int bottom = y + height;
      if (x > clipX) {
         clipX = x;
      }

      if (right < clipRight) {
         clipRight = right;
      }

      clipW = clipRight - clipX;
      if (y > clipY) {
         clipY = y;
      }

      if (bottom < clipBottom) {
         clipBottom = bottom;
      }

      clipH = clipBottom - clipY;
      if (clipW <= 0 || clipH <= 0) {
         clipX = clipY = clipW = clipH = clipRight = clipBottom = 0;
      }

      graphics.setClip(clipX, clipY, clipW, clipH);
   }

   public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipW = width;
      clipH = height;
      clipRight = clipX + clipW;
      clipBottom = clipY + clipH;
      graphics.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Saves the current clip before narrowing it; pair each call with popClip(graphics, true).
    */
   public static final void pushClipRect(Graphics graphics, int x, int y, int width, int height) {
      pushClip();
      clipTo(graphics, x, y, width, height);
   }

   public static final void pushClip() {
      // Capacity starts at 20 and grows by 4, so it stays a multiple of four, and a full stack
      // always has room for one more rectangle after growing.
      if (clipStackTop == clipStack.length) {
         int[] grown = new int[clipStack.length + 4];
         System.arraycopy(clipStack, 0, grown, 0, clipStack.length);
         clipStack = grown;
      }

      clipStack[clipStackTop++] = clipX;
      clipStack[clipStackTop++] = clipY;
      clipStack[clipStackTop++] = clipW;
      clipStack[clipStackTop++] = clipH;
   }

   /**
    * Restores the rectangle on top of the stack, and pops it only when discard is set. A null
    * Graphics with discard only drops the entry. The stack must not be empty here.
    */
   public static final void popClip(Graphics graphics, boolean discard) {
      if (graphics != null) {
         int height = clipStack[clipStackTop - 1];
         int width = clipStack[clipStackTop - 2];
         int y = clipStack[clipStackTop - 3];
         int x = clipStack[clipStackTop - 4];
         setClipRect(graphics, x, y, width, height);
      }

      if (discard) {
         clipStackTop -= 4;
      }

   }

   /**
    * Only marks the release; pollKeys removes the bit from keysHeld after the next snapshot, so a
    * tap shorter than one frame is still seen once.
    */
   public final synchronized void keyReleased(int keyCode) {
      keysReleased |= keyToFlag(keyCode);
   }

   /**
    * A pending requestKeyInput takes the key whole, so it never reaches the flags or the text
    * buffer. Otherwise the key feeds text entry, if active, and sets its held and pressed bits.
    * The key's release bit is cleared so a quick re-press is not dropped.
    */
   public final synchronized void keyPressed(int keyCode) {
      if (awaitingKey == 1) {
         lastKey = keyCode;
         awaitingKey = 0;
      } else {
         if (textBuffer != null) {
            appendTextChar(keyCode);
         }

         int flag = keyToFlag(keyCode);
         keysHeld |= flag;
         keysReleased &= ~flag;
         keysPressed |= flag;
      }

      lastKeyCode = keyCode;
   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Maps the negative codes -1 to -7 to bits 2, 64, 4, 32, 256, 512 and 1024. Digits '0' to '9'
    * (codes 48 to 57) map to bits 20 to 29, '*' (42) to 131072 and '#' (35) to 65536. Any other
    * code gives 0, so it sets no flag.
    */
   public static final int keyToFlag(int keyCode) {
      int flag = 0;
      switch(keyCode) {
      case -7:
         flag = 1024;
         break;
      case -6:
         flag = 512;
         break;
      case -5:
         flag = 256;
         break;
      case -4:
         flag = 32;
         break;
      case -3:
         flag = 4;
         break;
      case -2:
         flag = 64;
         break;
      case -1:
         flag = 2;
         break;
      default:
         if (keyCode == 48) {
            flag = 1048576;
         } else if (keyCode == 49) {
            flag = 2097152;
         } else if (keyCode == 50) {
            flag = 4194304;
         } else if (keyCode == 51) {
            flag = 8388608;
         } else if (keyCode == 52) {
            flag = 16777216;
         } else if (keyCode == 53) {
            flag = 33554432;
         } else if (keyCode == 54) {
            flag = 67108864;
         } else if (keyCode == 55) {
            flag = 134217728;
         } else if (keyCode == 56) {
            flag = 268435456;
         } else if (keyCode == 57) {
            flag = 536870912;
         } else if (keyCode == 42) {
            flag = 131072;
         } else if (keyCode == 35) {
            flag = 65536;
         }
      }

      return flag;
   }

   /**
    * Starts a 12-character capture unless one is already running. The debug overlay is turned on
    * only if textModeAllowed. The finished string appears in text once '#' is pressed.
    */
   public static final void beginTextInput() {
      if (textBuffer == null) {
         textMode = textModeAllowed;
         textLength = 0;
         text = null;
         textBuffer = new char[12];
      }

   }

   /**
    * The next keyPressed stores its code in lastKey and resets awaitingKey; callers can poll
    * lastKey for a non-zero value.
    */
   public static final void requestKeyInput() {
      lastKey = 0;
      awaitingKey = 1;
   }

   /**
    * Negative codes are ignored. Characters beyond the 12-character buffer are dropped without
    * notice.
    */
   private static void appendTextChar(int keyCode) {
      if (keyCode > 0) {
         // '#' finishes the input
         if (keyCode == 35) {
            textMode = false;
            text = new String(textBuffer, 0, textLength);
            textBuffer = null;
            return;
         }

         if (textLength < textBuffer.length) {
            textBuffer[textLength] = (char)keyCode;
            ++textLength;
         }
      }

   }

   /**
    * Both getters return 0 while the debug overlay is up, so game code ignores keys typed into it.
    */
   public static final int getHeldKeys() {
      return textMode ? 0 : heldSnapshot;
   }

   public static final int getPressedKeys() {
      return textMode ? 0 : pressedSnapshot;
   }

   public static final void clearKeyState() {
      heldSnapshot = pressedSnapshot = keysHeld = keysReleased = keysPressed = 0;
   }

   public static final void clearPressedKeys() {
      pressedSnapshot = keysPressed = 0;
   }

   /**
    * Leaves room at the bottom for one soft key frame; softKeySheet must already be loaded.
    */
   public static final void resetReserved() {
      reservedTop = 0;
      reservedBottom = softKeySheet.frameBox[3];
   }

   /**
    * Copies the collected bits into the snapshots the game reads this frame, then removes released
    * keys from held and clears the per-poll bits. If keys are still held after a gap of over 500
    * ms between polls, all state is cleared so a release missed during a stall cannot leave a key
    * stuck.
    */
   private static synchronized void pollKeys() {
      heldSnapshot = keysHeld;
      pressedSnapshot = keysPressed;
      keysHeld &= ~keysReleased;
      keysReleased = keysPressed = 0;
      if (keysHeld != 0 && frameTime - lastPollTime > 500L) {
         clearKeyState();
      }

      lastPollTime = frameTime;
   }

   // world coordinates are fixed point with 8 fractional bits
   public static final int toScreenX(int worldX) {
      // Converts world units to whole pixels, then makes them relative to the view's left edge and
      // the view's position on the canvas.
      return (worldX >> 8) - screenLeft + offsetX;
   }

   public static final int toScreenY(int worldY) {
      return (worldY >> 8) - screenTop + offsetY;
   }

   /**
    * Tests whether a box of left, top, width and height offsets placed at x, y touches the current
    * clip, so callers can skip drawing things that would be clipped away.
    */
   public static final boolean overlapsBox(int x, int y, short[] box) {
      int left = x + box[0];
      int top = y + box[1];
      return Animator.rectsOverlap(left, top, left + box[2], top + box[3], clipX, clipY, clipRight, clipBottom);
   }

   /**
    * Does nothing while hidden. While paused it still moves the slot icons and can toggle the
    * overlay, but the scene, sound, vibration and view following stand still.
    */
   private static void updateFrame() {
      if (!hidden) {
         updateSlots();
         if (!paused) {
            ++frameCount;
            SoundPlayer.updateVolume();
            if (activeScene != null) {
               // While a wipe runs, the snapshots are cleared after the wipe step, so the scene
               // ticks without seeing any input.
               if (isWiping()) {
                  stepWipe();
                  heldSnapshot = 0;
                  pressedSnapshot = 0;
               } else {
                  wipeTime = -1;
               }

               activeScene.tick();
               // In state (16, 1), pressing a key with bit 256, 512 or 0x2000000 (the '5' key)
               // sets flag 1 on the scene, which makes runScene return.
               if (activeScene.checkState(16, 1) && (pressedSnapshot & 0x2000300) != 0) {
                  activeScene.setFlag(1, true);
               }
            }

            // A vibrateTimer of 0 also ends here: it drops to -1 and stops the device.
            if (vibrateTimer >= 0 && --vibrateTimer < 0) {
               Display.getDisplay(midlet).vibrate(0);
            }

            if (viewTarget != null) {
               int dx;
               // Differences of at most one unit are applied whole, so the view settles exactly.
               // Larger ones are divided by 255 before scaling. Example: a gap of 1000 gives 1000
               // / 255 = 3, then 3 * 42 = 126 units with the default speed. Gaps from 2 to 254
               // therefore give 0.
               if ((dx = viewTarget.getCenterX() - viewCenterX) > 1 || dx < -1) {
                  dx = dx / 255 * scrollSpeed;
               }

               int dy;
               if ((dy = viewTarget.getCenterY() - viewCenterY) > 1 || dy < -1) {
                  dy = dy / 255 * scrollSpeed;
               }

               scrollView(dx, dy, clampView);
            }
         }

         // '*' turns the debug overlay on or off, but only when textModeAllowed; otherwise it
         // forces it off.
         if ((pressedSnapshot & 131072) != 0) {
            textMode = textModeAllowed ? !textMode : false;
         }

      }
   }

   /**
    * Sleeps for whatever is left of frameDelay after the repaint, but at least 10 ms. With
    * waitForPaint set, it then yields until paint clears rendering. Example: a 30 ms delay and a
    * 12 ms repaint sleep 18 ms.
    */
   private static void renderFrame(boolean waitForPaint, long frameDelay) {
      rendering = waitForPaint;
      if (graphicsCache == null) {
         graphicsCache = instance.getGraphics();
      }

      long startTime = System.currentTimeMillis();
      instance.repaint();
      instance.serviceRepaints();
      long elapsed;
      long remaining;
      if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay) {
         remaining = frameDelay - elapsed;
      } else {
         remaining = 0L;
      }

      try {
         Thread.sleep(remaining > 10L ? remaining : 10L);
      } catch (InterruptedException e) {
      }

      while(rendering) {
         Thread.yield();
      }

   }

   public static final boolean isRendering() {
      return rendering;
   }

   /**
    * Each exit path clears rendering, including early returns and caught exceptions, so
    * renderFrame never waits forever. Any exception is printed and shown as an alert, which blocks
    * this call.
    */
   public final void paint(Graphics graphics) {
      try {
         if (viewW == 0 || viewH == 0 || graphics == null) {
            rendering = false;
            return;
         }

         // bobOffset is 0 for four paints and -1 for the next four (bobTimer values 0 to 3, then 4
         // to 7). drawArrows uses it to make the arrows bob.
         scrollOffset -= 2;
         bobOffset = -(bobTimer++ >> 2 & 1);
         int marginY = (canvasH - viewH) / 2;
         int marginX = (canvasW - viewW) / 2;
         // The margins around the view are filled only once after needsRedraw, because the view
         // drawing never touches them.
         if (needsRedraw && (marginY > 0 || marginX > 0)) {
            graphics.setColor(activeScene != null ? activeScene.getBackgroundColor() : 0);
            setClipRect(graphics, 0, 0, canvasW, canvasH);
            graphics.fillRect(0, 0, canvasW, canvasH);
            needsRedraw = false;
         }

         setClipRect(graphics, offsetX, offsetY, viewW, viewH);
         if (clearColor != -1) {
            graphics.setColor(clearColor);
            graphics.fillRect(offsetX, offsetY, viewW, viewH);
            clearColor = -1;
         }

         // During startWipe only the wipe bars below are drawn over whatever was on screen.
         if (!transitionReverse) {
            // While paused, paint draws icon 1 on black in the centre. Below it comes the progress
            // bar, placed halfway between the centre and the bottom, or else the corner slots.
            if (paused) {
               graphics.setColor(0);
               graphics.fillRect(offsetX, offsetY, viewW, viewH);
               IconSet.draw(graphics, 1, centerX, centerY, true, 0);
               if (progress >= 0) {
                  drawProgressBar(graphics, centerY + bottomEdge >> 1, progress);
               } else {
                  drawSlots(graphics);
               }
            } else {
               // The scene is drawn only when a renderFrame is waiting and the scene has neither
               // of the flags in mask 3.
               if (isRendering() && activeScene != null && !activeScene.hasFlag(3)) {
                  if (activeScene.hasFlag(32)) {
                     graphics.setColor(activeScene.getBackgroundColor());
                     graphics.fillRect(offsetX, offsetY, viewW, viewH);
                  }

                  drawScene(graphics, offsetX, offsetY, false);
                  activeScene.paintOverlay(graphics);
                  drawSlots(graphics);
                  graphics.setColor(activeScene.getForegroundColor());
               }

               if (progress >= 0) {
                  drawProgressBar(graphics, centerY, progress);
               }
            }

            // debug overlay: build name, last key, memory use, typed text and the last error
            if (textMode) {
               // The last error is listed only while the '0' key (bit 1048576) is held.
               boolean showException = lastError != null && (keysHeld & 1048576) != 0;
               int lineHeight = graphics.getFont().getHeight();
               int boxHeight = 5 * lineHeight;
               int lineY = centerY - (boxHeight >> 1);
               graphics.setColor(0);
               graphics.fillRect(offsetX, lineY, viewW, boxHeight);
               graphics.setColor(16777215);
               graphics.drawString("Nokia_6230_EFIGSC", 0, lineY, Graphics.TOP | Graphics.LEFT);
               lineY += lineHeight;
               String keyText = new StringBuffer().append("Key: ").append(lastKeyCode).toString();

               try {
                  keyText = new StringBuffer().append(keyText).append(" \"").append(this.getKeyName(lastKeyCode)).append("\"").toString();
               } catch (Exception e) {
               }

               graphics.drawString(keyText, 0, lineY, Graphics.TOP | Graphics.LEFT);
               lineY += lineHeight;
               // Forces a garbage collection before reading memory, so the used and free figures
               // reflect live objects.
               System.gc();
               long freeMemory = Runtime.getRuntime().freeMemory();
               long usedMemory = Runtime.getRuntime().totalMemory() - freeMemory;
               graphics.drawString(new StringBuffer().append("Used: ").append(usedMemory).toString(), 0, lineY, Graphics.TOP | Graphics.LEFT);
               lineY += lineHeight;
               graphics.drawString(new StringBuffer().append("Free: ").append(freeMemory).toString(), 0, lineY, Graphics.TOP | Graphics.LEFT);
               if (textBuffer != null && textLength > 0) {
                  lineY += lineHeight;
                  graphics.drawChars(textBuffer, 0, textLength, 0, lineY, Graphics.TOP | Graphics.LEFT);
               }

               if (showException) {
                  int errorY = lineY + lineHeight;
                  graphics.drawString(lastError.getClass().getName(), 0, errorY, Graphics.TOP | Graphics.LEFT);
                  graphics.drawString(lastError.getMessage(), 0, errorY + lineHeight, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         // A wipe counter of 0 still draws, so the final bar positions appear on the frame where
         // the wipe ends. The wipe is hidden while a progress bar shows.
         if (wipeTime >= 0 && progress < 0) {
            drawWipe(graphics);
         }
      } catch (Exception e) {
         e.printStackTrace();
         showError(e.toString());
      }

      rendering = false;
   }

   /**
    * Clips to a view-sized rectangle at x, y and restores the earlier clip from saved locals, not
    * from the clip stack. Only runs while a frame is being rendered.
    */
   public static final void drawScene(Graphics graphics, int x, int y, boolean fillBackground) {
      if (activeScene != null && isRendering()) {
         int savedClipX = clipX;
         int savedClipY = clipY;
         int savedClipW = clipW;
         int savedClipH = clipH;
         int width = screenRight - screenLeft;
         int height = screenBottom - screenTop;
         clipTo(graphics, x, y, width, height);
         if (fillBackground) {
            graphics.setColor(activeScene.getBackgroundColor());
            graphics.fillRect(x, y, width, height);
         }

         // Example: with vibrateTimer 4 each offset moves by a random amount from -4 to 4. The
         // jitter shrinks as the timer counts down, and the offsets are put back so other drawing
         // is not shifted.
         if (vibrateTimer > 0) {
            // jitter the scene while the vibration timer runs
            int savedOffsetX = offsetX;
            int savedOffsetY = offsetY;
            offsetX += Animator.randomRange(-vibrateTimer, vibrateTimer);
            offsetY += Animator.randomRange(-vibrateTimer, vibrateTimer);
            activeScene.paintScene(graphics);
            offsetX = savedOffsetX;
            offsetY = savedOffsetY;
         } else {
            activeScene.paintScene(graphics);
         }

         setClipRect(graphics, savedClipX, savedClipY, savedClipW, savedClipH);
      }
   }

   public static final void fillClip(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(clipX, clipY, clipW, clipH);
   }

   // a negative color skips that part; small boxes are filled with the border color
   public static final void fillRoundedBox(Graphics graphics, int x, int y, int width, int height, int corner, int fillColor, int borderColor) {
      int cornerSpan = corner << 1;
      if (width >= cornerSpan && height >= cornerSpan) {
         if (fillColor >= 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + corner, y + corner, width - cornerSpan, height - cornerSpan);
         }

         if (borderColor >= 0) {
            graphics.setColor(borderColor);
            graphics.fillRect(x + corner, y, width - cornerSpan, corner);
            graphics.fillRect(x, y + corner, corner, height - cornerSpan);
            graphics.fillRect(x + corner, y + height - corner, width - cornerSpan, corner);
            graphics.fillRect(x + width - corner, y + corner, corner, height - cornerSpan);
            if (width > cornerSpan + 2 && height > cornerSpan + 2) {
               graphics.fillRect(x + 1, y + 1, corner, corner);
               graphics.fillRect(x + width - corner - 1, y + 1, corner, corner);
               graphics.fillRect(x + 1, y + height - corner - 1, corner, corner);
               graphics.fillRect(x + width - corner - 1, y + height - corner - 1, corner, corner);
            }
         }
      } else if (borderColor >= 0) {
         graphics.setColor(borderColor);
         graphics.fillRect(x, y, width, height);
      }

   }

   /**
    * width is the filled length, from 0 to progressMax. The frame is 4 pixels wider than
    * progressMax and centred. Tiles are drawn back to back and clipped to the filled length, so
    * the last tile can be cut off.
    */
   public static final void drawProgressBar(Graphics graphics, int y, int width) {
      // Clears the current clip to black first, so the bar is drawn on an empty area.
      fillClip(graphics, 0);
      int barWidth = progressMax + 4;
      int x = centerX - (barWidth >> 1);
      short[] frame = GameScreen2.tileSheet.getFrame(progressIcon);
      graphics.setColor(12632256);
      graphics.fillRect(x, y + 2, barWidth, frame[3]);
      graphics.setColor(5329233);
      graphics.fillRect(x + 1, y + 3, barWidth - 2, frame[3] - 2);
      x += 2;
      pushClipRect(graphics, x, y, width, frame[3]);

      for(int end = x + width; x < end; x += frame[2]) {
         GameScreen2.tileSheet.drawFrame(graphics, x, y, progressIcon, 0);
      }

      popClip(graphics, true);
   }

   /**
    * Corner 0 gives anchor 0 (bottom left), 1 gives anchor 1 (bottom right), 2 gives anchor 3 (top
    * left) and any other value gives anchor 2 (top right). The results go into cornerX and
    * cornerY. cornerHiddenY is a y just off the nearer screen edge, used as the start of a
    * slide-in.
    */
   public static final void computeAnchor(int corner, int width, int height, int marginX, int marginY) {
      boolean landscape = frameW > frameH;
      int anchor;
      if (corner == 0) {
         anchor = landscape ? 0 : 0;
      } else if (corner == 1) {
         anchor = landscape ? 1 : 1;
      } else if (corner == 2) {
         anchor = landscape ? 3 : 3;
      } else {
         anchor = landscape ? 2 : 2;
      }

      if (anchor < 2) {
         cornerX = anchor == 1 ? rightEdge - marginX - width : offsetX + marginX;
         cornerY = bottomEdge - marginY - height;
         cornerHiddenY = bottomEdge;
      } else {
         cornerX = anchor == 2 ? rightEdge - marginX - width : offsetX + marginX;
         cornerY = offsetY + marginY;
         cornerHiddenY = offsetY - height;
      }

   }

   /**
    * Blocks, drawing a 45 ms frame per step, until the wipe ends and, with fadeSound, until all
    * sound has faded. The counter starts at 256 plus 5 per bar (356 for 20 bars) and drops 20 per
    * step, so it ends in 18 steps. Afterwards it clears the corner slots.
    */
   public static final void startWipe(boolean fadeSound, int fromColor, int toColor) {
      transitionReverse = true;
      wipeTime = 256 + wipeBars.length * 5;
      wipeFromColor = fromColor;
      wipeToColor = toColor;
      if (fadeSound) {
         SoundPlayer.setVolumeDelta(-5);
         SoundPlayer.select(-1, 2);
      }

      while(isWiping() || fadeSound && SoundPlayer.isAnyPlaying()) {
         if (fadeSound) {
            SoundPlayer.updateVolume();
         }

         stepWipe();
         renderFrame(true, 45L);
      }

      wipeTime = -1;
      transitionReverse = false;
      clearSlots();
   }

   /**
    * Only arms a forward wipe. updateFrame then advances it while the next scene runs, so the wipe
    * plays over that scene's first frames.
    */
   public static final void prepareWipe(int fromColor, int toColor) {
      Resources.reset();
      transitionReverse = false;
      wipeTime = 256 + wipeBars.length * 5;
      wipeFromColor = fromColor;
      wipeToColor = toColor;
   }

   /**
    * Passes the event to the active scene and resets scrollOffset, the counter that paint lowers
    * by 2 on each frame.
    */
   public static final void notifyScene(int event, int first, int second) {
      if (activeScene != null) {
         activeScene.optionChanged(event, first, second);
      }

      scrollOffset = 0;
   }

   /**
    * Adds one pixel so 20 bars always cover the view. Example: viewH 208 gives 11, and 20 * 11 =
    * 220.
    */
   public static final void updateBarHeight() {
      barHeight = viewH / 20 + 1;
   }

   public static final boolean isWiping() {
      return wipeTime > 0;
   }

   /**
    * Does nothing if the id is unchanged. Otherwise the old id and x are kept so the old icon can
    * slide out, and the new position is computed from the icon's size. An empty slot (-1) before
    * means only the slide-in runs (288, the first step reaching 256). A shown icon first slides
    * out (544).
    */
   public static final void setSlot(int slot, int id) {
      if (slotIds[slot] != id) {
         prevSlotIds[slot] = slotIds[slot];
         slotPrevX[slot] = slotX[slot];
         slotIds[slot] = id;
         int corner = slot == 0 ? 0 : 1;
         if (slotIds[slot] >= 0) {
            computeAnchor(corner, IconSet.getWidth(slotIds[slot]), IconSet.getHeight(slotIds[slot]), 0, 0);
         } else {
            computeAnchor(corner, softKeySheet.frameBox[2], softKeySheet.frameBox[3], 0, 0);
         }

         slotX[slot] = cornerX;
         slotShownY[slot] = cornerY;
         slotHiddenY[slot] = cornerHiddenY;
         if (prevSlotIds[slot] == -1) {
            slotCurrentY[slot] = cornerHiddenY;
            slotStartY[slot] = cornerHiddenY;
            slotTimers[slot] = 288;
         } else {
            slotStartY[slot] = slotCurrentY[slot];
            slotTimers[slot] = 544;
         }
      }

   }

   /**
    * True once every slot's slide has finished.
    */
   public static final boolean allSlotsIdle() {
      for(int slot = 0; slot < slotIds.length; ++slot) {
         if (slotTimers[slot] > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Example: a timer of 544 drops to 512, so phase is 256 and the weight is 256: the old icon is
    * still at its start. A weight of 0 snaps the icon to hidden and jumps the timer to 256. In the
    * slide-in phase the weight runs from 256 (hidden) to 0 (shown).
    */
   public static final void updateSlots() {
      for(int slot = 0; slot < slotIds.length; ++slot) {
         if (slotTimers[slot] > 0) {
            slotTimers[slot] -= 32;
            if (slotTimers[slot] < 0) {
               slotTimers[slot] = 0;
            }

            // above 256 the old icon slides out, below it the new one slides in
            if (slotTimers[slot] > 256) {
               int phase = slotTimers[slot] - 256;
               int weight = phase == 256 ? 256 : Animator.ease(phase);
               if (weight == 0) {
                  slotCurrentY[slot] = slotHiddenY[slot];
                  slotTimers[slot] = 256;
               } else {
                  slotCurrentY[slot] = slotStartY[slot] * weight + slotHiddenY[slot] * (256 - weight) >> 8;
               }
            } else {
               int phase = slotTimers[slot];
               int weight = phase == 256 ? 256 : Animator.ease(phase);
               slotCurrentY[slot] = slotHiddenY[slot] * weight + slotShownY[slot] * (256 - weight) >> 8;
            }
         }
      }

   }

   /**
    * Sets only the ids. Timers and positions are left as they are, so the next setSlot slides in
    * from the hidden position.
    */
   public static final void clearSlots() {
      for(int slot = 0; slot < slotIds.length; ++slot) {
         slotIds[slot] = -1;
         prevSlotIds[slot] = -1;
      }

   }

   /**
    * While a slot is sliding out (timer above 256), the previous id is drawn at its old x.
    * Negative ids pick soft key frames: id + 24 gives the index, and frame index + 1 is drawn.
    * Example: id -22 draws frame 3. A negative id outside the sheet draws nothing.
    */
   public static final void drawSlots(Graphics graphics) {
      for(int slot = 0; slot < slotIds.length; ++slot) {
         int id;
         int x;
         if (slotTimers[slot] > 256) {
            id = prevSlotIds[slot];
            x = slotPrevX[slot];
         } else {
            id = slotIds[slot];
            x = slotX[slot];
         }

         if (id >= 0) {
            IconSet.draw(graphics, id, x, slotCurrentY[slot], false, viewW >> 1);
         } else {
            int frame;
            if ((frame = id - -24) >= 0 && frame < softKeySheet.frameCount) {
               softKeySheet.drawFrame(graphics, x, slotCurrentY[slot], frame + 1, 0);
            }
         }
      }

   }

   public static final void drawDiamond(Graphics graphics, int direction, int x, int y, int size) {
      int last = size - 1;
      if (direction == 0 || direction == 1) {
         int middle = y + last;

         while(size > 0) {
            graphics.fillRect(x, middle - size + 1, 1, (size << 1) - 1);
            --size;
            ++x;
         }
      } else if (direction == 3 || direction == 2) {
         int column = x + last;
         int middle = y + last;

         while(size >= 0) {
            graphics.fillRect(column, middle - size + 1, 1, (size << 1) - 1);
            --size;
            --column;
         }
      } else if (direction == 5 || direction == 4) {
         int middle = x + last;
         int row = y + last;

         while(size > 0) {
            graphics.fillRect(middle - size + 1, row, (size << 1) - 1, 1);
            --size;
            --row;
         }
      } else if (direction == 6 || direction == 7) {
         int middle = x + last;

         while(size > 0) {
            graphics.fillRect(middle - size + 1, y, (size << 1) - 1, 1);
            --size;
            ++y;
         }
      }

   }

   /**
    * Places a pair of arrows outside the box and centred on it: above and below (frames 2 and 4)
    * when vertical, left and right (frames 1 and 3) otherwise. flipped swaps the two frames, and
    * centered treats x or y as the box's centre. bobOffset moves both arrows one pixel toward the
    * box every four paints.
    */
   public static final void drawArrows(Graphics graphics, int x, int y, int width, int height, boolean flipped, boolean centered, boolean vertical) {
      if (vertical) {
         if (centered) {
            y -= height >> 1;
         }

         int arrowX = x + (width - arrowSheet.frameBox[2] >> 1);
         arrowSheet.drawFrame(graphics, arrowX, y - bobOffset - arrowSheet.frameBox[3], flipped ? 4 : 2, 0);
         arrowSheet.drawFrame(graphics, arrowX, y + bobOffset + height, flipped ? 2 : 4, 0);
      } else {
         if (centered) {
            x -= width >> 1;
         }

         int arrowY = y + (height - arrowSheet.frameBox[3] >> 1);
         arrowSheet.drawFrame(graphics, x - bobOffset - arrowSheet.frameBox[2], arrowY, flipped ? 3 : 1, 0);
         arrowSheet.drawFrame(graphics, x + bobOffset + width, arrowY, flipped ? 1 : 3, 0);
      }

   }

   /**
    * The alert stays up until dismissed, and the calling thread sleeps 10 seconds so the message
    * can be read.
    */
   public static final void showError(String message) {
      Alert alert;
      (alert = new Alert(null, message, null, AlertType.ERROR)).setTimeout(-2);
      Display.getDisplay(midlet).setCurrent(alert);

      try {
         Thread.sleep(10000L);
      } catch (InterruptedException e) {
      }

   }

   public static final void vibrateDevice(int duration) {
      if (Resources.isEnabled(2)) {
         Display.getDisplay(midlet).vibrate(duration);
      }

   }

   // vibrates for duration milliseconds (when the option allows) and shakes the scene as long
   public static final void vibrate(int duration, boolean device) {
      if (device) {
         vibrateDevice(duration);
      }

      // The shake lasts one frame per 45 ms. Example: 450 ms gives 10 frames. The device buzz is
      // sent only when device is set.
      vibrateTimer = duration / 45;
   }

   /**
    * Each bar lags the one above it by 5 counter units, and its value is clamped to 0 to 256. Only
    * the first bar sets the colour, blending from wipeFromColor to wipeToColor. Example: on the
    * first step the counter is 336, so bar 0 gets 256 and bar 19 gets 336 - 95 = 241.
    */
   private static void stepWipe() {
      if (wipeTime > 0) {
         wipeTime -= 20;
         if (wipeTime < 0) {
            wipeTime = 0;
         }

         for(int bar = 0; bar < wipeBars.length; ++bar) {
            int amount;
            if ((amount = wipeTime - bar * 5) > 256) {
               amount = 256;
            }

            if (amount < 0) {
               amount = 0;
            }

            if (bar == 0) {
               wipeColor = Animator.lerp(wipeFromColor, wipeToColor, amount);
            }

            if (transitionReverse) {
               amount = 256 - amount;
            }

            // Scales the eased value to a fraction of the view width. Example: a curve value of
            // 128 with viewW 176 gives 88 pixels.
            int length = Animator.wipeCurve(amount) * viewW >> 8;
            // even bars grow from the left, odd bars from the right
            if ((bar & 1) == 0) {
               wipeBars[bar] = -length;
            } else {
               wipeBars[bar] = length;
            }
         }
      }

   }

   /**
    * Stacks the bars from the view's top edge, each barHeight tall, all in the single colour from
    * stepWipe.
    */
   public static final void drawWipe(Graphics graphics) {
      if (wipeTime >= 0 || transitionReverse) {
         int barY = offsetY;
         graphics.setColor(wipeColor);

         for(int bar = 0; bar < wipeBars.length; ++bar) {
            if (wipeBars[bar] < 0) {
               graphics.fillRect(offsetX, barY, -wipeBars[bar], barHeight);
            } else {
               graphics.fillRect(offsetX + viewW - wipeBars[bar], barY, wipeBars[bar], barHeight);
            }

            barY += barHeight;
         }

      }
   }
}
