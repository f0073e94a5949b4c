/*
 * Drives one sprite class with two behaviours picked by kind: kind 0 is steered by moveLeft,
 * moveRight, jump and brake and runs a small state machine for its animation, while kinds 1 and 2
 * fly by themselves between random tile-map cells, clearing a cell (kind 1) or placing a piece
 * (kind 2), and blow up when they hit something after being pushed. Each tick, update runs the
 * kind's state logic, steps animTime inside the current frame sequence, attaches or refreshes any
 * carried object, then applies gravity, damping and collision before handing over to
 * Sprite.update. Much of the shared game state is read and written through GameScreen2's static
 * fields. setFrame must supply a SpriteSheet before a kind 0 sprite is updated or drawn, because
 * update reads its frame sequences without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Sprite {
    /**
     * True makes draw use the mirrored sequence at frameBase + 1 for the animated states 0 to 2.
     */
    public boolean facingLeft;
    /**
     * Set from outside; when true, jump pushes with 320/256 of the normal power.
     */
    public boolean onIce;
    /**
     * Index 0 to 4 into the three state tables below. For kind 0 it is changed through setState;
     * kinds 1 and 2 also assign it directly, so frameBase and animTime are not reset for them.
     */
    public int heroState;
    /**
     * Animation clock with 64 units per frame: draw uses animTime >> 6 as the frame index for kind
     * 0, while kinds 1 and 2 only use bit 2 to alternate between two frames.
     */
    public int animTime;
    /**
     * Index into sheet.frameSequences and sheet.anchors, chosen per state by setState.
     */
    public int frameBase;
    /**
     * Flight destination for kinds 1 and 2, in the same coordinates as x and y.
     */
    private int targetX;
    private int targetY;
    /**
     * Position when the current flight began; the flight interpolates from here to the target.
     */
    private int startX;
    private int startY;
    /**
     * Flight progress in 16.16 fixed point, running from 0 to 65536 (arrival).
     */
    private int progress;
    /**
     * Amount added to progress each tick, worked out from the flight distance.
     */
    private int stepSize;
    /**
     * Tile-map cell picked at the flight's start and acted on during state 2.
     */
    private int targetCol;
    private int targetRow;
    /**
     * Number of tile visits left before the flyer heads back to its origin; it goes negative once
     * the last visit has been made.
     */
    private int bounces;
    private SpriteSheet sheet;

    public Hero() {
        super.state = 1;
        this.heroState = 0;
        this.onIce = false;
    }

    /**
     * Drops the sheet reference; a kind 0 sprite must not be updated or drawn again afterwards.
     */
    public final void dispose() {
        this.sheet = null;
    }

    /**
     * Indexed by heroState: in states 0 and 3, animTime wraps around its sequence, while the other
     * states hold on the last frame.
     */
    private static final boolean[] wrapStates = new boolean[]{true, false, false, true, false};
    /**
     * Only state 0 advances its animation by horizontal speed instead of by a fixed amount per
     * tick.
     */
    private static final boolean[] stateUsesVelocity = new boolean[]{true, false, false, false, false};
    /**
     * States 0 to 2 have a left-facing sequence at frameBase + 1 and a matching hand anchor at
     * frameBase + 2.
     */
    private static final boolean[] stateAnimated = new boolean[]{true, true, true, false, false};

    /**
     * One simulation tick. Dead sprites skip everything except clearing pending, and a sprite
     * whose parent is set skips its own physics and only clears dirty.
     */
    public final void update() {
        if (super.alive) {
            if (super.kind == 0) {
                switch (this.heroState) {
                    case 0:
                        // Walking falls back to idle once the sprite is on ground and nearly
                        // still; idle only returns to walking above 4, so a speed of exactly 4
                        // keeps whichever state it is already in.
                        if (Math.abs(super.velX) < 4 && super.stopped) {
                            setState(3);
                            break;
                        }

                        break;
                    case 1:
                    // Jump states last until the vertical speed turns downward.
                    case 4:
                        if (super.velY > 0) {
                            setState(0);
                        }
                        break;
                    case 2:
                        // setState(2) starts this timer at 10, so the stun lasts 11 ticks (10, 9,
                        // ... down to -1) and then moves to idle.
                        --super.timer;
                        if (super.timer < 0) {
                            setState(3);
                            break;
                        }

                        // While stunned, the sprite faces against its horizontal motion; speeds
                        // from -3 to 3 keep the current facing.
                        if (super.velX < -3) {
                            this.facingLeft = false;
                            break;
                        }

                        if (super.velX > 3) {
                            this.facingLeft = true;
                        }
                        break;
                    case 3:
                        if (Math.abs(super.velX) > 4) {
                            setState(0);
                        }
                        break;
                }

                // Rolling with velX only while on ground makes the walk cycle match the ground
                // speed and lets it run backwards; a negative result is wrapped below.
                if (stateUsesVelocity[this.heroState]) {
                    if (super.stopped) {
                        this.animTime += super.velX;
                    }
                } else if (this.heroState == 3 && super.child != null) {
                    this.animTime = 0;
                } else {
                    // 32 units is half a frame, so the other states show each frame for two ticks.
                    this.animTime += 32;
                }

                // Example with a 6-frame sequence: the period is 6 << 6 = 384, so animTime 400
                // wraps to 16 and -10 wraps to 374. A non-wrapping state would clamp 400 to 5 << 6
                // = 320.
                if (wrapStates[this.heroState]) {
                    if (this.animTime < 0) {
                        this.animTime += this.sheet.frameSequences[this.frameBase].length << 6;
                    }

                    if (this.animTime >= this.sheet.frameSequences[this.frameBase].length << 6) {
                        this.animTime -= this.sheet.frameSequences[this.frameBase].length << 6;
                    }
                } else {
                    if (this.animTime < 0) {
                        this.animTime = 0;
                    }

                    if (this.animTime >= this.sheet.frameSequences[this.frameBase].length << 6) {
                        this.animTime = this.sheet.frameSequences[this.frameBase].length - 1 << 6;
                    }
                }

                // An object handed over through pending is attached only if nothing is held
                // already, with its anchor raised by this sprite's anchorY.
                if (super.pending != null) {
                    if (super.child == null) {
                        super.pending.attachTo(this, 0, -super.anchorY);
                        // A picked-up Monster resets counters[0]; if its kind is 2, its counters 1
                        // and 2 become the global carried piece type and rotation.
                        if (super.pending.state == 2) {
                            ((Monster) super.pending).counters[0] = 0;
                            GameScreen2.queueSound(196613);
                            if (super.pending.kind == 2) {
                                GameScreen2.carryingPiece = true;
                                GameScreen2.pieceType = ((Monster) super.pending).counters[1];
                                GameScreen2.pieceRotation = ((Monster) super.pending).counters[2];
                                GameScreen2.notifyEvent(1);
                            } else if (GameScreen2.tutorialActive) {
                                GameScreen2.notifyEvent(9);
                            }
                        }

                        // pending is also cleared at the end of update, so an offer that could not
                        // be taken this tick is dropped, not retried.
                        super.pending = null;
                    }
                } else if (super.child != null && super.child.state == 2 && super.child.kind == 2) {
                    ((Monster) super.child).counters[1] = GameScreen2.pieceType;
                    ((Monster) super.child).counters[2] = GameScreen2.pieceRotation;
                }
            } else if (super.kind == 1 || super.kind == 2) {
                // Flyer logic: state 0 waits and picks a target, state 1 flies, state 2 acts on
                // the cell, and state 3 (set by pushAway) only emits particles.
                int tx;
                switch (this.heroState) {
                    case 0:
                        ++this.animTime;
                        --super.timer;
                        // When no suitable cell is found, tx stays 0 and the timer stays negative,
                        // so the next tick tries again with a new random column.
                        if (super.timer < 0) {
                            tx = 0;
                            if (GameScreen2.tileMap != null) {
                                int groundY;
                                if (this.bounces >= 0) {
                                    int col;
                                    int idx;
                                    if (super.kind == 1) {
                                        // Kind 1 scans the chosen column from the top and targets
                                        // the first non-empty cell; 64 * col + 32 is the middle of
                                        // that 64-unit cell.
                                        col = (idx = (Animator.random.nextInt() & 255) % GameScreen2.tileMap.cols);

                                        for (groundY = 0; groundY < GameScreen2.tileMap.rows; ++groundY) {
                                            if (GameScreen2.tileMap.cells[idx] != 0) {
                                                this.targetCol = col;
                                                this.targetRow = groundY;
                                                this.targetX = GameScreen2.tileMap.originX - GameScreen2.tileMap.bounds[4] + 64 * col + 32;
                                                this.targetY = GameScreen2.tileMap.originY - GameScreen2.tileMap.bounds[3] + 64 * groundY;
                                                tx = 1;
                                                break;
                                            }

                                            idx += GameScreen2.tileMap.cols;
                                        }
                                    } else {
                                        // Kind 2 picks a column from 0 to cols - 2 and begins at
                                        // row 1. It looks below row 2 for a filled cell where the
                                        // cell above and one to the right is empty, and targets
                                        // the boundary between the two columns one row up.
                                        idx = (col = (Animator.random.nextInt() & 255) % (GameScreen2.tileMap.cols - 1)) + GameScreen2.tileMap.cols;

                                        for (groundY = 1; groundY < GameScreen2.tileMap.rows; ++groundY) {
                                            if (GameScreen2.tileMap.cells[idx] != 0 && groundY > 2 && GameScreen2.tileMap.cells[idx + 1 - GameScreen2.tileMap.cols] == 0) {
                                                this.targetCol = col;
                                                this.targetRow = groundY - 1;
                                                this.targetX = GameScreen2.tileMap.originX - GameScreen2.tileMap.bounds[4] + 64 * col + 64;
                                                this.targetY = GameScreen2.tileMap.originY - GameScreen2.tileMap.bounds[3] + 64 * (groundY - 1);
                                                tx = 1;
                                                break;
                                            }

                                            idx += GameScreen2.tileMap.cols;
                                        }
                                    }
                                } else {
                                    // Once bounces is negative, the flight goes back to the spawn
                                    // point instead.
                                    this.targetX = super.originX;
                                    this.targetY = super.originY;
                                    tx = 1;
                                }

                                if (tx != 0) {
                                    this.startX = super.x;
                                    this.startY = super.y;
                                    tx = this.targetX - this.startX;
                                    groundY = this.targetY - this.startY;
                                    // step so that the flight takes about the same time for any distance
                                    if ((tx = (int) Animator.sqrt(tx * tx + groundY * groundY)) > 0) {
                                        // The step is 2^28 divided by the length Animator.sqrt
                                        // returns, so twice the distance means twice as many ticks
                                        // to reach 65536. A zero distance takes one full step and
                                        // arrives on the first tick.
                                        this.stepSize = (int) (268435456L / tx);
                                    } else {
                                        this.stepSize = 65536;
                                    }

                                    this.progress = 0;
                                    this.heroState = 1;
                                }
                            }
                        }
                        break;
                    case 1:
                        tx = this.targetX - this.startX;
                        int ty = this.targetY - this.startY;
                        // While visiting cells, kind 1 flies to a point 640 units above the
                        // target; flights home are not raised.
                        if (super.kind == 1 && this.bounces >= 0) {
                            ty -= 640;
                        }

                        this.progress += this.stepSize;
                        if (this.progress > 65536) {
                            this.progress = 65536;
                            // Arriving at a cell spends one bounce and starts a 20-tick action
                            // state. Arriving home refills bounces with 1 or 2 and waits 256 to
                            // 511 ticks.
                            if (this.bounces >= 0) {
                                --this.bounces;
                                this.heroState = 2;
                                super.timer = 20;
                                if (super.kind == 1) {
                                    ((ParticleSystem) GameScreen2.sprites[GameScreen2.endStart]).spawnAlongLine(this.targetX, this.targetY - 640, this.targetX, this.targetY, 10, 8);
                                    GameScreen2.queueSound(262150);
                                }
                            } else {
                                this.bounces = 1 + (Animator.random.nextInt() & 1);
                                this.heroState = 0;
                                super.timer = 256 + (Animator.random.nextInt() & 255);
                            }
                        }

                        // progress >> 8 lies in 0 to 256, and the eased value is applied as a
                        // fraction of 256 of the distance.
                        int eased = Animator.ease(this.progress >> 8);
                        super.x = this.startX + (tx * eased >> 8);
                        super.y = this.startY + (ty * eased >> 8);
                        // Speed is zeroed so the physics step below does not move the flyer off
                        // its interpolated path.
                        super.velX = super.velY = 0;
                        this.animTime += 2;
                        break;
                    case 2:
                        --super.timer;
                        // The cell action happens once, at tick 10 of 20. Kind 2 places only if
                        // both its cell and the one to the right are still empty.
                        if (super.timer == 10) {
                            if (super.kind == 1) {
                                GameScreen2.tileMap.clearCell(this.targetCol, this.targetRow);
                                GameScreen.vibrateDevice(200);
                            } else {
                                tx = this.targetCol + this.targetRow * GameScreen2.tileMap.cols;
                                if (GameScreen2.tileMap.cells[tx] == 0 && GameScreen2.tileMap.cells[1 + tx] == 0) {
                                    GameScreen2.tileMap.place(this.targetCol, this.targetRow, 2, (Animator.random.nextInt() & 255) % 3);
                                }
                            }
                        } else if (super.timer > 10) {
                            // The first ten ticks animate faster, and kind 2 sprays particles. The
                            // random bits give an x speed of -64 to 63 and a y speed of 0 to 47.
                            this.animTime += 4;
                            if (super.kind == 2) {
                                tx = Animator.random.nextInt();
                                ((ParticleSystem) GameScreen2.sprites[GameScreen2.doorStart]).spawn(super.x, super.y, ((tx >> 4 & 511) - 256) * 64 >> 8, (tx >> 13 & 255) * 48 >> 8, 1, tx >> 2 & 1);
                            }
                        }

                        // Back in state 0 the timer is already negative, so the next target is
                        // chosen on the very next tick.
                        if (super.timer < 0) {
                            this.heroState = 0;
                        }
                        break;
                    case 3:
                        // A pushed flyer trails particles on every tick where idleTicks is odd.
                        if ((GameScreen2.idleTicks & 1) != 0) {
                            tx = Animator.random.nextInt();
                            ((ParticleSystem) GameScreen2.sprites[GameScreen2.doorStart]).spawn(super.x, super.y, ((tx >> 4 & 511) - 256) * 64 >> 8, (tx >> 13 & 255) * 48 >> 8, 1, tx >> 2 & 1);
                        }
                }
            }

            // Physics applies only while this sprite is not attached to a parent.
            if (super.parent == null) {
                if ((super.attributes & 256) != 0) {
                    super.velY += super.gravity;
                }

                super.x += super.velX;
                super.y += super.velY;
                if ((super.attributes & 512) != 0) {
                    // Damping keeps speed × factor / 256; for example, kind 0 velX 100 becomes 100
                    // × 160 >> 8 = 62. Anything below 8 then snaps to 0.
                    super.velX = super.velX * dampingX[super.kind] >> 8;
                    super.velY = super.velY * dampingY[super.kind] >> 8;
                    if (Math.abs(super.velX) < 8) {
                        super.velX = 0;
                    }

                    if (Math.abs(super.velY) < 8) {
                        super.velY = 0;
                    }
                }

                // stopped is cleared before the collision step, so the checks below see only what
                // this tick's collision leaves.
                super.stopped = false;
                // Flags bit 1 enables collision. For kinds 1 and 2 it is set only after pushAway
                // writes 4865, whose low bits give flags 1.
                if ((super.flags & 1) != 0 && this.moveWithCollision(stopThresholds[super.kind]) && (super.kind == 1 || super.kind == 2)) {
                    if (super.stopped) {
                        GameScreen2.shake(64, 64);

                        // Seven particles burst outward at -96 to 95 on each axis, using random
                        // bits 0 to 8 and 12 to 20.
                        for (int k = 0; k < 7; ++k) {
                            int rnd = Animator.random.nextInt();
                            ((ParticleSystem) GameScreen2.sprites[GameScreen2.balloonStart]).spawn(super.x, super.y, ((rnd & 511) - 256) * 96 >> 8, (((rnd & 2093056) >> 12) - 256) * 96 >> 8, 20, 0);
                        }

                        GameScreen2.queueSound(589832);
                        super.alive = false;
                        // The kill always counts toward progress slot 3, but it scores only while
                        // the game is running.
                        if (GameScreen2.gameState == GameScreen2.GAME_RUN) {
                            GameScreen2.score += 1000;
                        }

                        GameScreen2.updateProgress(3, GameScreen2.progress[3] + 1, true);
                    } else {
                        // A hit without stopping throws two particles along the current velocity
                        // and plays a sound.
                        for (int k = 0; k < 2; ++k) {
                            int rnd = Animator.random.nextInt();
                            ((ParticleSystem) GameScreen2.sprites[GameScreen2.balloonStart]).spawn(super.x, super.y, super.velX + (((rnd & 511) - 256) * 48 >> 8), super.velY + ((((rnd & 2093056) >> 12) - 256) * 96 >> 8), 20, 0);
                        }

                        GameScreen2.queueSound(458759);
                    }
                }

                // Attribute bit 4 enables tile-map collision; kind 0 has it through 797, while the
                // kinds 1 and 2 settings do not.
                if ((super.attributes & 4) != 0) {
                    GameScreen2.tileMap.collideWith(this);
                }

                if (super.flags != 0) {
                    super.dirty = true;
                }

                // A carried object follows the hand anchor that matches the current sequence,
                // mirrored for facingLeft in the animated states.
                if (super.child != null) {
                    if (stateAnimated[this.heroState]) {
                        super.offsetX = this.sheet.anchors[this.frameBase + (this.facingLeft ? 2 : 1)][0];
                        super.offsetY = this.sheet.anchors[this.frameBase + (this.facingLeft ? 2 : 1)][1];
                    } else {
                        super.offsetX = this.sheet.anchors[this.frameBase + 1][0];
                        super.offsetY = this.sheet.anchors[this.frameBase + 1][1];
                    }
                }

                super.update();
            } else {
                super.dirty = false;
            }
        }

        // Cleared even for dead sprites, so pending never lasts past one tick.
        super.pending = null;
    }

    /**
     * With skipCarried set, sprites that have a parent are not drawn here at all, not even through
     * Sprite.draw.
     */
    public final void draw(Graphics g, boolean skipCarried) {
        if (!skipCarried || super.parent == null) {
            if (super.alive && super.onGround && this.sheet != null) {
                switch (super.kind) {
                    case 0:
                        if (stateAnimated[this.heroState]) {
                            this.sheet.drawFrame(g, super.screenPosX, super.screenPosY, this.sheet.frameSequences[this.frameBase + (this.facingLeft ? 1 : 0)][this.animTime >> 6], 0);
                        } else {
                            this.sheet.drawFrame(g, super.screenPosX, super.screenPosY, this.sheet.frameSequences[this.frameBase][this.animTime >> 6], 0);
                        }
                        break;
                    case 1:
                    case 2:
                        // animTime >> 2 & 1 toggles between frames 0 and 1 every 4 units: every 2
                        // ticks in flight, every 4 when waiting, and every tick during the action.
                        this.sheet.drawFrame(g, super.screenPosX, super.screenPosY, this.sheet.frameSequences[this.frameBase][this.animTime >> 2 & 1], 0);
                }
            }

            super.draw(g, skipCarried);
        }
    }

    /**
     * Ignored while stunned. Speed uses accelRun on ground and accelWalk otherwise; both tables
     * hold 14 for every kind.
     */
    public final void moveLeft() {
        if (this.heroState != 2) {
            if (super.stopped) {
                super.velX -= accelRun[super.kind];
            } else {
                super.velX -= accelWalk[super.kind];
            }

            this.facingLeft = true;
        }
    }

    public final void moveRight() {
        if (this.heroState != 2) {
            if (super.stopped) {
                super.velX += accelRun[super.kind];
            } else {
                super.velX += accelWalk[super.kind];
            }

            this.facingLeft = false;
        }
    }

    public final void jump() {
        if (this.heroState != 2) {
            // Lift is added only while on ground, but the state still changes to jumping when in
            // the air. On ice, kind 0 gets 128 × 320 >> 8 = 160.
            if (super.stopped) {
                if (!this.onIce) {
                    super.velY -= jumpPower[super.kind];
                } else {
                    super.velY -= jumpPower[super.kind] * 320 >> 8;
                }
            }

            if (this.heroState != 1) {
                this.setState(1);
            }
        }
    }

    /**
     * Applies only when not rising, subtracting jumpPower × factor / 256; for example, factor 64
     * removes 32 from velY.
     */
    public final void brake(int factor) {
        if (this.heroState != 2 && super.velY >= 0) {
            super.velY -= jumpPower[super.kind] * factor >> 8;
            super.stopped = false;
        }
    }

    /**
     * Kind 0 ignores this. Flyers return to their origin with 1 to 4 bounces and a 32-tick wait,
     * and setType undoes the attributes written by pushAway.
     */
    public final void respawn() {
        if (super.kind != 0) {
            this.setPosition(super.originX, super.originY, false);
            this.bounces = 1 + (Animator.random.nextInt() & 3);
            this.heroState = 0;
            super.timer = 32;
            super.velX = super.velY = 0;
            this.setType(super.kind);
            super.alive = true;
        }
    }

    /**
     * Indexed by kind. The low 7 bits become flags, and bits 4, 256 and 512 enable tile-map
     * collision, gravity and damping in update.
     */
    private static int[] flagsByType = new int[]{797, 4096, 4096};
    private static final int[] dampingY = new int[]{208, 227, 227};
    private static final int[] dampingX = new int[]{160, 227, 227};
    private static final int[] accelWalk = new int[]{14, 14, 14};
    private static final int[] accelRun = new int[]{14, 14, 14};
    private static final int[] jumpPower = new int[]{128, 128, 128};
    /**
     * Indexed by kind: bounce factor, and the speed threshold passed to moveWithCollision.
     */
    private static final int[] restitutionByType = new int[]{0, 240, 240};
    private static final int[] stopThresholds = new int[]{0, 32, 32};

    public final boolean onCollide(Sprite s) {
        return false;
    }

    public final void setType(int t) {
        super.setType(t);
        super.attributes = flagsByType[t];
        super.restitution = restitutionByType[t];
        // Flags are always the low 7 bits of attributes.
        super.flags = super.attributes & 127;
    }

    /**
     * The sheet is kept for the animation and anchor lookups in update and draw.
     */
    public final void setFrame(SpriteSheet t, int id, boolean collision) {
        this.sheet = t;
        super.setFrame(t, id, collision);
    }

    /**
     * Kind 0 is stunned and gets a quarter of the push; flyers switch to gravity, damping and
     * collision (4865) and to state 3, so a later hit ends in the explosion in update.
     */
    public final void pushAway(int distSquared, int range, Sprite source) {
        int boost = 256;
        switch (super.kind) {
            case 0:
                this.setState(2);
                boost = 64;
                break;
            case 1:
            case 2:
                super.attributes = 4865;
                super.flags = super.attributes & 127;
                this.heroState = 3;
        }

        // The push starts from the movement since the previous tick, so existing momentum is kept.
        super.velX = super.x - super.prevX;
        super.velY = super.y - super.prevY;
        int dist = (int) Animator.sqrt(distSquared) >> 8;
        // scale falls off linearly, from 256 at the centre to 0 at range; for example, range 100
        // and dist 25 give (75 << 8) / 100 = 192.
        int scale = (range - dist << 8) / range;
        int pushX = (super.x - source.x) * scale;
        int pushY = (super.y - source.y) * scale;
        // No push at distance 0, which also keeps the divisions below from using zero.
        if (dist > 0) {
            int fcX = pushX / dist;
            int fcY = pushY / dist;
            super.velX += fcX * boost >> 8;
            super.velY += fcY * boost >> 8;

            for (int k = 0; k < 3; ++k) {
                int rnd = Animator.random.nextInt();
                ((ParticleSystem) GameScreen2.sprites[GameScreen2.balloonStart]).spawn(super.x, super.y, fcX + (((rnd & 511) - 256) * 32 >> 8), fcY + ((((rnd & 2093056) >> 12) - 256) * 32 >> 8), 20, 0);
            }
        }
    }

    public final void setState(int state) {
        if (this.heroState != state) {
            this.heroState = state;
            switch (this.heroState) {
                case 0:
                    this.frameBase = 0;
                    break;
                case 1:
                    this.frameBase = 4;
                    break;
                case 2:
                    this.frameBase = 2;
                    // The stun timer is set only when entering state 2, so pushing an already
                    // stunned sprite does not lengthen the stun.
                    super.timer = 10;
                    break;
                case 3:
                    this.frameBase = 7;
                    break;
                case 4:
                    this.frameBase = 6;
            }

            // Each real state change restarts the animation at frame 0; setting the same state
            // again changes nothing.
            this.animTime = 0;
        }
    }
}
