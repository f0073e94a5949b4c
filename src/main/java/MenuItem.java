/*
 * Measures, ticks and draws one menu entry. Its content is, in order of preference, a row of child
 * items, an AnimatedSprite, a sprite-sheet frame, or wrapped text taken from a text id, an
 * option's name and value, or a given label. Setters replace the flag word and return the item for
 * chaining. setMaxWidth or setWidth rebuilds the label, wraps it and sets width, height and flag
 * 4194304, and drawItem uses the sizes and lines they leave. Rows pass each call down to their
 * children, so measuring, ticking, invalidation and drawing recurse through nested rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of a menu: a text, a label, an element (an AnimatedSprite or a
 * row of items), a key of the name keyboard, an options line or an image.
 * Flags: 1024 centred, 8192 focusable, 65536 a row, 1048576 the row shows its
 * focused item only, 524288 the keyboard row and its Delete key,
 * 8388608 editable text with a caret, 4194304 laid out.
 */
public final class MenuItem extends Animator {
    public int id = 0;
    public int width = 0;
    public int height = 0;
    public int keyCode = 0;
    /**
     * The index of the focused child in the row; tick steps it over null children.
     */
    public int focusIndex = 0;
    private int marginTop = 0;
    private int marginBottom = 0;
    private int marginLeft = 0;
    private int marginRight = 0;
    /**
     * textId and option decide how setMaxWidth rebuilds label; -1 means unused.
     */
    private int textId = -1;
    private int option = -1;
    private Object label = null;
    /**
     * The glyph limit for wrapping; -1, or any value past the label's length, means the whole
     * label.
     */
    private int count = -1;
    /**
     * Wrapped copies of label, rebuilt by wrap; empty until text has been measured.
     */
    private Object[] lines = new Object[0];
    /**
     * Holds either a MenuItem[] row or an AnimatedSprite. Each method tests for a row with
     * instanceof and casts anything else to AnimatedSprite or Animator.
     */
    private Object element = null;
    private SpriteSheet sheet = null;
    private int frame = 0;
    /**
     * Targets handed to MenuScreen.setPending when the matching keys are pressed; -1 means none.
     */
    private int leftTarget = -1;
    private int rightTarget = -1;
    private boolean selected = false;

    public MenuItem() {}

    public MenuItem(int top, int bottom, int left, int right) {
        marginTop = top;
        marginBottom = bottom;
        marginLeft = left;
        marginRight = right;
    }

    /**
     * Replaces the whole flag word, so any earlier flag, the laid-out flag included, is dropped.
     */
    private MenuItem set(int id, int flags) {
        this.id = id;
        this.flags = flags;
        return this;
    }

    // the text is looked up at layout, so a language change needs only a relayout
    public final MenuItem setText(int id, int textId, int flags) {
        this.textId = textId;
        return set(id, flags);
    }

    public final MenuItem setContent(int id, Object label, int count, int flags) {
        this.label = label;
        this.count = count;
        return set(id, flags);
    }

    public final MenuItem setElement(int id, Object element, int flags) {
        this.element = element;
        return set(id, flags);
    }

    // a key of the name keyboard
    public final MenuItem setKeyGlyph(int id, int glyph, int flags) {
        keyCode = glyph;
        return setContent(id, IconSet.combine(glyph, null, 0), -1, flags);
    }

    // an options line: the option's label and value, changed with FIRE / left / right
    public final MenuItem setOption(int option, int flags) {
        this.option = option;
        return set(option, flags);
    }

    public final MenuItem init(int id, SpriteSheet sheet, int frame, int flags) {
        this.sheet = sheet;
        this.frame = frame;
        return set(id, flags);
    }

    public final void setKeys(int left, int right) {
        leftTarget = left;
        rightTarget = right;
    }

    public final int getLeftTarget() {
        return leftTarget;
    }

    public final int getRightTarget() {
        return rightTarget;
    }

    public final void setSelected(boolean on) {
        selected = on;
    }

    /**
     * The content is measured first, then width is forced to newWidth. Centring and the highlight
     * use the given width, while height stays as measured.
     */
    public final void setWidth(int newWidth) {
        setMaxWidth(newWidth);
        width = newWidth;
    }

