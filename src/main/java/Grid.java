/*
 * Holds a falling-block playfield as a row-major array of run-encoded cells and acts as a sprite
 * on it. Each cell is 6 screen pixels and 64 world units wide. Each update lets unsupported runs
 * slide down and scores gaps under occupied rows as pressure. After a shaking countdown, or at
 * once when the stack is too tall, it wipes a row. findTarget and then canPlace set startCol and
 * targetRow for the carried piece, which drawChild outlines and emitPieces writes in; collideWith
 * pushes sprites out of occupied cells axis by axis, and setSize must run first because it
 * allocates cells.
 */
import javax.microedition.lcdui.Graphics;

public final class Grid extends Sprite {
    // Cell encoding: low nibble is the run length (15 marks a continuation cell),
    // bits 4-6 the style, bits 8-15 the fall offset, 0x80000 an occupied flag.
    public int[] cells;
    public int cols;
    public int rows;
    /**
     * Column under the sprite found by findTarget, taken half a cell further left for even-width
     * pieces; canPlace centres startCol on it.
     */
    public int heroCol;
    private SpriteSheet tiles;
    /**
     * While set, draw jitters each row at or above dangerRow by 0 or 1 pixel sideways, picked per
     * cell from bit (index & 31) of shakeMask, which gets a new random value each shaking frame.
     */
    public boolean shaking;
    public int shakeMask;
    /**
     * Rebuilt each update: every occupied row lying over a partly filled row adds 1 plus a quarter
     * of that lower row's gaps, and above 6 a row clear begins.
     */
    public int pressure;
    /**
     * Row to wipe, -1 when none: the lowest partly filled row with content above it, or the bottom
     * row when the stack is too tall.
     */
    public int dangerRow;
    /**
     * Highest scanned row holding content; the bottom row always counts, so an empty grid gives
     * rows - 1.
     */
    public int topRow;
    /**
     * setSize replaces this with rows - 10.
     */
    public int stackLimit = 5;
    /**
     * Shaking frames so far; at 15 the danger row is wiped and the count restarts.
     */
    public int countdown;
    /**
     * Left column and top row of the carried piece, clamped inside the grid by canPlace and read
     * by drawChild and emitPieces.
     */
    public int startCol;
    public int targetRow;
    public boolean hasTarget;
    /**
     * Set by findTarget: the row where the piece would rest, already lifted by the piece height.
     */
    public int probeRow;

    public Grid() {
        state = 4;
    }

    public final void dispose() {
        cells = null;
        tiles = null;
    }

