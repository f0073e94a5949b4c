/*
 * Draws and drives modal menu boxes for a MIDP game: a rounded panel of MenuItem rows with an
 * optional header item, a scroll bar, soft-key bindings and an animated tiled backdrop. Callers
 * build items and call show (or showKeys) to lay them out. They then call exit to open the box and
 * run it as a scene through GameScreen.runScene, and close to animate it shut; exit returns the
 * action code that setPending recorded meanwhile. update handles relayout, the open/close and
 * scroll tweens, item ticks and key input, and paint and paintContent render the box. The static
 * helpers chain these boxes into the title, pause, settings, score, text-entry and question
 * screens, and all instances share one background tile grid and its drift state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Animator
{
	/**
	 * boxState names the saved slot the box geometry comes from: slot 2 holds the open size and
	 * colours, slot 3 the closed zero state, slot 0 the tween target and slot 1 the tween start.
	 * lastVersion records GameScreen.layoutVersion at the last layout, so update and exit can
	 * re-lay out after a change.
	 */
	public int boxState = 2, lastVersion = 0;
	/**
	 * left is the box's left edge but top is its vertical centre, since paintContent draws from
	 * top - height/2. scrollOffset is the current list offset, zero or negative, down to
	 * -maxScroll.
	 */
	public int left, top, width, height, color, fillColor, scrollOffset;
	/**
	 * Indexed like the slots described for boxState; savedScroll[0] is the scroll target and
	 * savedScroll[1] the offset the scroll tween started from.
	 */
	public int[] savedHeights = new int[4], savedColors = new int[4], savedFillColors = new int[4], savedScroll = new int[2];
	/**
	 * Both timers start at 288 and fall by 32 per update. spacing is the gap between consecutive
	 * non-null items. contentWidth and contentHeight are the measured item extents plus a 4-pixel
	 * border. maxScroll is how far the list can scroll, and is 0 when everything fits.
	 */
	private int boxAnimTimer = 0, scrollAnimTimer = 0, spacing = 0, contentWidth = 0, contentHeight = 0, maxScroll = 0;
	public int selected;
	/**
	 * One page of scrolling: the visible list height minus one line of font 0, so a page jump
	 * keeps a line of overlap.
	 */
	private int pageStep = 0;
	public MenuItem[] items = null;
	private MenuItem parent = null;
	/**
	 * Action codes reported by the left and right soft keys; -1 means the key does nothing. While
	 * an item is selected, its own getLeftTarget/getRightTarget override these.
	 */
	private int leftSoftTarget = -1, rightSoftTarget = -1;
	/**
	 * Item and action recorded by setPending; exit resets pendingIndex to -1 before running and
	 * returns it afterwards.
	 */
	public MenuItem pendingItem = null;
	private int pendingIndex = -1;
	/**
	 * Scene painted and updated behind the box instead of the tiled backdrop; its content size is
	 * reported as this menu's.
	 */
	public Animator overlay = null;
	/**
	 * View pan per update while an overlay is present and flag 16384 is set. Each component flips
	 * sign when scrollView leaves that axis unchanged, so the view bounces between its limits.
	 */
	private static int panStepX = 500, panStepY = 200;
	private static SpriteSheet[] menuTiles = null;
	/**
	 * Four-entry colour tables indexed by GameScreen2.worldIndex: panel fill, scroll track, scroll
	 * thumb and the alternative thumb colour. The key arrays list text ids for showKeys and
	 * runChoice; a negative id, such as the -1 in mainMenuKeys, leaves an empty slot.
	 */
	public static final int[] panelColors = {1131888, 3821847, 8395541, 6179876}, trackColors = {6186, 1585408, 4851712, 2693128}, thumbColors = {879526, 5405481, 11868176, 8086338}, accentColors = {1081800, 6460466, 14096403, 9730128}, mainMenuKeys = {29, 20, 4, 40, 59, 22, -1, 3}, yesNoKeys = {18, 19}, noYesKeys = {19, 18};
	private static final int[] pauseMenuKeys = {13, 20, 4, 12}, pauseMenuKeysTutorial = {13, 79, 20, 4, 12}, gameTypeKeys = {37, 38, 39}, choiceKeys = {13, 30};
	/**
	 * Main menu selection remembered across runMainMenu calls.
	 */
	private static int lastMainSelection = 0;
	/**
	 * tileGrid is a row-major gridCols by gridRows array of background tile numbers, each drawn as
	 * frame tile+1. tileIds is handed to GameScreen2.parallaxLayer when a menu opens without an
	 * overlay.
	 */
	private static int[] tileGrid, tileIds = new int[6];
	/**
	 * scrollX, scrollY, tileW, tileH and the velocities are in 1/16-pixel units. velTimer counts
	 * down to the next random choice of target velocity.
	 */
	private static int gridCols, gridRows, scrollX, scrollY, tileW, tileH, velX, velY, targetVelX, targetVelY, velTimer;

	/**
	 * True once loadMenu has filled menuTiles.
	 */
	public static final boolean isMenuLoaded()
	{
		if (menuTiles != null) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the menu bundle: sprite sheets into menuTiles and sound slots 15 and 16, then sizes
	 * the background grid. pass is the progress handle from GameScreen.startProgress, as
	 * runMainMenu and inputText supply it.
	 */
	public static final void loadMenu(final int pass) throws IOException
	{
		final Resources res = Resources.load("/menu", null, false, pass);
		menuTiles = new SpriteSheet[6];
		res.loadSheets(5, 0, menuTiles);
		SoundPlayer.loadSlot(15, res, 20);
		SoundPlayer.loadSlot(16, res, 20);
		initTiles();
	}

	/**
	 * Does nothing until loadMenu has run. Otherwise it takes the tile size from frame 0 of the
	 * first sheet, resets every cell to the current world's tile and stops the drift.
	 */
	public static final void initTiles()
	{
		if (menuTiles == null) {
			return;
		}
		if (menuTiles[0] != null) {
			// Shifted left by 4 so tile sizes compare directly with the 1/16-pixel scroll
			// counters.
			tileW = menuTiles[0].frameBox[2] << 4;
			tileH = menuTiles[0].frameBox[3] << 4;
			// Two extra columns and rows cover the tile drawBackground starts before the view plus
			// the scroll shift. Example: a 240-wide view with 32-pixel tiles gives 2 + 7 = 9
			// columns.
			gridCols = 2 + GameScreen.viewW / menuTiles[0].frameBox[2];
			gridRows = 2 + GameScreen.viewH / menuTiles[0].frameBox[3];
			final int count = gridCols * gridRows;
			// Reuses the array when the cell count has not changed.
			if (MenuScreen.tileGrid == null || MenuScreen.tileGrid.length != count) {
				MenuScreen.tileGrid = new int[count];
			}
			for (int i = 0; i < MenuScreen.tileGrid.length; ++i) {
				MenuScreen.tileGrid[i] = GameScreen2.worldIndex;
			}
			MenuScreen.velX = 0;
			MenuScreen.velY = 0;
			MenuScreen.velTimer = 0;
		}
	}

	/**
	 * Replaces the menu content and lays it out. flags are OR-ed into the Animator flags after
	 * reset. The box starts open (slot 2) when any bit of 132096 (0x20400) is set, otherwise
	 * closed (slot 3). selected is cleared, so callers pick an item afterwards with select.
	 */
	public final void show(final MenuItem[] newItems, final MenuItem newParent, final int leftSoft, final int rightSoft, final int flags, final int itemSpacing)
	{
		reset();
		setFlag(flags, true);
		items = newItems;
		parent = newParent;
		leftSoftTarget = leftSoft;
		rightSoftTarget = rightSoft;
		spacing = itemSpacing;
		selected = -1;
		boxState = (hasFlag(132096) ? 2 : 3);
		layout();
	}

	public final void showSingle(final int id, final int leftSoft, final int rightSoft, final int flags)
	{
		final MenuItem item = new MenuItem();
		// Flag 1024 makes paintContent draw the item from the centre x instead of the left inset.
		item.setText(0, id, 1024);
		show(new MenuItem[] { item }, null, leftSoft, rightSoft, flags, 0);
	}

	public static final MenuItem createItem(final int id)
	{
		final MenuItem item = new MenuItem();
		item.setText(0, id, 1024);
		return item;
	}

	/**
	 * Widest an item may be: the view width less 8 pixels on each side.
	 */
	public static final int getMenuWidth()
	{
		return GameScreen.viewW - 16;
	}

	/**
	 * Header band height: the parent item plus a 4-pixel pad and the 2-pixel separator drawn in
	 * paintContent; 0 without a header.
	 */
	public final int getParentHeight()
	{
		return (parent != null) ? (parent.height + 4 + 2) : 0;
	}

	public final int getParentWidth()
	{
		return (parent != null) ? (parent.width + 4) : 0;
	}

	/**
	 * Recomputes geometry from the current view and items and resets both tweens. The box starts
	 * at the width limit and the free height between reserved screen edges. Unless flag 512 is
	 * set, it shrinks to the content but never below half the view width. Example: viewW 240 gives
	 * menuWidth 224 and innerW 228; items 100 wide make contentWidth 104, which is raised to the
	 * half width 120, so width is 124.
	 */
	public final void layout()
	{
		lastVersion = GameScreen.layoutVersion;
		final int menuWidth = getMenuWidth();
		if (parent != null) {
			parent.setMaxWidth(menuWidth);
		}
		GameScreen.resetReserved();
		final int parentH = getParentHeight();
		final int parentW = getParentWidth();
		// A 2-pixel gap is kept from a screen edge only when nothing is reserved there.
		final int topY = GameScreen.offsetY + GameScreen.reservedTop + ((GameScreen.reservedTop == 0) ? 2 : 0);
		final int bottomY = GameScreen.bottomEdge - GameScreen.reservedBottom - ((GameScreen.reservedBottom == 0) ? 2 : 0);
		final int avail = bottomY - topY;
		int maxH = avail - 4 - parentH;
		int innerW = menuWidth + 4;
		final int halfW = GameScreen.viewW >> 1;
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null) {
				items[i].setMaxWidth(menuWidth);
			}
		}
		contentHeight = totalSize(false) + 4;
		contentWidth = maxSize(false) + 4;
		if (contentWidth < parentW) {
			contentWidth = parentW;
		}
		if (!hasFlag(512)) {
			if (contentWidth < innerW) {
				innerW = contentWidth;
			}
			if (contentHeight < maxH) {
				maxH = contentHeight;
			}
			if (innerW < halfW) {
				innerW = halfW;
			}
		}
		color = 16777215;
		fillColor = MenuScreen.panelColors[GameScreen2.worldIndex];
		height = maxH + 4 + parentH;
		width = innerW + 4;
		// Scrolling exists only when the content is taller than the list area. A scroll bar then
		// widens the box by 4, but flag 262144 turns scrolling off instead.
		if ((maxScroll = contentHeight - maxH) > 0 && !hasFlag(262144)) {
			width += 4;
		}
		else {
			maxScroll = 0;
		}
		left = GameScreen.centerX - (width >> 1);
		// top is the centre of the free band, not the box's upper edge.
		top = topY + (avail >> 1);
		scrollOffset = 0;
		// Slots 0 and 2 get the open state, and slot 3 gets zero height and colour 0, so
		// setBoxState(3) hides the box at once.
		savedHeights[2] = (savedHeights[0] = height);
		savedHeights[3] = 0;
		savedColors[2] = (savedColors[0] = color);
		savedColors[3] = 0;
		savedFillColors[2] = (savedFillColors[0] = fillColor);
		savedFillColors[3] = 0;
		savedScroll[0] = scrollOffset;
		boxAnimTimer = (scrollAnimTimer = 0);
		pageStep = maxH - 4 - IconSet.fontHeights[0];
		// Reapplies the current slot and jumps the scroll to the selection without a tween. Flag
		// 4194304 marks the layout as current for optionChanged.
		setBoxState(boxState);
		scrollTo(selected, false);
		setFlag(4194304, true);
	}

	/**
	 * Switches to a saved slot at once and cancels any box tween.
	 */
	public final void setBoxState(final int slot)
	{
		color = savedColors[slot];
		fillColor = savedFillColors[slot];
		boxAnimTimer = 0;
		boxState = slot;
		height = savedHeights[slot];
	}

	/**
	 * Starts a tween from the present height and colours, copied into slot 1, to the given slot,
	 * copied into slot 0. update blends them over nine updates as the timer falls from 288 to 0 in
	 * steps of 32.
	 */
	public final void animateBoxTo(final int slot)
	{
		savedHeights[1] = height;
		savedColors[1] = color;
		savedFillColors[1] = fillColor;
		savedHeights[0] = savedHeights[slot];
		savedColors[0] = savedColors[slot];
		savedFillColors[0] = savedFillColors[slot];
		boxAnimTimer = 288;
		boxState = slot;
	}

	/**
	 * Clears the soft-key slots, but with flag 524288 set it clears only those this menu binds.
	 * Unless flag 2097152 or 131072 is already set, it starts the tween to slot 3 and marks
	 * closing with 2097152; with play, the box is then run through runScene. update sets flag 1
	 * when that tween ends.
	 */
	public final void close(final boolean play)
	{
		final boolean wasPending = hasFlag(524288);
		if (!wasPending || leftSoftTarget != -1) {
			GameScreen.setSlot(0, -1);
		}
		if (!wasPending || rightSoftTarget != -1) {
			GameScreen.setSlot(1, -1);
		}
		if (!hasFlag(2228224)) {
			animateBoxTo(3);
			setFlag(2097152, true);
			if (play) {
				GameScreen.runScene(this, 45, 1, 0);
			}
		}
		// Pressed keys are cleared after an action was taken, so the same press is not seen again
		// by the next screen.
		if (play && pendingIndex != -1) {
			GameScreen.clearPressedKeys();
		}
	}

	/**
	 * Opens the box and runs it. It re-lays out if the screen layout changed, installs the
	 * parallax layer when the menu paints its own backdrop, clears closing and tweens toward slot
	 * 2. Because pendingIndex is reset first, the result is -1 unless setPending recorded an
	 * action during runScene. id is passed on as runScene's last argument.
	 */
	public final int exit(final boolean play, final int id)
	{
		pendingIndex = -1;
		if (lastVersion != GameScreen.layoutVersion) {
			layout();
			initTiles();
		}
		if (overlay == null && !hasFlag(2048)) {
			GameScreen2.parallaxLayer = MenuScreen.tileIds;
			GameScreen2.parallaxX = 0;
			GameScreen2.parallaxY = 0;
		}
		setFlag(2097152, false);
		animateBoxTo(2);
		if (play) {
			GameScreen.clearPressedKeys();
			GameScreen.runScene(this, 45, 1, id);
		}
		return pendingIndex;
	}

	public final void setPending(final MenuItem item, final int index)
	{
		pendingItem = item;
		pendingIndex = index;
		setFlag(1, true);
	}

	/**
	 * Returns null when nothing is selected.
	 */
	public final MenuItem getSelectedItem()
	{
		MenuItem item = null;
		if (selected >= 0) {
			item = items[selected];
		}
		return item;
	}

	/**
	 * Clears the old item's highlight first. Only an item carrying flag 8192 becomes selected and
	 * is scrolled into view, with a tween when focus is true. A negative index or a null slot
	 * clears the selection.
	 */
	public final void select(final int index, final boolean focus)
	{
		if (selected >= 0) {
			items[selected].setSelected(false);
		}
		if (index >= 0 && items[index] != null) {
			if (items[index].hasFlag(8192)) {
				items[index].setSelected(true);
				selected = index;
				scrollTo(index, focus);
			}
		}
		else {
			selected = -1;
		}
	}

	/**
	 * Offset of item count from the list top: the heights (or widths) of the items before it, with
	 * spacing between non-null ones. Example: heights 20 and 30 with spacing 4 give 54 for count
	 * 2.
	 */
	private int sumSizes(final int count, final boolean useWidth)
	{
		int sum = 0;
		for (int i = 0; i < count; ++i) {
			if (items[i] != null) {
				if (sum != 0) {
					sum += spacing;
				}
				sum += (useWidth ? items[i].width : items[i].height);
			}
		}
		return sum;
	}

	/**
	 * Returns the amount to add to the scroll target so the item is visible. avail is the list
	 * height of the open box (slot 2) minus the header and both 4-pixel insets. With flag 1048576
	 * the item is centred. Otherwise an item above the top, or taller than avail, is aligned to
	 * the top, and one below the bottom is aligned to the bottom. Example: avail 100 and an item
	 * of height 20 whose top sits at 90 give room 80 and delta -10.
	 */
	private int computeScroll(final int index)
	{
		int delta = 0;
		if (items[index] != null) {
			final int parentH = getParentHeight();
			final int avail = savedHeights[2] - parentH - 4 - 4;
			final int itemH = items[index].height;
			final int before = sumSizes(index, false);
			final int itemTop = savedScroll[0] + before;
			if (hasFlag(1048576)) {
				final int center = (avail - itemH >> 1) - ((index == 0) ? 0 : spacing);
				delta = center - itemTop;
			}
			else {
				if (itemTop < 0 || itemH > avail) {
					delta = -itemTop;
				}
				else {
					final int room = avail - itemH;
					if (itemTop > room) {
						delta = room - itemTop;
					}
				}
			}
		}
		return delta;
	}

	/**
	 * Clamps the new target to the range -maxScroll to 0. With focus it tweens from the current
	 * offset; otherwise it jumps. A negative index does nothing.
	 */
	public final void scrollTo(final int index, final boolean focus)
	{
		if (index >= 0) {
			final int scrollDelta = computeScroll(index);
			int target;
			if ((target = savedScroll[0] + scrollDelta) < -maxScroll) {
				target = -maxScroll;
			}
			else if (target > 0) {
				target = 0;
			}
			if (focus) {
				savedScroll[1] = scrollOffset;
				savedScroll[0] = target;
				scrollAnimTimer = 288;
			}
			else {
				scrollOffset = (savedScroll[0] = target);
			}
		}
	}

	/**
	 * Moves the scroll target one pageStep down (more negative) or up, clamped and tweened. Does
	 * nothing when the list fits.
	 */
	public final void scrollPage(final boolean down)
	{
		if (maxScroll > 0) {
			final int cur = savedScroll[0];
			int target;
			if (down) {
				if ((target = cur - pageStep) < -maxScroll) {
					target = -maxScroll;
				}
			}
			else if ((target = cur + pageStep) > 0) {
				target = 0;
			}
			savedScroll[1] = scrollOffset;
			savedScroll[0] = target;
			scrollAnimTimer = 288;
		}
	}

	/**
	 * Steps to the next or previous item with flag 8192. The step is taken when the menu itself
	 * has flag 8192 or the item needs less than a page of scrolling; otherwise one page scrolls
	 * and the selection stays. With no such item left, it first scrolls to the end, then wraps to
	 * the first or last such item when flag 128 is set.
	 */
	public final void moveFocus(final boolean down)
	{
		if (down) {
			int i;
			for (i = selected + 1; i < items.length && (items[i] == null || !items[i].hasFlag(8192)); ++i) {}
			if (i < items.length && items[i] != null) {
				final int scrollDelta = computeScroll(i);
				if (hasFlag(8192) || Math.abs(scrollDelta) < pageStep) {
					select(i, true);
					return;
				}
				scrollPage(down);
			}
			else {
				if (savedScroll[0] > -maxScroll) {
					scrollPage(down);
					return;
				}
				if (hasFlag(128)) {
					for (i = 0; i < items.length && (items[i] == null || !items[i].hasFlag(8192)); ++i) {}
					if (i < items.length && items[i] != null) {
						select(i, true);
						return;
					}
				}
			}
		}
		else {
			int i;
			for (i = selected - 1; i >= 0 && (items[i] == null || !items[i].hasFlag(8192)); --i) {}
			if (i >= 0 && items[i] != null) {
				final int scrollDelta = computeScroll(i);
				if (hasFlag(8192) || Math.abs(scrollDelta) < pageStep) {
					select(i, true);
					return;
				}
				scrollPage(down);
			}
			else {
				if (savedScroll[0] < 0) {
					scrollPage(down);
					return;
				}
				if (hasFlag(128)) {
					for (i = items.length - 1; i >= 0 && (items[i] == null || !items[i].hasFlag(8192)); --i) {}
					if (i >= 0 && items[i] != null) {
						select(i, true);
					}
				}
			}
		}
	}

	/**
	 * Widest non-null item; with summed, the widths are added with spacing instead. layout uses
	 * the widest.
	 */
	private int maxSize(final boolean summed)
	{
		int max = 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null) {
				final int size = items[i].width;
				if (summed) {
					if (max != 0) {
						max += spacing;
					}
					max += size;
				}
				else if (size > max) {
					max = size;
				}
			}
		}
		return max;
	}

	/**
	 * Sum of the non-null item heights with spacing between them; with maxOnly, the tallest
	 * instead. layout uses the sum.
	 */
	private int totalSize(final boolean maxOnly)
	{
		int max = 0;
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null) {
				final int h = items[i].height;
				if (maxOnly) {
					if (h > max) {
						max = h;
					}
				}
				else {
					if (max != 0) {
						max += spacing;
					}
					max += h;
				}
			}
		}
		return max;
	}

	/**
	 * Per-frame step. It re-lays out after a screen layout change, advances the overlay or
	 * backdrop, then the box and scroll tweens. While not closing, it ticks every item and, only
	 * when this is the active scene, maps keys to actions and refreshes the soft-key labels. When
	 * closing and the box tween has finished, it sets flag 1.
	 */
	@Override
	public final void update()
	{
		if (lastVersion != GameScreen.layoutVersion) {
			layout();
			initTiles();
		}
		animate();
		if (boxAnimTimer > 0) {
			if ((boxAnimTimer -= 32) < 0) {
				boxAnimTimer = 0;
			}
			// The first step after 288 lands on 256 and gives the start value full weight; after
			// that, ease shapes the weight. blend 256 keeps the start and 0 gives the target:
			// start 0, target 100 and blend 128 give (0*128 + 100*128)>>8 = 50.
			final int blend = ((boxAnimTimer == 256) ? 256 : Animator.ease(boxAnimTimer));
			if (blend == 0) {
				boxAnimTimer = 0;
			}
			// A menu with flag 1024 draws no frame, so its geometry and colours are not tweened.
			if (!hasFlag(1024)) {
				if (height != savedHeights[0]) {
					height = (savedHeights[1] * blend + savedHeights[0] * (256 - blend) >> 8);
				}
				if (color != savedColors[0]) {
					color = Animator.lerp(savedColors[1], savedColors[0], blend);
				}
				if (fillColor != savedFillColors[0]) {
					fillColor = Animator.lerp(savedFillColors[1], savedFillColors[0], blend);
				}
			}
		}
		if (scrollAnimTimer > 0) {
			if ((scrollAnimTimer -= 32) < 0) {
				scrollAnimTimer = 0;
			}
			if (scrollOffset != savedScroll[0]) {
				final int blend = ((scrollAnimTimer == 256) ? 256 : Animator.ease(scrollAnimTimer));
				scrollOffset = (savedScroll[1] * blend + savedScroll[0] * (256 - blend) >> 8);
			}
		}
		if (!hasFlag(2097152)) {
			for (int i = 0; i < items.length; ++i) {
				if (items[i] != null) {
					items[i].tick(this);
				}
			}
			if (this == GameScreen.activeScene) {
				int pressed;
				if ((pressed = GameScreen.getPressedKeys()) != 0) {
					// The masks are tested in order and only the first match acts: left soft,
					// right soft, down, up, then the actions -12 and -13, which flags 8388608 and
					// 16777216 gate.
					if ((pressed & 0x2000300) != 0x0) {
						if (leftSoftTarget != -1) {
							setPending((selected < 0) ? null : items[selected], leftSoftTarget);
						}
					}
					else if ((pressed & 0x400) != 0x0) {
						if (rightSoftTarget != -1) {
							setPending((selected < 0) ? null : items[selected], rightSoftTarget);
						}
					}
					else if ((pressed & 0x10000040) != 0x0) {
						moveFocus(true);
					}
					else if ((pressed & 0x400002) != 0x0) {
						moveFocus(false);
					}
					else if ((pressed & 0x4000020) != 0x0 && hasFlag(8388608)) {
						setPending((selected < 0) ? null : items[selected], -12);
					}
					else if ((pressed & 0x1000004) != 0x0 && hasFlag(16777216)) {
						setPending((selected < 0) ? null : items[selected], -13);
					}
				}
				// Soft-key labels are refreshed every frame so they follow the selected item's own
				// targets. With flag 524288, a slot whose target is -1 is left unchanged. If
				// either key shows -23, key bit 0x40000 also reports -23.
				boolean backShown = false;
				final boolean wasPending = hasFlag(524288);
				final int leftTarget;
				if (selected >= 0 && items[selected].getLeftTarget() != -1) {
					leftTarget = items[selected].getLeftTarget();
				}
				else {
					leftTarget = leftSoftTarget;
				}
				if (!wasPending || leftTarget != -1) {
					GameScreen.setSlot(0, leftTarget);
				}
				backShown |= (leftTarget == -23);
				final int rightTarget;
				if (selected >= 0 && items[selected].getRightTarget() != -1) {
					rightTarget = items[selected].getRightTarget();
				}
				else {
					rightTarget = rightSoftTarget;
				}
				if (!wasPending || rightTarget != -1) {
					GameScreen.setSlot(1, rightTarget);
				}
				backShown |= (rightTarget == -23);
				if (backShown && (pressed & 0x40000) != 0x0) {
					setPending((selected < 0) ? null : items[selected], -23);
				}
			}
		}
		else if (boxAnimTimer == 0) {
			setFlag(1, true);
		}
	}

	/**
	 * Background layer: the overlay scene (both its layers) if there is one, else the drifting
	 * tile backdrop, or a flat fill when flag 2048 is set.
	 */
	@Override
	public final void paint(final Graphics graphics)
	{
		if (overlay != null) {
			overlay.paint(graphics);
			overlay.paintContent(graphics);
		}
		else if (!hasFlag(2048)) {
			drawBackground(graphics);
		}
		else {
			GameScreen.fillClip(graphics, getBackgroundColor());
		}
	}

	/**
	 * Draws the frame at the current tweened height, then clips to its interior. listY uses the
	 * open height from slot 2, so items keep their place while the frame grows or shrinks, and
	 * only the clip changes. Items with flag 1024 are drawn from the centre x, others from the
	 * left inset.
	 */
	@Override
	public final void paintContent(final Graphics graphics)
	{
		final int fg = color;
		final int accent = getAccent();
		int cx = left;
		int cy = top - (height >> 1);
		int cw = width;
		int ch = height;
		final boolean frameOn = !hasFlag(1024);
		if (frameOn) {
			GameScreen.fillRoundedBox(graphics, cx, cy, cw, ch, 2, fillColor, fg);
		}
		cx += 2;
		cy += 2;
		cw -= 4;
		ch -= 4;
		final int textX = cx + (cw >> 1);
		final int leftX = cx + 2;
		int listY = top - (savedHeights[2] >> 1) + 2;
		GameScreen.pushClipRect(graphics, cx, cy, cw, ch);
		if (parent != null) {
			final int parentH = getParentHeight();
			graphics.setColor(fg);
			graphics.fillRect(cx, listY + parentH - 2, cw, 2);
			parent.drawItem(graphics, parent.hasFlag(1024) ? textX : leftX, listY + 2, fg, accent);
			listY += parentH;
			ch -= parentH;
			cy += parentH;
		}
		if (maxScroll > 0) {
			cw -= 4;
			// Thumb length is the visible share of the content, at least 1. Example: ch 100 and
			// contentHeight 200 give 48; with maxScroll 100 and scrollOffset -50, barY = 50*50/100
			// = 25.
			int barH = ch * ch / contentHeight - 2;
			if (barH <= 0) {
				barH = 1;
			}
			final int barY = -(scrollOffset * (ch - barH - 2)) / maxScroll;
			graphics.setColor(MenuScreen.trackColors[GameScreen2.worldIndex]);
			final int barX = cx + cw;
			graphics.fillRect(barX, cy, 4, ch);
			graphics.setColor((GameScreen.thumbUsesAccent == 0) ? MenuScreen.thumbColors[GameScreen2.worldIndex] : MenuScreen.accentColors[GameScreen2.worldIndex]);
			graphics.fillRect(barX + 1, cy + barY + 1, 2, barH);
		}
		GameScreen.clipTo(graphics, cx, cy, cw, ch);
		int itemY = scrollOffset + listY + 2;
		graphics.setColor(fg);
		// Items wholly above the clip are skipped but still advance itemY; drawing stops at the
		// first item that starts at or below the clip bottom.
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null) {
				final int itemH = items[i].height;
				if (itemY + itemH > GameScreen.clipY) {
					if (itemY >= GameScreen.clipBottom) {
						break;
					}
					final int itemX = items[i].hasFlag(1024) ? textX : leftX;
					items[i].drawItem(graphics, itemX, itemY, fg, accent);
				}
				itemY += itemH + spacing;
			}
		}
		GameScreen.popClip(graphics, true);
	}

	@Override
	public final int getContentWidth()
	{
		// Content size comes from the overlay only; it is 0 without one.
		return (overlay != null) ? overlay.getContentWidth() : 0;
	}

	@Override
	public final int getContentHeight()
	{
		return (overlay != null) ? overlay.getContentHeight() : 0;
	}

	@Override
	public final int getColor()
	{
		return color;
	}

	/**
	 * Forwards an option change to every item and to the overlay. It re-lays out if this menu or
	 * any item lacks flag 4194304 (set by layout), or for options 3 and 5; option 5 also resizes
	 * the backdrop. Option 2 vibrates, options 0 and 1 play the menu sound, and progress goes to
	 * GameScreen.addProgress.
	 */
	@Override
	public final void optionChanged(final int option, final int value, final int progress)
	{
		boolean needsLayout = !hasFlag(4194304);
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null) {
				items[i].optionChanged(option, value, 0);
				needsLayout |= !items[i].hasFlag(4194304);
			}
		}
		if (option == 5) {
			needsLayout = true;
			initTiles();
		}
		else if (option == 3) {
			needsLayout = true;
		}
		else if (option == 2) {
			GameScreen.vibrateDevice(500);
		}
		if (option == 0 || option == 1) {
			playMenuSound();
		}
		if (overlay != null) {
			overlay.optionChanged(option, value, 0);
		}
		if (needsLayout) {
			layout();
		}
		GameScreen.addProgress(progress);
	}

	/**
	 * Plays slot 16 when Resources.isEnabled(0) holds and either slot 15 is not loaded or this
	 * menu has flag 64.
	 */
	public final void playMenuSound()
	{
		if (Resources.isEnabled(0) && (!SoundPlayer.isLoaded(15) || hasFlag(64))) {
			SoundPlayer.playSlot(16, true, 0);
		}
	}

	/**
	 * Builds one item per text id and shows them with flags 0x2000 (direct stepping in moveFocus),
	 * 0x80 (wrap) and 0x100000 (centre the selection), then selects slot 0. Each item gets
	 * setKeys(-24, -1), and runMainMenu reads -24 as an item chosen. Negative ids, and id 46 while
	 * GameScreen.zeroValue is 0, become null slots, which layout and navigation skip.
	 */
	public final void showKeys(final int[] keys, final MenuItem parentItem, final int rightSoft, final int flags)
	{
		final MenuItem[] list = new MenuItem[keys.length];
		for (int i = 0; i < keys.length; ++i) {
			if (keys[i] >= 0 && (keys[i] != 46 || GameScreen.zeroValue != 0)) {
				list[i] = new MenuItem();
				list[i].setText(keys[i], keys[i], 9216);
				list[i].setKeys(-24, -1);
			}
			else {
				list[i] = null;
			}
		}
		show(list, parentItem, -1, rightSoft, flags | 0x2000 | 0x80 | 0x100000, 0);
		select(0, false);
	}

	/**
	 * Runs the title menu until a choice leaves it, and returns the last item id. The menu is
	 * built on the first pass and rebuilt after the settings screen (id 4); the selection is
	 * restored from lastMainSelection. Id 29 leads to the continue and game-type menus. Id 3, or a
	 * -22 from the soft key, asks a question, and any answer other than 18 keeps the menu running
	 * with the music restarted.
	 */
	public static final int runMainMenu() throws IOException
	{
		int result;
		if (!isMenuLoaded()) {
			loadMenu(GameScreen.startProgress());
			GameScreen.stopProgress(true);
		}
		initTiles();
		GameScreen.viewTarget = null;
		final MenuScreen menu = new MenuScreen();
		playMenuMusic();
		int first = 1;
		int id;
		do {
			// id is reset on each pass, so a -22 from the soft key with no item chosen returns 3.
			id = 3;
			if (first != 0) {
				menu.showKeys(MenuScreen.mainMenuKeys, createItem(12), -22, 256);
				first = 0;
			}
			menu.select(MenuScreen.lastMainSelection, false);
			result = menu.exit(true, 0);
			menu.close(true);
			MenuScreen.lastMainSelection = menu.selected;
			if (result == -24) {
				if ((id = menu.getSelectedItem().id) == 29) {
					int dest = 30;
					GameScreen2.loadState();
					// With a saved stage, choice 30 needs a second answer; answer 19 shows the
					// continue menu again.
					if (GameScreen2.stage > 0) {
						MenuScreen continueMenu;
						(continueMenu = new MenuScreen()).showKeys(MenuScreen.choiceKeys, null, -23, 256);
						do {
							dest = continueMenu.exit(true, 0);
							continueMenu.close(true);
							if (dest == -24 && (dest = continueMenu.getSelectedItem().id) == 30 && runChoice(65568, MenuScreen.noYesKeys, continueMenu, 256) == 19) {
								dest = 19;
							}
						} while (dest == 19);
					}
					if (dest == 30) {
						MenuScreen typeMenu;
						(typeMenu = new MenuScreen()).showKeys(MenuScreen.gameTypeKeys, createItem(30), -23, 256);
						// Preselects the last game type played.
						typeMenu.select(GameScreen2.gameType, false);
						dest = typeMenu.exit(true, 0);
						typeMenu.close(true);
						if (dest == -24) {
							GameScreen2.startGame(typeMenu.selected, true);
						}
					}
					// Any outcome except backing out with -23 sets result -1, which ends the loop.
					if (dest != -23) {
						result = -1;
					}
				}
				else if (id == 3) {
					result = -22;
				}
				else {
					dispatch(id, null, 256);
					if (id == 4) {
						first = 1;
					}
				}
			}
			if (result == -22) {
				stopMenuMusic();
				if (runChoice(16, MenuScreen.noYesKeys, null, 256) != 18) {
					result = -24;
					playMenuMusic();
				}
			}
		} while (result == -24);
		stopMenuMusic();
		return id;
	}

	/**
	 * Opens the sub-screen for a title or pause menu id; other ids do nothing.
	 */
	public static final void dispatch(final int id, final Animator overlay, final int flags)
	{
		if (id == 4) {
			openSelector(overlay, flags);
		}
		else if (id == 20) {
			openHelp(overlay, flags);
		}
		else if (id == 59) {
			openList(overlay, flags, false, GameScreen2.unlockedMask);
		}
		else if (id == 40) {
			openHighScores(overlay, flags);
		}
		else if (id == 22) {
			openAbout(overlay, flags);
		}
	}

	/**
	 * Lists entries as label and graphic pairs. With useSlots, only entries whose mask bit is set
	 * are listed, from index 0. Otherwise three header slots are reserved, set entries are listed
	 * first (graphic variant 2), then unset entries whose table column 6 is 0 (variant 1). The
	 * header counter uses the column-2 weights of those unset (sizeA) and set (sizeB) entries. Two
	 * slots are allocated per counted entry, and unused slots stay null.
	 */
	public static final void openList(final Animator overlay, final int flags, final boolean useSlots, final int mask)
	{
		int bits = 0;
		// Counts set bits; the unsigned shift lets a negative mask reach zero.
		for (int m = mask; m != 0; m >>>= 1) {
			if ((m & 0x1) != 0x0) {
				++bits;
			}
		}
		final int count = useSlots ? bits : (GameScreen2.achievementCount + 3);
		int idx = useSlots ? 0 : 3;
		final MenuItem[] list = new MenuItem[count << 1];
		int bitsLeft = mask;
		int level = 0;
		while (bitsLeft != 0) {
			if ((bitsLeft & 0x1) != 0x0) {
				final Object label = GameScreen2.buildIcon(level);
				list[idx] = new MenuItem((idx == 0) ? 0 : 2, 0, 0, 0).setContent(0, label, -1, 1024);
				++idx;
				list[idx] = new MenuItem().setElement(0, GameScreen2.createLoader(level, GameScreen.achievementSheet, 2), 1024);
				++idx;
			}
			bitsLeft >>>= 1;
			++level;
		}
		int titleId;
		int upAction;
		int downAction;
		if (!useSlots) {
			int sizeA = 0;
			int sizeB = 0;
			// rem shifts once per table entry, so bit s of mask belongs to entry s, as level does
			// in the loop above.
			for (int rem = mask, s = 0; s < GameScreen2.achievementEntryCount; ++s) {
				if (GameScreen2.achievementTable[s * 7 + 6] == 0) {
					final int w = GameScreen2.achievementTable[s * 7 + 2];
					if ((rem & 0x1) == 0x0) {
						final Object label2 = GameScreen2.buildIcon(s);
						list[idx] = new MenuItem((idx == 0) ? 0 : 4, 0, 0, 0).setContent(0, label2, -1, 1024);
						++idx;
						list[idx] = new MenuItem().setElement(0, GameScreen2.createLoader(s, GameScreen.achievementSheet, 1), 1024);
						++idx;
						sizeA += w;
					}
					else {
						sizeB += w;
					}
				}
				rem >>>= 1;
			}
			final MenuItem[] pair = new MenuItem[2];
			final AnimatedSprite anim;
			(anim = new AnimatedSprite(GameScreen.achievementSheet)).frameIndex = 2;
			pair[0] = new MenuItem().setElement(0, anim, 128);
			final int colon = IconSet.charIndex(':', 0);
			// Counter label built from a 7-cell allocation with a ':' glyph, sizeB, a '/' glyph
			// and the total sizeA + sizeB.
			final Object label3 = IconSet.numberLabel(sizeA + sizeB, 1, IconSet.combine(IconSet.charIndex('/', 0), IconSet.numberLabel(sizeB, 1, IconSet.combine(colon, IconSet.allocLabel(null, 7), 0), IconSet.writeEnd + 1), IconSet.writeEnd), IconSet.writeEnd);
			pair[1] = new MenuItem(0, 0, 0, 2).setContent(0, label3, -1, 128);
			list[0] = new MenuItem().setText(0, 65596, 0);
			list[1] = new MenuItem(2, 2, 0, 0).setElement(0, pair, 66560);
			list[2] = new MenuItem().setText(0, 59, 0);
			titleId = 59;
			upAction = -1;
			downAction = -23;
		}
		else {
			// With useSlots, only the left key reports an action (-24); otherwise only the right
			// key does (-23).
			titleId = 61;
			upAction = -24;
			downAction = -1;
		}
		MenuScreen menu;
		(menu = new MenuScreen()).overlay = overlay;
		menu.show(list, createItem(titleId), upAction, downAction, flags, 0);
		menu.exit(true, 0);
		menu.close(true);
	}

	/**
	 * Asks for a game type, then shows that type's scores, repeating until the type menu returns
	 * -23. The score menu and its item array are created once. Scores are reloaded and the rows
	 * refilled only when a different type is picked.
	 */
	public static final void openHighScores(final Animator overlay, final int flags)
	{
		final MenuScreen menu;
		(menu = new MenuScreen()).overlay = overlay;
		menu.showKeys(MenuScreen.gameTypeKeys, createItem(41), -23, flags);
		int lastSel = -1;
		int action = 0;
		MenuScreen sub = null;
		MenuItem[] subList = null;
		do {
			action = menu.exit(true, 0);
			menu.close(true);
			if (action != -23) {
				final int sel = menu.selected;
				if (sub == null) {
					(sub = new MenuScreen()).overlay = overlay;
					subList = new MenuItem[GameScreen2.scores.length << 1];
					int k = 0;
					while (k < subList.length) {
						// k is already incremented when the margin is chosen
						subList[k++] = new MenuItem((k == 1) ? 0 : 4, 0, 0, 0);
						subList[k++] = new MenuItem();
					}
				}
				if (sel != lastSel) {
					GameScreen2.loadScores(sel, 0);
					int k = 0;
					for (int i = 0; i < GameScreen2.scores.length; ++i) {
						subList[k].setContent(0, GameScreen2.scoreImages[i], -1, 1024);
						++k;
						final Object label = IconSet.numberLabel(GameScreen2.scores[i], 1, null, 0);
						subList[k].setContent(0, label, -1, 1024);
						++k;
					}
					lastSel = sel;
				}
				sub.show(subList, createItem(40), -1, -23, flags, 0);
				sub.exit(true, 0);
				sub.close(true);
			}
		} while (action != -23);
	}

	/**
	 * Text entry with an on-screen keyboard. Row 0 holds one key per glyph of text 43 plus a
	 * delete key (id 44); row 1 shows the text; row 2 (id 45) finishes. A -24 on row 2 ends entry,
	 * and on row 0 it deletes or appends the focused key's code. The text is capped at 16 and key
	 * code 0 is refused as the first character.
	 */
	public static final Object inputText(final Animator overlay, final int flags, final Object text) throws IOException
	{
		Object entered = text;
		if (!isMenuLoaded()) {
			loadMenu(GameScreen.startProgress());
			GameScreen.stopProgress(true);
		}
		final int keyCount;
		// One extra slot for the delete key.
		final MenuItem[] keys = new MenuItem[(keyCount = IconSet.idLength(43)) + 1];
		final int keyX = -GameScreen.arrowSheet.frameBox[2] >> 1;
		int k;
		for (k = 0; k < keyCount; ++k) {
			keys[k] = new MenuItem(0, 0, keyX, keyX);
			keys[k].setKeyGlyph(0, IconSet.glyphAt(43, k), 8192);
		}
		keys[k] = new MenuItem();
		keys[k].setText(44, 44, 8192);
		keys[k].flags = 524288;
		final MenuItem[] rows = new MenuItem[3];
		rows[0] = new MenuItem();
		rows[0].setElement(0, keys, 1647616);
		final int len = IconSet.labelLength(entered);
		rows[1] = new MenuItem();
		rows[1].setContent(0, entered, len, 8389632);
		rows[2] = new MenuItem();
		rows[2].setText(45, 45, 9216);
		MenuScreen menu;
		(menu = new MenuScreen()).show(rows, createItem(42), -24, -1, flags | 0x2000 | 0x80, 2);
		menu.overlay = overlay;
		int length = len;
		menu.select(0, false);
		int code;
		do {
			int pendingKey = -1;
			// A -2 result takes its code from the pending item's id, so such an item with id 44 or
			// 45 deletes or finishes directly.
			if ((code = menu.exit(true, 0)) == -24) {
				if (menu.getSelectedItem().id == 45) {
					code = 45;
				}
				else {
					final MenuItem cur;
					if ((cur = keys[rows[0].focusIndex]).id == 44) {
						code = 44;
					}
					else {
						pendingKey = cur.keyCode;
					}
				}
			}
			else if (code == -2) {
				code = menu.pendingItem.id;
			}
			boolean changed = false;
			if (code == 44) {
				if (length > 0) {
					--length;
					IconSet.trimLabel(entered, length, 1);
					changed = true;
				}
			}
			else if (pendingKey >= 0 && length < 16 && (pendingKey != 0 || length != 0)) {
				entered = IconSet.combine(pendingKey, entered, length);
				++length;
				changed = true;
			}
			// Row 1 is re-measured after each change so its width follows the text.
			if (changed) {
				rows[1].setContent(0, entered, length, 8389632);
				rows[1].setMaxWidth(getMenuWidth());
			}
		} while (code != 45);
		menu.close(true);
		return entered;
	}

	/**
	 * Settings list with one row per resource entry whose enabledFlags has the chosen bit (2 when
	 * flags has 0x40, as the pause menu passes, else 1). Null entries or those starting with -101
	 * become action rows; the rest become option rows. Action 4 resets settings after a question,
	 * and action 3 picks a text slot and reloads texts. The loop ends when exit returns anything
	 * other than -1 or -24.
	 */
	public static final void openSelector(final Animator overlay, final int flags)
	{
		int count = 0;
		final int mask = ((flags & 0x40) != 0x0) ? 2 : 1;
		for (int i = 0; i < Resources.enabledFlags.length; ++i) {
			if ((Resources.enabledFlags[i] & mask) != 0x0) {
				++count;
			}
		}
		int j = 0;
		final MenuItem[] list = new MenuItem[count];
		for (int i = 0; i < Resources.entries.length; ++i) {
			if ((Resources.enabledFlags[i] & mask) != 0x0) {
				list[j] = new MenuItem();
				if (Resources.entries[i] == null || Resources.entries[i][0] == -101) {
					list[j].setText(i, Resources.labelIds[i], 9216);
					list[j].setKeys(-24, -1);
				}
				else {
					list[j].setOption(i, 9216);
				}
				++j;
			}
		}
		MenuScreen menu;
		(menu = new MenuScreen()).show(list, createItem(4), -1, -23, flags | 0x2000 | 0x80 | 0x100000, 4);
		menu.overlay = overlay;
		int result = -1;
		int sel = 0;
		while (result == -1) {
			menu.select(sel, false);
			result = menu.exit(true, 0);
			sel = menu.selected;
			if (result == -24) {
				menu.close(true);
				final MenuItem picked;
				if ((picked = menu.pendingItem).id == 4) {
					if (runChoice(65550, MenuScreen.noYesKeys, menu, flags) == 18) {
						// The wipe brackets the reload, and layout reruns because the texts and
						// their sizes may change.
						GameScreen.startWipe(false, MenuScreen.panelColors[GameScreen2.worldIndex], 0);
						Resources.resetSettings(GameScreen.startProgress());
						menu.layout();
						GameScreen.stopProgress(true);
						GameScreen.prepareWipe(0, MenuScreen.panelColors[GameScreen2.worldIndex]);
					}
				}
				else {
					int slot;
					// selectSlotMenu returns -1 when the slot is unchanged, so nothing is reloaded
					// then.
					if (picked.id == 3 && (slot = selectSlotMenu(null, 256)) >= 0) {
						GameScreen.startWipe(false, MenuScreen.panelColors[GameScreen2.worldIndex], 0);
						try {
							IconSet.loadTexts(slot, GameScreen.startProgress());
						}
						catch (IOException e) {
							e.printStackTrace();
							// Load failures are rethrown unchecked, keeping only the message.
							throw new RuntimeException(e.getMessage());
						}
						Resources.store(3, slot, 0, true, true);
						menu.layout();
						GameScreen.stopProgress(true);
						GameScreen.prepareWipe(0, MenuScreen.panelColors[GameScreen2.worldIndex]);
					}
				}
				result = -1;
			}
		}
		menu.close(true);
	}

	/**
	 * Shows the MIDlet-Name property, or text 65559 without it, and MIDlet-Version prefixed by
	 * text 24; the version row is left null if the property is missing. Text 65561 follows, and
	 * slot 3 stays null.
	 */
	public static final void openAbout(final Animator overlay, final int flags)
	{
		final MenuItem[] list = new MenuItem[4];
		list[0] = new MenuItem();
		final String appName;
		if ((appName = GameScreen.midlet.getAppProperty("MIDlet-Name")) == null) {
			list[0].setText(0, 65559, 131072);
		}
		else {
			list[0].setContent(0, IconSet.textLabel(appName, null, 0, 0), -1, 131072);
		}
		String appVersion;
		if ((appVersion = GameScreen.midlet.getAppProperty("MIDlet-Version")) != null) {
			final Object label = IconSet.textLabel(appVersion, IconSet.idLabel(24, IconSet.allocLabel(null, IconSet.idLength(24) + appVersion.length() + 1), 0), IconSet.writeEnd + 1, 0);
			(list[1] = new MenuItem()).setContent(0, label, -1, 131072);
		}
		else {
			list[1] = null;
		}
		(list[2] = new MenuItem()).setText(0, 65561, 131072);
		MenuScreen menu;
		(menu = new MenuScreen()).overlay = overlay;
		menu.show(list, createItem(22), -1, -23, flags, 2);
		menu.exit(true, 0);
		menu.close(true);
	}

	/**
	 * Pause menu over the running scene (Animator.current). 13 resumes; 79, present only in the
	 * tutorial list, also turns the tutorial off. 12 asks to quit and, on 18, marks any active
	 * MenuScreen as closing with action -1 before GameScreen2.showMenu. 4 opens settings and
	 * rebuilds this menu; other ids open their sub-screen and return here while the result stays
	 * -24.
	 */
	public static final void runPauseMenu()
	{
		MenuScreen menu;
		(menu = new MenuScreen()).overlay = Animator.current;
		int action = 0;
		int sel = 0;
		int first = 1;
		do {
			if (first != 0) {
				menu.showKeys(GameScreen2.tutorialActive ? MenuScreen.pauseMenuKeysTutorial : MenuScreen.pauseMenuKeys, null, -23, 64);
				first = 0;
			}
			menu.select(sel, false);
			action = menu.exit(true, 0);
			menu.close(true);
			sel = menu.selected;
			if (action == -24) {
				int id;
				if ((id = menu.getSelectedItem().id) == 13) {
					action = -23;
				}
				else if (id == 79) {
					GameScreen2.tutorialActive = false;
					action = -23;
				}
				else if (id == 12) {
					if (runChoice(65551, MenuScreen.noYesKeys, Animator.current, 64) == 18) {
						action = -1;
						if (GameScreen.activeScene instanceof MenuScreen) {
							final MenuScreen active;
							(active = (MenuScreen)GameScreen.activeScene).setFlag(2097152, true);
							active.setPending(null, -1);
						}
						GameScreen2.showMenu();
					}
				}
				else if (id == 4) {
					openSelector(Animator.current, 64);
					first = 1;
				}
				else {
					dispatch(id, Animator.current, 64);
				}
			}
			if (action == -23) {
				menu.close(true);
			}
		} while (action == -24);
	}

	/**
	 * Shows two number lines over the current scene with no soft keys: text 33 with rank + 1, and
	 * text 34 with score + 1 - stagesPerWorld * rank. Example: stagesPerWorld 5, rank 1 and score
	 * 7 give 2 and 3.
	 */
	public static final void showScore(final int score, final int rank)
	{
		final MenuItem[] list = new MenuItem[2];
		final Object label1 = IconSet.numberLabel(rank + 1, 0, IconSet.idLabel(33, IconSet.allocLabel(null, IconSet.idLength(33) + 2), 0), IconSet.writeEnd + 1);
		(list[0] = new MenuItem()).setContent(0, label1, -1, 1024);
		final Object head = IconSet.idLabel(34, IconSet.allocLabel(null, IconSet.idLength(34) + 3), 0);
		final Object label2 = IconSet.numberLabel(score + 1 - GameScreen2.stagesPerWorld * rank, 0, head, IconSet.writeEnd + 1);
		(list[1] = new MenuItem()).setContent(0, label2, -1, 1024);
		MenuScreen menu;
		(menu = new MenuScreen()).overlay = Animator.current;
		menu.show(list, null, -1, -1, 0, 0);
		menu.exit(true, 2000);
		menu.close(true);
	}

	public static final void openHelp(final Animator overlay, final int flags)
	{
		final MenuItem[] list = new MenuItem[1];
		(list[0] = new MenuItem()).setText(0, 65557, 131072);
		MenuScreen menu;
		(menu = new MenuScreen()).overlay = overlay;
		menu.show(list, createItem(20), -1, -23, flags, 2);
		menu.exit(true, 0);
		menu.close(true);
	}

	/**
	 * Asks a question: a title row with text title, then one row per key id, with the first answer
	 * preselected. Only the left key acts (-24). Returns the id of the row selected when exit
	 * returns; the title row has no flag 8192, so it cannot be the selected row.
	 */
	public static final int runChoice(final int title, final int[] keys, final Animator overlay, final int flags)
	{
		final MenuItem[] list = new MenuItem[keys.length + 1];
		(list[0] = new MenuItem(0, 4, 0, 0)).setText(0, title, 1024);
		for (int i = 0; i < keys.length; ++i) {
			(list[i + 1] = new MenuItem()).setText(keys[i], keys[i], 9216);
		}
		MenuScreen menu;
		(menu = new MenuScreen()).overlay = overlay;
		menu.show(list, null, -24, -1, flags | 0x2000 | 0x80, 0);
		menu.select(1, false);
		menu.exit(true, 0);
		menu.close(true);
		return menu.getSelectedItem().id;
	}

	/**
	 * Shows one message and returns true only when exit returns -24. The left key is bound to -24
	 * unless yesState is non-zero and flags lacks 0x10. yesState is also passed to runScene as its
	 * last argument.
	 */
	public static final boolean runConfirm(final int title, final int yesState, final int flags, final Animator overlay)
	{
		MenuScreen menu;
		(menu = new MenuScreen()).overlay = overlay;
		menu.showSingle(title, (yesState != 0 && (flags & 0x10) == 0x0) ? -1 : -24, -1, flags);
		final int result = menu.exit(true, yesState);
		menu.close(true);
		return result == -24;
	}

	/**
	 * Lets the player pick a text slot, starting from stored option 3 (or 0 if that is negative).
	 * The back key (-23) is offered only when the stored option equals the active slot. Returns
	 * the chosen slot, or -1 when it equals the active one.
	 */
	public static final int selectSlotMenu(final Animator overlay, final int flags)
	{
		final int current = IconSet.activeIndex();
		int sel;
		if ((sel = Resources.getOption(3)) < 0) {
			sel = 0;
		}
		final MenuItem[] list = new MenuItem[IconSet.slotCount];
		for (int i = 0; i < IconSet.slotCount; ++i) {
			(list[i] = new MenuItem()).setContent(i, IconSet.slotNames[i], -1, 9216);
		}
		MenuScreen menu;
		(menu = new MenuScreen()).show(list, null, -24, (sel != current) ? -1 : -23, flags | 0x2000 | 0x80 | 0x100000, 2);
		menu.overlay = overlay;
		menu.select(sel, false);
		if (menu.exit(true, 0) == -24) {
			sel = menu.selected;
		}
		menu.close(true);
		return (sel != current) ? sel : -1;
	}

	/**
	 * When allDone, shows a message and returns false. Otherwise it asks with yesNoKeys, with 18
	 * preselected, and returns true on 18. Sound slot 14 is released in both cases.
	 */
	public static final boolean askPlayAgain(final boolean allDone)
	{
		boolean ok;
		if (allDone) {
			runConfirm(65572, 0, 6176, null);
			ok = false;
		}
		else {
			ok = (runChoice(65571, MenuScreen.yesNoKeys, null, 6176) == 18);
		}
		SoundPlayer.release(14, false);
		return ok;
	}

	/**
	 * Advances what lies behind the box: the overlay, optionally panning the view, or else the
	 * tile drift. Velocities move one step per update toward their targets. When the offset passes
	 * a whole tile, the grid shifts one cell and the freed edge is refilled: with a 4-in-32 chance
	 * a tile 0 to 3, otherwise the current world's tile.
	 */
	private void animate()
	{
		if (overlay != null) {
			overlay.update();
			if (hasFlag(16384)) {
				final int sx = GameScreen.viewX;
				final int sy = GameScreen.viewY;
				GameScreen.scrollView(MenuScreen.panStepX, MenuScreen.panStepY, true);
				if (sx == GameScreen.viewX) {
					MenuScreen.panStepX *= -1;
				}
				if (sy == GameScreen.viewY) {
					MenuScreen.panStepY *= -1;
				}
			}
		}
		else if (!hasFlag(2048)) {
			// velTimer runs from 100 down and resets when it goes negative, giving 101 updates per
			// target.
			if (--MenuScreen.velTimer < 0) {
				MenuScreen.velTimer = 100;
				// (r & 0x1FF) - 256 spans -256 to 255, and * 48 >> 8 maps that to -48 to 47, in
				// 1/16 pixels per update.
				MenuScreen.targetVelX = ((random.nextInt() & 0x1FF) - 256) * 48 >> 8;
				MenuScreen.targetVelY = ((random.nextInt() & 0x1FF) - 256) * 48 >> 8;
			}
			if (MenuScreen.velX > MenuScreen.targetVelX) {
				--MenuScreen.velX;
			}
			if (MenuScreen.velX < MenuScreen.targetVelX) {
				++MenuScreen.velX;
			}
			if (MenuScreen.velY > MenuScreen.targetVelY) {
				--MenuScreen.velY;
			}
			if (MenuScreen.velY < MenuScreen.targetVelY) {
				++MenuScreen.velY;
			}
			MenuScreen.scrollX += MenuScreen.velX;
			MenuScreen.scrollY += MenuScreen.velY;
			// Moving right: each row shifts one cell right, dropping its last column, and column 0
			// gets a new tile.
			if (MenuScreen.scrollX >= MenuScreen.tileW) {
				MenuScreen.scrollX -= MenuScreen.tileW;
				int row = 0;
				for (int r = 0; r < MenuScreen.gridRows; ++r) {
					for (int c = MenuScreen.gridCols - 2; c >= 0; --c) {
						MenuScreen.tileGrid[row + c + 1] = MenuScreen.tileGrid[row + c];
					}
					final int c;
					int tile;
					if ((c = MenuScreen.random.nextInt() & 0x1F) < 4) {
						tile = (c & 0x3);
					}
					else {
						tile = GameScreen2.worldIndex;
					}
					MenuScreen.tileGrid[row] = tile;
					row += MenuScreen.gridCols;
				}
			}
			// Moving left: each row shifts one cell left, and the last column gets a new tile.
			if (MenuScreen.scrollX < 0) {
				MenuScreen.scrollX += MenuScreen.tileW;
				int row = 0;
				for (int r = 0; r < MenuScreen.gridRows; ++r) {
					for (int c = 0; c < MenuScreen.gridCols - 1; ++c) {
						MenuScreen.tileGrid[row + c] = MenuScreen.tileGrid[row + c + 1];
					}
					final int c;
					int tile;
					if ((c = MenuScreen.random.nextInt() & 0x1F) < 4) {
						tile = (c & 0x3);
					}
					else {
						tile = GameScreen2.worldIndex;
					}
					MenuScreen.tileGrid[row + MenuScreen.gridCols - 1] = tile;
					row += MenuScreen.gridCols;
				}
			}
			// Moving down: rows are copied from the bottom up so none is overwritten before it is
			// read, and row 0 is refilled.
			if (MenuScreen.scrollY >= MenuScreen.tileH) {
				MenuScreen.scrollY -= MenuScreen.tileH;
				int row = (MenuScreen.gridRows - 1) * MenuScreen.gridCols;
				for (int r = MenuScreen.gridRows - 1; r >= 0; --r) {
					for (int c = 0; c < MenuScreen.gridCols; ++c) {
						if (r == 0) {
							final int v;
							int tile;
							if ((v = MenuScreen.random.nextInt() & 0x1F) < 4) {
								tile = (v & 0x3);
							}
							else {
								tile = GameScreen2.worldIndex;
							}
							MenuScreen.tileGrid[row + c] = tile;
						}
						else {
							MenuScreen.tileGrid[row + c] = MenuScreen.tileGrid[row + c - MenuScreen.gridCols];
						}
					}
					row -= MenuScreen.gridCols;
				}
			}
			// Moving up: rows are copied from the top down, and the last row is refilled.
			if (MenuScreen.scrollY < 0) {
				MenuScreen.scrollY += MenuScreen.tileH;
				int row = 0;
				for (int r = 0; r < MenuScreen.gridRows; ++r) {
					for (int c = 0; c < MenuScreen.gridCols; ++c) {
						if (r == MenuScreen.gridRows - 1) {
							final int v;
							int tile;
							if ((v = MenuScreen.random.nextInt() & 0x1F) < 4) {
								tile = (v & 0x3);
							}
							else {
								tile = GameScreen2.worldIndex;
							}
							MenuScreen.tileGrid[row + c] = tile;
						}
						else {
							MenuScreen.tileGrid[row + c] = MenuScreen.tileGrid[row + c + MenuScreen.gridCols];
						}
					}
					row += MenuScreen.gridCols;
				}
			}
		}
	}

	/**
	 * Draws the grid from one tile above and left of the view origin, shifted by the scroll
	 * converted from 1/16 pixels to pixels. The extra row and column from initTiles fill the space
	 * the shift uncovers.
	 */
	private void drawBackground(final Graphics graphics)
	{
		int row = 0;
		int y = GameScreen.offsetY - MenuScreen.menuTiles[0].frameBox[3];
		final int offY = MenuScreen.scrollY >> 4;
		final int offX = MenuScreen.scrollX >> 4;
		for (int r = 0; r < MenuScreen.gridRows; ++r) {
			int x = GameScreen.offsetX - MenuScreen.menuTiles[0].frameBox[2];
			for (int c = 0; c < MenuScreen.gridCols; ++c) {
				MenuScreen.menuTiles[0].drawFrame(graphics, x + offX, y + offY, MenuScreen.tileGrid[row++] + 1, 0);
				x += MenuScreen.menuTiles[0].frameBox[2];
			}
			y += MenuScreen.menuTiles[0].frameBox[3];
		}
	}

	public static final void playMenuMusic()
	{
		SoundPlayer.select(15, 2);
	}

	public static final void stopMenuMusic()
	{
		SoundPlayer.select(-1, 2);
	}
}