    // measures the item, wrapping its text to the width
    public final void setMaxWidth(int maxWidth) {
        // Children and wrapped text get the available width minus this item's side margins.
        int inner = maxWidth - marginLeft - marginRight;
        int contentWidth = 0;
        int contentHeight = 0;
        if (option >= 0) {
            // Builds the name, a colon, a blank and the value, reusing label's array. Java
            // evaluates arguments left to right, so writeEnd is read after the colon is written: a
            // 5-glyph name puts the colon at 5, writeEnd becomes 6, and the value starts at 7,
            // with write filling 6 with blank glyph 0.
            label = IconSet.idLabel(Resources.entries[option][Resources.options[option]],
                    IconSet.combine(IconSet.charIndex(':', 0),
                            IconSet.idLabel(Resources.labelIds[option], IconSet.allocLabel(label, 0), 0), IconSet.writeEnd),
                    IconSet.writeEnd + 1);
        } else if (textId >= 0) {
            // The text is looked up again on each measure, so a newly loaded language shows here.
            label = IconSet.idLabel(textId, IconSet.allocLabel(label, 0), 0);
        }
        if (element instanceof MenuItem[]) {
            MenuItem[] row = (MenuItem[]) element;
            for (int i = 0; i < row.length; ++i) {
                if (row[i] != null) {
                    row[i].setMaxWidth(inner);
                    // With flag 1048576 only one child is drawn at a time, so the row is as wide
                    // as its widest child; otherwise the children sit side by side and their
                    // widths add up.
                    contentWidth = hasFlag(1048576) ? Math.max(contentWidth, row[i].width) : contentWidth + row[i].width;
                    contentHeight = Math.max(contentHeight, row[i].height);
                }
            }
        } else if (element != null) {
            contentWidth = ((AnimatedSprite) element).getWidth();
            contentHeight = ((AnimatedSprite) element).getHeight();
        } else if (sheet != null) {
            // Entries 2 and 3 of the frame are used as its width and height.
            contentWidth = sheet.getFrame(frame)[2];
            contentHeight = sheet.getFrame(frame)[3];
        } else {
            wrap(inner);
            for (int k = 0; k < lines.length; ++k) {
                contentWidth = Math.max(contentWidth, IconSet.textWidth(lines[k], 0, 0, 255, false, false));
            }
            // An empty text still takes one line of height.
            contentHeight = Math.max(lines.length, 1) * IconSet.fontHeights[0];
        }
        width = contentWidth + marginLeft + marginRight;
        height = contentHeight + marginTop + marginBottom;
        setFlag(4194304, true);
    }

    // splits the label into lines no wider than maxWidth, at blanks where it can
    private void wrap(int maxWidth) {
        Vector found = new Vector();
        byte[] glyphs = (byte[]) label;
        int length = IconSet.labelLength(label);
        if (count >= 0 && count < length) {
            length = count;
        }
        int start = 0;
        // Lines are filled greedily, and each line gets at least one glyph, so a glyph wider than
        // maxWidth still gets its own line and the loop always moves forward.
        while (start < length) {
            int end = start + 1;
            int split = -1;
            // Extends end while glyphs start to end still fit, remembering the last blank (glyph
            // 0) seen as a break point.
            while (end < length && IconSet.textWidth(label, 0, start, end + 1, false, false) <= maxWidth) {
                if (glyphs[end] == 0) {
                    split = end;
                }
                ++end;
            }
            // Breaks at the blank only when the line stopped inside a word. For AB CD with room
            // for four glyphs, end stops at 4 on D and split is 2, so the line is AB; the next
            // line starts at 3, after the blank is skipped.
            if (end < length && glyphs[end] != 0 && split > start) {
                end = split;
            }
            // Copies the whole label, cuts it at end, then removes the first start glyphs, leaving
            // glyphs start to end - 1 in a new array.
            found.addElement(IconSet.trimLabel(IconSet.trimLabel(IconSet.copyLabel(label, null, 0), end, -1), 0, start));
            // Blanks between lines are skipped, so no line begins with one.
            for (start = end; start < length && glyphs[start] == 0; ++start) {
            }
        }
        lines = new Object[found.size()];
        found.copyInto(lines);
    }

    // advances the element and the children, and answers the keys while focused
    public final void tick(MenuScreen menu) {
        // Children and the element tick on every call, whether or not this item is focused.
        MenuItem[] row = element instanceof MenuItem[] ? (MenuItem[]) element : null;
        if (row != null) {
            for (int i = 0; i < row.length; ++i) {
                if (row[i] != null) {
                    row[i].tick(menu);
                }
            }
        } else if (element != null) {
            ((Animator) element).update();
        }
        // Only a selected item in the scene that is running answers keys.
        if (!selected || menu != GameScreen.activeScene) {
            return;
        }
        int pressed = GameScreen.getPressedKeys();
        // The branches exclude one another, so one press does one thing, and a row's focus move
        // takes precedence over every branch after it.
        if (row != null && (pressed & 0x5000024) != 0) {
            int step = (pressed & 0x1000004) != 0 ? -1 : 1;
            do {
                // Adding row.length keeps the index non-negative: focus 0 stepping -1 in a row of
                // 3 gives (0 - 1 + 3) % 3 = 2.
                focusIndex = (focusIndex + step + row.length) % row.length;
            } while (row[focusIndex] == null);
        } else if (row != null && hasFlag(524288) && (pressed & 0x400) != 0) {
            // the right soft key answers for the Delete key
            for (int i = 0; i < row.length; ++i) {
                if (row[i] != null && row[i].hasFlag(524288)) {
                    // Each child carrying flag 524288 is handed to setPending with target -2.
                    menu.setPending(row[i], -2);
                }
            }
        } else if (option >= 0 && (pressed & 0x7000324) != 0) {
            int values = Resources.entries[option].length;
            // Stepping back by values - 1 modulo values avoids a negative remainder: a volume of 0
            // out of 9 values goes to (0 + 8) % 9 = 8.
            int step = (pressed & 0x1000004) != 0 ? values - 1 : 1;
            // store saves the settings and reports the change through GameScreen.notifyScene.
            Resources.store(option, (Resources.options[option] + step) % values, 0, true, true);
        } else if ((pressed & 0x2000300) != 0 && leftTarget != -1) {
            menu.setPending(this, leftTarget);
        } else if ((pressed & 0x400) != 0 && rightTarget != -1) {
            menu.setPending(this, rightTarget);
        }
    }