    public final void update() {
        if (!super.alive) return;
        int rc = 0;
        pressure = 0;
        dangerRow = -1;
        topRow = 0;
        int bonus = 0, scratch;
        // Runs bottom-up, so a run just moved into row + 1 is not moved again this frame; row 0 is
        // never scanned.
        for (int row = rows - 1; row > 0; --row) {
            int cnt = 0;
            int idx = cols * row;
            int cv = 0;
            rc = 0;
            // Steps by run length, skipping continuation cells; cv sums the run lengths in the row
            // and rc marks it occupied.
            while (cnt < cols) {
                int tag = cells[idx];
                int cell = tag & 0xF;
                // The bottom row rests on the floor, so its runs are counted but never moved.
                if (row == rows - 1) {
                    cv += cell;
                    rc = 1;
                } else if (cell == 0) {
                } else if (cell == 15) {
                    cells[idx] = 0;
                    rc = 1;
                    cv += cell;
                } else {
                    rc = 1;
                    scratch = 0;
                    // Any nonzero cell under the run's span supports it.
                    for (int i = 0; i < cell; ++i) {
                        if (cells[idx + cols + i] != 0) {
                            scratch = 1;
                            break;
                        }
                    }
                    int fc = cells[idx] >> 8 & 0xFF;
                    if (scratch == 0) {
                        // unsupported run: slide down, moving into the row below once the offset wraps
                        fc -= 0x40;
                        if (fc < 0) {
                            fc += 0x100;
                            // Above the bottom row the moved run keeps its offset and its
                            // continuation cells get 0x800FF; landing in the bottom row clears the
                            // offset and writes 255 continuations.
                            if (row < rows - 2) {
                                cells[idx + cols] = (fc & 0xFF) << 8 | cells[idx] & 0x800FF;
                                cells[idx] = 0;
                                for (int i = 1; i < cell; ++i) {
                                    cells[idx + cols + i] = 0x800FF;
                                    cells[idx + i] = 0;
                                }
                            } else {
                                cells[idx + cols] = cells[idx] & 0x800FF;
                                cells[idx] = 0;
                                for (int i = 1; i < cell; ++i) {
                                    cells[idx + cols + i] = 255;
                                    cells[idx + i] = 0;
                                }
                            }
                        } else {
                            cells[idx] = (fc & 0xFF) << 8 | cells[idx] & 0x800FF;
                        }
                    } else if (fc != 0) {
                        fc -= 0x40;
                        if (fc < 0) fc = 0;
                        cells[idx] = (fc & 0xFF) << 8 | cells[idx] & 0x800FF;
                    }
                    cv += cell;
                }
                idx += cell == 0 ? 1 : cell;
                cnt += cell == 0 ? 1 : cell;
            }
            // bonus still holds the gap count of the row below, e.g. 10 columns with 7 filled give
            // 3, adding 1 to pressure, while 8 gaps would add 3.
            if (rc != 0) {
                topRow = row;
                if (bonus > 0) pressure += 1 + (bonus >> 2);
                if (bonus != 0 && dangerRow == -1) {
                    dangerRow = row + 1;
                }
            }
            // Empty or completely full rows give no bonus.
            bonus = cv != 0 && cv < cols ? cols - cv : 0;
        }
        // With the setSize limit this fires once topRow is below 10, and countdown 15 skips the
        // shake so the bottom row clears on this frame.
        if (rows - topRow > stackLimit) {
            pressure = 7;
            dangerRow = rows - 1;
            countdown = 15;
        }
        if (pressure > 6) {
            if (countdown < 15) {
                shaking = true;
                shakeMask = Animator.random.nextInt();
                ++countdown;
            } else {
                shaking = false;
                countdown = 0;
                int base = cols * dangerRow;
                GameScreen2.queueSound(0x50000);
                GameScreen.vibrateDevice(200);
                ++GameScreen2.elapsed;
                // Starting at -3 lets column 0 spawn; after that, a particle needs a three-column
                // gap from the last one, placed at the cell centre, 64 units per cell plus 32,
                // from the grid origin.
                int lastSpawnCol = -3;
                scratch = y - bounds[3] + 32 + dangerRow * 64;
                int spawnX = x - bounds[4] + 32;
                for (int col = 0; col < cols; ++col) {
                    int cell = cells[base + col];
                    int t = 0;
                    if (cell != 0) {
                        t = Animator.random.nextInt();
                        if (col - lastSpawnCol > 2) {
                            lastSpawnCol = col;
                            ((ParticleSystem) GameScreen2.sprites[GameScreen2.blockStart]).spawn(spawnX, scratch, 0, 0, 1, t & 3);
                        }
                    }
                    cells[base + col] = 0;
                    spawnX += 64;
                }
            }
        } else {
            shaking = false;
            countdown = 0;
        }
        super.update();
    }

    /**
     * Draws from the bottom row up to topRow, one frame per run at its head cell; continuation
     * cells (nibble 15) draw nothing.
     */
    public final void draw(Graphics graphics, boolean skipCarried) {
        if (skipCarried && parent != null) return;
        if (tiles == null) return;
        if (!super.alive) return;
        if (!onGround) return;
        // Rows are 6 pixels apart, starting 6 * rows - 8 below screenPosY for the bottom row.
        int _y = screenPosY + 6 * rows - 8;
        int base = cols * (rows - 1);
        int cnt = rows - 1;
        int _x, c, tag, style, fall;
        while (cnt >= topRow) {
            // Rows past the bottom edge are not drawn but are still stepped through.
            if (_y < GameScreen.bottomEdge) {
                _x = screenPosX;
                int i = base;
                for (c = 0; c < cols; ++c) {
                    tag = cells[i];
                    style = tag & 0xF;
                    // A run is skipped when its right end is not past offsetX.
                    if (style != 0 && style < 4) {
                        int _x2 = _x + style * 6;
                        if (_x2 > GameScreen.offsetX) {
                            int frame = tag >> 4 & 0x7;
                            // Frame index is length + 3 * style, e.g. length 2 with style 1 gives
                            // frame 5, and the run is raised offset * 6 >> 8 pixels, so 0xC0 lifts
                            // it 4.
                            style += frame * 3;
                            fall = (tag >> 8 & 0xFF) * 6 >> 8;
                            if (shaking && cnt <= dangerRow) {
                                int yoff = shakeMask >> (i & 0x1F) & 0x1;
                                tiles.drawFrame(graphics, _x + yoff, _y - fall, style, 0);
                            } else {
                                tiles.drawFrame(graphics, _x, _y - fall, style, 0);
                            }
                        }
                    }
                    _x += 6;
                    // Columns past the right edge end the row.
                    if (_x >= GameScreen.rightEdge) break;
                    ++i;
                }
            }
            base -= cols;
            _y -= 6;
            --cnt;
        }
    }

    /**
     * Draws only while GameScreen2.pieceFits: one white 6-pixel-high box per piece row, with index
     * 2 of the shape entry as the row count and, from index 4, a (width, offset) pair per row in
     * cells.
     */
    public final void drawChild(Graphics graphics) {
        if (!GameScreen2.pieceFits) return;
        int _x = screenPosX + startCol * 6;
        int _y = screenPosY + targetRow * 6;
        graphics.setColor(0xFFFFFF);
        int k = 4;
        for (int i = 0; i < GameScreen2.shapeTable[GameScreen2.pieceShape][2]; ++i) {
            graphics.drawRect(_x + GameScreen2.shapeTable[GameScreen2.pieceShape][k + 1] * 6, _y, GameScreen2.shapeTable[GameScreen2.pieceShape][k + 0] * 6, 6);
            _y += 6;
            k += 2;
        }
    }

    public final void setFrame(SpriteSheet spriteSheet, int n, boolean b) {
        tiles = spriteSheet;
    }

    /**
     * w is cols * 64 world units (6 << 8 / 24 per cell), e.g. 10 columns give 640; the anchor is
     * half the width across and the full height down.
     */
    public final void setSize(int cols, int rows) {
        this.cols = cols;
        this.rows = rows;
        stackLimit = rows - 10;
        cells = new int[cols * rows];
        int w = (cols * 6 << 8) / 24;
        int h = (rows * 6 << 8) / 24;
        anchorX = w >> 1;
        anchorY = h;
        setBounds(0, 0, w, h, true);
        attributes = 128;
    }

    public final boolean collideWith(Sprite sprite) {
        if (!touches(sprite)) return false;
        // Current and previous positions become offsets from the grid's top-left origin and are
        // divided into 64-unit cells; only rows are clamped.
        int sx = sprite.x - (x - bounds[4]);
        int sy = sprite.y - (y - bounds[3]);
        int fx = sprite.prevX - (x - bounds[4]);
        int fy = sprite.prevY - (y - bounds[3]);
        int vx = sprite.x - sprite.prevX;
        int vy = sprite.y - sprite.prevY;
        int ox = x - bounds[4];
        int oy = y - bounds[3];
        int nx = (sx * 24 >> 8) / 6;
        int ny = (sy * 24 >> 8) / 6;
        int fnx = (fx * 24 >> 8) / 6;
        int fny = (fy * 24 >> 8) / 6;
        int cx;
        int cy;
        if (ny >= rows) ny = rows - 1;
        if (fny >= rows) fny = rows - 1;
        if (nx == fnx && ny == fny) {
            if (cells[nx + ny * cols] != 0) {
                // A state-1 sprite, cast to Hero, that is not rising gets brake(256) while inside
                // an occupied cell.
                if (sprite.state == 1 && sprite.velY >= 0) {
                    ((Hero) sprite).brake(256);
                }
                return true;
            }
            return false;
        }
        // When both column and row changed, the sign of the cross product of velocity and the
        // offset to the crossed corner of the previous cell, flipped by direction, decides which
        // axis is resolved first; the other axis is then tried in the cell the sprite was pushed
        // back to.
        if (nx != fnx && ny != fny) {
            cx = nx < fnx ? (fnx * 6 << 8) / 24 : ((fnx + 1) * 6 << 8) / 24;
            cy = ny < fny ? (fny * 6 << 8) / 24 : ((fny + 1) * 6 << 8) / 24;
            int v0 = (cx - fx) * vy - (cy - fy) * vx;
            if ((ny > fny) != (nx < fnx)) v0 = -v0;
            if (v0 > 0) {
                if (resolveX(sprite, nx, fnx, fny, ox)) {
                    resolveY(sprite, fnx, ny, fny, oy);
                    return true;
                }
                return resolveY(sprite, nx, ny, fny, oy);
            }
            if (resolveY(sprite, fnx, ny, fny, oy)) {
                resolveX(sprite, nx, fnx, fny, ox);
                return true;
            }
            return resolveX(sprite, nx, fnx, ny, ox);
        }
        if (nx != fnx) {
            return resolveX(sprite, nx, fnx, ny, ox);
        }
        return resolveY(sprite, nx, ny, fny, oy);
    }