    // an option or the language changed: measure again
    public final void optionChanged(int option, int value, int progress) {
        // Only clears the laid-out flag here and in child rows. Label, lines and sizes stay as
        // they are until setMaxWidth runs again.
        setFlag(4194304, false);
        if (element instanceof MenuItem[]) {
            MenuItem[] row = (MenuItem[]) element;
            for (int i = 0; i < row.length; ++i) {
                if (row[i] != null) {
                    row[i].optionChanged(option, value, 0);
                }
            }
        }
    }

    // y is the top; x is the centre with flag 1024, else the left edge
    public final void drawItem(Graphics g, int x, int y, int fg, int accent) {
        // Both cases are turned into a left edge; center is the middle of the area inside the side
        // margins.
        int left = hasFlag(1024) ? x - (width >> 1) : x;
        int inner = width - marginLeft - marginRight;
        int center = left + marginLeft + (inner >> 1);
        if (selected && !(element instanceof MenuItem[])) {
            // The highlight box reaches 2 pixels past each side and 1 above and below. A row draws
            // no box of its own; its selected children draw theirs.
            GameScreen.fillRoundedBox(g, left - 2, y - 1, width + 4, height + 2, 1, accent, fg);
            if (option >= 0) {
                GameScreen.drawArrows(g, left, y, width, height, false, false, false);
            }
        }
        left += marginLeft;
        y += marginTop;
        if (element instanceof MenuItem[]) {
            MenuItem[] row = (MenuItem[]) element;
            // Only the focused child is drawn, centred, with arrows around its inner area while
            // the row is selected.
            if (hasFlag(1048576)) {
                MenuItem item = row[focusIndex];
                int itemLeft = center - (item.width >> 1);
                item.drawItem(g, item.hasFlag(1024) ? center : itemLeft, y, fg, accent);
                if (selected) {
                    GameScreen.drawArrows(g, itemLeft + item.marginLeft, y, item.width - item.marginLeft - item.marginRight,
                            item.height, false, false, false);
                }
            } else {
                // Children are laid out left to right from a start that centres the inner width
                // when this row is centred. A centred child is given its own centre instead of its
                // left edge.
                int itemLeft = hasFlag(1024) ? center - (width - marginLeft - marginRight >> 1) : left;
                for (int i = 0; i < row.length; ++i) {
                    if (row[i] != null) {
                        row[i].drawItem(g, row[i].hasFlag(1024) ? itemLeft + (row[i].width >> 1) : itemLeft, y, fg, accent);
                        itemLeft += row[i].width;
                    }
                }
            }
        } else if (element != null) {
            AnimatedSprite sprite = (AnimatedSprite) element;
            sprite.paint(g, center - (sprite.getWidth() >> 1), y);
        } else if (sheet != null) {
            sheet.drawFrame(g, center - (sheet.getFrame(frame)[2] >> 1), y, frame, 0);
        } else {
            int lineHeight = IconSet.fontHeights[0];
            for (int k = 0; k < lines.length; ++k) {
                // IconSet.drawIcon always draws white text with a shadow, so here fg colours only
                // the caret.
                IconSet.drawIcon(g, lines[k], -1, 0, hasFlag(1024) ? center : left, y + k * lineHeight, hasFlag(1024), 0);
            }
            if (hasFlag(8388608)) {
                // The caret sits 1 pixel past the end of the last line, 2 pixels wide and one line
                // high. With no lines, it sits at the start of the first line.
                int last = lines.length == 0 ? 0 : IconSet.textWidth(lines[lines.length - 1], 0, 0, 255, false, false);
                g.setColor(fg);
                g.fillRect((hasFlag(1024) ? center + (last >> 1) : left + last) + 1,
                        y + Math.max(lines.length - 1, 0) * lineHeight, 2, lineHeight);
            }
        }
    }

    // run as a scene (the title): drawn at its area
    public final void paint(Graphics g) {
        // The item's area position is passed through GameScreen.toScreenX and toScreenY before
        // drawing.
        drawItem(g, GameScreen.toScreenX(areaX), GameScreen.toScreenY(areaY), getColor(), getAccent());
    }

    /**
     * The measured size including margins, which Animator converts into the fixed-point area width
     * and height.
     */
    public final int getContentWidth() {
        return width;
    }

    public final int getContentHeight() {
        return height;
    }
}