    /**
     * An occupied cell puts the sprite 1 unit inside the edge of its previous column and reflects
     * velX scaled by restitution / 256, e.g. velX 100 with restitution 128 becomes -50.
     */
    private boolean resolveX(Sprite sprite, int nx, int fnx, int row, int ox) {
        if (nx < cols && row <= rows) {
            if (cells[nx + row * cols] != 0) {
                if (fnx < nx) {
                    sprite.x = ox + ((fnx + 1) * 6 << 8) / 24 - 1;
                } else {
                    sprite.x = ox + (fnx * 6 << 8) / 24 + 1;
                }
                sprite.velX = -(sprite.velX * sprite.restitution >> 8);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Falling into a cell (fny < ny) sets the sprite 1 unit above the cell's top and marks it
     * stopped once velY is 0; rising into one, a state-1 sprite gets false and others sit 1 unit
     * below the previous row's top.
     */
    private boolean resolveY(Sprite sprite, int col, int ny, int fny, int oy) {
        if (cells[col + ny * cols] != 0) {
            sprite.velY = -(sprite.velY * sprite.restitution >> 8);
            if (fny < ny) {
                sprite.y = oy + ((fny + 1) * 6 << 8) / 24 - 1;
                if (sprite.velY == 0) sprite.stopped = true;
            } else if (sprite.state == 1) {
                return false;
            } else {
                sprite.y = oy + (fny * 6 << 8) / 24 + 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Works only while the sprite touches the grid and a piece is carried; it scans down at most
     * reach rows in heroCol for the first occupied cell.
     */
    public final boolean findTarget(Sprite sprite, int reach) {
        hasTarget = false;
        int sx = sprite.x;
        int sy = sprite.y;
        if (!touches(sprite)) return hasTarget;
        if (!GameScreen2.carryingPiece) return hasTarget;
        int _x = x - bounds[4];
        int _y = y - bounds[3];
        sx -= _x;
        sy -= _y;
        if ((GameScreen2.shapeTable[GameScreen2.pieceShape][1] & 0x1) == 0) sx -= 32;
        heroCol = (sx * 24 >> 8) / 6;
        probeRow = (sy * 24 >> 8) / 6;
        int maxY = probeRow + reach < rows ? probeRow + reach : rows;
        for (int i = probeRow; i < maxY; ++i) {
            if (cells[heroCol + cols * i] != 0) {
                probeRow = i;
                hasTarget = true;
                break;
            }
            // Reaching the bottom row without a hit sets probeRow to rows, one past the grid.
            if (i == rows - 1) {
                probeRow = i + 1;
                hasTarget = true;
            }
        }
        // E.g. rows 30 and height 2: a hit at row 20 gives 19, and no hit gives 30, then 29,
        // clamped to 28.
        if (hasTarget) {
            probeRow -= GameScreen2.shapeTable[GameScreen2.pieceShape][2] - 1;
            probeRow = probeRow > rows - GameScreen2.shapeTable[GameScreen2.pieceShape][2] ? rows - GameScreen2.shapeTable[GameScreen2.pieceShape][2] : probeRow;
        }
        return hasTarget;
    }

    /**
     * Centres the piece on reqCol, e.g. width 3 at reqCol 0 gives -1, clamped to 0.
     */
    public final boolean canPlace(int piece, int reqCol, int reqRow) {
        int W = GameScreen2.shapeTable[piece][1];
        int H = GameScreen2.shapeTable[piece][2];
        int col = reqCol - (W - 1 >> 1);
        if (col < 0) col = 0;
        if (col + W > cols) col = cols - W;
        if (col + W > cols || reqRow + H > rows) return false;
        int k = 4, rowOff = cols * reqRow, cellOff = col;
        // Also sets startCol and targetRow from heroCol and probeRow for the current
        // GameScreen2.pieceShape, not for the piece argument.
        startCol = heroCol - (GameScreen2.shapeTable[GameScreen2.pieceShape][1] - 1 >> 1);
        targetRow = probeRow;
        if (startCol < 0) startCol = 0;
        if (startCol > cols - GameScreen2.shapeTable[GameScreen2.pieceShape][1]) startCol = cols - GameScreen2.shapeTable[GameScreen2.pieceShape][1];
        boolean free = true;
        // Each piece row checks width cells starting at col plus that row's offset in row reqRow +
        // i, stopping at the first occupied one.
        for (int i = 0; i < GameScreen2.shapeTable[piece][0]; ++i) {
            for (int x = 0; x < GameScreen2.shapeTable[piece][k + 0]; ++x) {
                if (cells[cellOff + rowOff + x + GameScreen2.shapeTable[piece][k + 1]] != 0) {
                    free = false;
                    break;
                }
            }
            k += 2;
            rowOff += cols;
            if (!free) break;
        }
        return free;
    }

    /**
     * Writes each piece row as a head with the shape's tile style and width, then 0x8000F
     * continuations.
     */
    public final int emitPieces() {
        int base = targetRow * cols;
        int tile = GameScreen2.shapeTable[GameScreen2.pieceShape][3];
        for (int y = 0; y < GameScreen2.shapeTable[GameScreen2.pieceShape][0]; ++y) {
            int idx = startCol + base + GameScreen2.shapeTable[GameScreen2.pieceShape][5 + (y << 1)];
            int w = GameScreen2.shapeTable[GameScreen2.pieceShape][4 + (y << 1)];
            cells[idx] = 0x80000 | (tile << 4) | w;
            for (int k = 1; k < w; ++k) {
                cells[idx + k] = 0x8000F;
            }
            base += cols;
        }
        // Progress slot 1 grows by the shape's index-0 row count.
        GameScreen2.updateProgress(1, GameScreen2.progress[1] + GameScreen2.shapeTable[GameScreen2.pieceShape][0], true);
        base = targetRow * cols;
        int cleared = 0;
        // Full rows among the piece's rows are only counted here and stay in the grid.
        for (int r = 0; r < GameScreen2.shapeTable[GameScreen2.pieceShape][2]; ++r) {
            boolean flag = true;
            for (int x = 0; x < cols; ++x) {
                if (cells[base + x] == 0) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                for (int x = 0; x < cols; ++x) {
                    // Each column of a full row spawns a particle with x speed from -32 to 31 and
                    // y speed -112.
                    int py = this.y - bounds[3] + 128 + (targetRow + r) * 64;
                    int rnd = Animator.random.nextInt();
                    int px = this.x - bounds[4] + 32 + x * 64;
                    ((ParticleSystem) GameScreen2.sprites[GameScreen2.pickupStart]).spawn(px, py, ((rnd & 0x1FF) - 256) * 32 >> 8, -112, 20, rnd >> 9 & 0x3);
                }
                ++cleared;
            }
            base += cols;
        }
        return cleared;
    }

    /**
     * Rejects lengths over 3, so a head's nibble never equals the continuation mark 15, and
     * rejects spans outside the grid or with any occupied cell.
     */
    public final boolean place(int col, int row, int length, int style) {
        if (length > 3) return false;
        if (row < 0 || row >= rows) return false;
        if (col < 0 || col + length > cols) return false;
        int idx = row * cols + col;
        for (int i = 0; i < length; ++i) {
            if (cells[idx + i] != 0) return false;
        }
        cells[idx] = 0x80000 | (style << 4) | length;
        for (int i = 1; i < length; ++i) {
            cells[idx + i] = 0x8000F;
        }
        return true;
    }

    /**
     * Fills up to 6 empty cells with length-1 runs in columns col - 3 to col + 2, from bottom row
     * min(row + 5, rows - 1) up to the sprite's row.
     */
    public final boolean fillAround(Sprite sprite) {
        if (!touches(sprite)) return false;
        int sx = sprite.x;
        int sy = sprite.y;
        int _x = x - bounds[4];
        int _y = y - bounds[3];
        sx -= _x;
        sy -= _y;
        int col = (sx * 24 >> 8) / 6;
        int row = (sy * 24 >> 8) / 6;
        int bottom = row + 5 < rows ? row + 5 : rows - 1;
        int minX = col - 3;
        int maxX = col + 3;
        if (minX < 0) minX = 0;
        if (maxX > cols) maxX = cols;
        int base = bottom * cols;
        int cnt = 0;
        // The style is tileColors.length, one past the last colour index.
        int tag = 0x80000 | ((GameScreen2.tileColors.length << 4) | 1);
        for (int i = bottom; i >= row; --i) {
            for (int j = minX; j < maxX; ++j) {
                boolean full = false;
                if (cells[base + j] == 0) {
                    cells[base + j] = tag;
                    full = true;
                }
                // This break leaves only the column loop; the check after it ends the row loop.
                if (full && ++cnt >= 6) break;
            }
            base -= cols;
            if (cnt >= 6) break;
        }
        // The sound plays and true is returned whenever the sprite touches, even if no cell was
        // empty.
        GameScreen2.queueSound(0x40004);
        return true;
    }

    /**
     * Walks left past continuation cells to the head and zeroes the whole run, e.g. head at column
     * 4 with length 3 and a call at column 6 clears 4 to 6.
     */
    public final void clearCell(int col, int row) {
        int idx = row * cols + col;
        if (cells[idx] != 0) {
            while ((cells[idx] & 0xF) == 0xF) {
                --idx;
            }
            int len = cells[idx] & 0xF;
            for (int i = 0; i < len; ++i) {
                cells[idx + i] = 0;
            }
        }
    }

    /**
     * Clears a size-by-size square centred on the sprite's cell, clipped to the grid.
     */
    public final void clearArea(Sprite sprite, int size) {
        if (!overlaps(sprite)) return;
        int rx = sprite.x - (x - bounds[4]);
        int ry = sprite.y - (y - bounds[3]);
        int col = (rx * 24 >> 8) / 6;
        int row = (ry * 24 >> 8) / 6;
        // E.g. size 3 at column 0: dx is -1, so width becomes 2 from column 0.
        int dx = col - (size >> 1);
        int dy = row - (size >> 1);
        int width = size;
        int height = size;
        if (dx < 0) {
            width += dx;
            dx = 0;
        } else if (dx + width > cols) {
            width = cols - dx;
        }
        if (dy < 0) {
            height += dy;
            dy = 0;
        } else if (dy + height > rows) {
            height = rows - dy;
        }
        for (int y = 0; y < height; ++y) {
            int base = (y + dy) * cols;
            for (int x = 0; x < width; ++x) {
                int idx = base + x + dx;
                if (cells[idx] != 0) {
                    // Runs are cleared whole, so cells outside the square that share a run with a
                    // cell inside are cleared too.
                    while ((cells[idx] & 0xF) == 0xF) {
                        --idx;
                    }
                    int len = cells[idx] & 0xF;
                    for (int k = 0; k < len; ++k) {
                        cells[idx + k] = 0;
                    }
                }
            }
        }
    }
}
