/*
 * Base for moving game objects whose positions and speeds are in 1/256-cell units (x >> 8 is the
 * cell column), shown on screen at 24 pixels per cell. Sprites form carry chains through parent
 * and child: attachTo links a sprite in, and syncToParent copies position and velocity down the
 * chain. update refreshes the occupied-cell bit masks, checkCollisions tests the bounds against
 * the parallax viewport and refreshes the screen position, and moveWithCollision resolves the step
 * from the previous to the current position against solid tiles, bouncing by restitution. Bounds,
 * hit box and anchors are set through setFrame or setBounds.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite extends Animator {
    /**
     * Left, top, width, height, half width and half height in world units, filled by setBounds.
     */
    public int[] bounds = new int[] { 0, 0, 0, 0, 0, 0 };
    public int[] hitBox = new int[] { 0, 0, 0, 0, 0 }; // collision box: x, y, half width, height, half height
    public boolean alive;
    public boolean onGround;
    public int flags;
    public Sprite child;
    public Sprite parent;
    public int offsetX; //child > offset relative parent x
    public int offsetY; //child > offset relative parent y
    public Sprite pending;
    public int anchorX; // animation anchor x
    public int anchorY; // animation anchor y
    public int x; // actor x pos
    public int y; // actor y pos
    public int originX; // actor initial x position
    public int originY; // actor initial y position
    public int prevX; // actor previous x pos
    public int prevY; // actor previous y pos
    public int cellX; // occupied cell bits x
    public int cellY; // occupied cell bits y
    public int velX; // actor x velocity
    public int velY; // actor y velocity
    public int restitution; // bounce factor
    public int timer; // life countdown
    public int tick; // anim tick
    public int startFrame; //starting anim
    public int screenPosX; // actor screen position
    public int screenPosY; // actor screen position
    public int state = 0;
    public boolean dirty; //generalist dirty flag
    public boolean stopped;
    public int gravity = 10; //current gravity
    public int maskX; // cel X bitmask
    public int maskY; // cel Y bitmask
    private static int fixedShift = 8; //conversion to fixed point precision
    public int kind; //actor type
    public int attributes; // type behaviour flags
    public int seqIndex; //current sequence
    public boolean useFrames; //use a sequence of custom frames instead of continuous ones

    public Sprite() {
        super();
        flags = 0; //collision mask
        dirty = false;
    }

    public void dispose() {
        child = null;
    }

    public final void updateOldPos() {
        prevX = x;
        prevY = y;
    }

    public void update() {
        // Carried sprites get their masks from syncToParent instead; pending is cleared on every
        // update.
        if (parent == null && state  != 3) {
            // Shifts the width mask left by the anchor's cell column, so it marks the columns the
            // sprite covers.
            cellX = maskX << (x - anchorX >> fixedShift);
            cellY = maskY << (y - anchorY >> fixedShift);
        }
        pending = null;
    }

    public void checkCollisions() {
        int cel_x, cel_y;
        // State 3 tests the bounds at the world origin instead of the sprite position.
        if (state  != 3) {
            cel_x = x - anchorX;
            cel_y = y - anchorY;
        } else {
            cel_x = 0;
            cel_y = 0;
        }
        if (child  != null) {
            // Children are synced before the viewport test so carried sprites match their carrier
            // this frame.
            child.syncToParent();
        }
        if (collides(bounds, cel_x, cel_y, GameScreen2.parallaxLayer)) {
            onGround = true;
            updateScreenPos();
        } else {
            onGround = false;
        }
    }

    //* Box test of bounds, drawn from (left, top), against a viewport {x, y, width, height}.
    public static final boolean collides(int[] box, int left, int top, int[] viewport) {
        // Strict comparisons mean that boxes which only touch at an edge don't count as
        // overlapping.
        return viewport[0] - (left + box[0]) < box[2] && left + box[0] - viewport[0] < viewport[2]
                && viewport[1] - (top + box[1]) < box[3] && top + box[1] - viewport[1] < viewport[3];
    }

    public final void syncToParent() {
    	dirty = false;
        velX = parent.velX;
        velY = parent.velY;
        // Places this at the parent's position plus the parent's offsetX and offsetY.
        x = parent.x + parent.offsetX;
        y = parent.y + parent.offsetY;

    	cellX = maskX << (x - anchorX >> fixedShift);
        cellY = maskY << (y - anchorY >> fixedShift);
        updateScreenPos();

    	// Recurses down the chain, which therefore must not loop back on itself.
    	if (child != null) {
    		child.syncToParent();
    	}
    }

    public void draw(Graphics g, boolean skipCarried) {
        if(skipCarried) {
            if(parent != null) {
                return;
            }
        }

        if( child != null )
            child.draw(g, false);        
    }

    //* Draw the associated child.
    public void drawChild(Graphics g) {
        // Only sprites in state 1 draw their child here.
        if(state == 1 && child != null) {
            child.draw(g, false);
        }
    }

    //* Load an associated animation.
    public void setFrame(SpriteSheet sheet, int frameIndex, boolean collision) {
        if (sheet != null) {
        	startFrame = frameIndex;
            // Sheet frames are numbered from 1, hence the +1; without per-frame bounds the
            // sheet-wide anchors are used.
            short[][] frameBounds = sheet.getBoundsFrames(frameIndex+1);
            if (frameBounds == null) frameBounds = sheet.anchors;
            if(frameBounds != null) {
                if(frameBounds[0] != null) {
                    anchorX = frameBounds[0][0];
                    anchorY = frameBounds[0][1];
                }
            }

            short[] box;
            // -1 picks the sheet's whole frame box.
            if(frameIndex == -1) {
                box = sheet.frameBox;
            } else {
                box = sheet.getFrame(frameIndex + 1);
            }
            
            // Converts pixels to world units, 24 pixels per cell, so a 24-pixel box becomes 256.
            setBounds((box[0]<<8)/24, (box[1]<<8)/24, (box[2]<<8)/24, (box[3]<<8)/24, collision);
        }
    }

    //* Set collision boxes.
    public final void setBounds(int left, int top, int width, int height, boolean collision) {
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = width;
        bounds[3] = height;
        bounds[4] = width >> 1;
        bounds[5] = height >> 1;

        if(collision) {
            setHitBox(0, 0, bounds[2], height);
        }
    }

    //* Set the hit box used for actor collisions.
    public final void setHitBox(int x, int y, int w, int h) {
        hitBox[0] = x;
        hitBox[1] = y;
        // Stores half width and half height, so a width of 300 gives 150.
        hitBox[2] = w >> 1;
        hitBox[3] = h;
        hitBox[4] = h >> 1;
    }

    //* Compute the cell masks according to bounds.
    public final void computeMasks() {
        int width_cel = (1 + (bounds[2] >> fixedShift));
        int height_cel = (1 + (bounds[3] >> fixedShift));
        // A width of 256 gives width_cel 2 and maskX (4<<2)-1 = 15, four set bits.
        maskX = (4 << width_cel) - 1;
        maskY = (4 << height_cel) - 1;
    }

    //* Set current position.
    public final void setPosition(int left, int top, boolean setOrigin) {
        x = left;
        y = top;
        prevX = left;
        prevY = top;
        if(setOrigin) {
            originX = left;
            originY = top;
        }
    }

    //* Set current velocity.
    public final void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }
    
    //* Set initial type.
    public void setType(int type) {
        kind = type;
    }
    
    public final void updateScreenPos() {
        // Converts back to pixels (times 24, shifted right by 8), subtracts the parallax scroll
        // and adds the screen offset.
        screenPosX = (((x - anchorX) *24) >>8) - GameScreen2.parallaxX + GameScreen.offsetX;
        screenPosY = (((y - anchorY) *24) >>8) - GameScreen2.parallaxY + GameScreen.offsetY;
    }

    public final void attachTo(Sprite newParent, int left, int top) {
        // Inserts this between newParent and its current child, which then hangs below this and
        // replaces this sprite's previous child.
        if(newParent.child != null) {
            newParent.child.parent = this;
            child = newParent.child;
            newParent.child = this;
            parent = newParent;
        } else {
            newParent.child = this;
            parent = newParent;
        }
        offsetX = left;
        offsetY = top;
        this.x = newParent.x + left;
        this.y = newParent.y + top;
        velX = newParent.velX;
        velY = newParent.velY;
        stopped= false;
    }

    public final void detach() {
        if (parent != null) {
            // Clears the parent's whole child link; anything below this stays attached to this.
            parent.child = null;
            parent = null;
        }
    }

    public final Sprite removeChild() {
        if (child != null) {
            child.parent = null;
            Sprite removed = child;
            child = null;
            return removed;
        }
        return null;
    }

    public final boolean overlaps(Sprite src) {
        // Compares hit-box centres with the sum of half widths, then vertical centres raised by
        // half height with the sum of half heights; both vertical terms use this sprite's anchorY.
        int distX = x + hitBox[0];
        int distY = src.x + src.hitBox[0];
        if ((Math.abs(distY - distX) <= (hitBox[2] + src.hitBox[2]))) {
            distX = y + anchorY - hitBox[4];
            distY = src.y + anchorY - src.hitBox[4];
            if ((Math.abs(distY  - distX) <= (hitBox[4] + src.hitBox[4]))) {
                return true;
            }
        }
        return false;
    }

    public boolean onCollide(Sprite ac) {
        return false;
    }

    public final boolean touches( Sprite ac ) {
        // Tests the other sprite's position as a point against this hit box, which spans hitBox[4]
        // on each side of a centre hitBox[4] above y.
        int centerX = x + hitBox[0];
        if ((Math.abs(ac.x - centerX) <= hitBox[2])) {
            int centerY = y - hitBox[4];
            if((Math.abs(ac.y - centerY) <= hitBox[4])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the step from the previous to the current position entered a solid tile; the
     * position is then pulled back just inside the previous cell on the blocked axis and that
     * velocity is reflected. threshold is the largest speed after the bounce at which a downward
     * landing marks the sprite stopped.
     */
    public final boolean moveWithCollision(int threshold) {
        int c = x >> 8;
        int r = y >> 8;
        int last_c = prevX >> 8;
        int last_r = prevY >> 8;
        int dx = x - prevX ;
        int dy = y - prevY;

        // A move inside one cell can't enter a new tile.
        if ((c == last_c) && (r == last_r)) {
            return false;
        }
        if ((c != last_c) && (r != last_r)) {
            // diagonal move: decide which axis is crossed first
            int edgeX;
            // Picks the cell edges the path crosses on each axis.
            if(c < last_c) {
                edgeX = (last_c)<<8;
            } else {
                edgeX = (last_c+1)<<8;
            }
            int edgeY;
            if(r< last_r) {
                edgeY = (last_r)<<8;
            } else {
                edgeY = (last_r+1)<<8;
            }

            // Cross product of the step with the vector to the crossed corner; after the sign flip
            // below, a positive value means the vertical edge is reached first.
            int alpha = (edgeX - prevX) * dy - (edgeY - prevY) * dx;
            if ((r > last_r) != (c < last_c)) {
                alpha = -alpha;
            }
            if (alpha  > 0) {
                // The vertical edge comes first: if it blocks, the vertical move is still resolved
                // in the old column; otherwise the diagonal cell decides.
                if (worldCollX(c, last_c, last_r)) {
                    worldCollY(last_c, r, last_r, threshold);
                    return true;
                }
                return worldCollY(c, r, last_r, threshold);
            }
            // The horizontal edge comes first, mirroring the branch above.
            if (worldCollY(last_c, r, last_r, threshold)) {
                worldCollX(c, last_c, last_r);
                return true;
            }
            return worldCollX(c, last_c, r);
        }
        if (c != last_c) {
            return worldCollX(c, last_c, r);
        }
        return worldCollY(c, r, last_r, threshold);
    }

    private boolean worldCollX(int c, int last_c, int r) {
        if (GameScreen2.isSolid(c, r)) {
            if (last_c < c) {
                // Snaps to one unit inside the previous cell: moving right out of column 3 gives x
                // = 1023.
                x = ((last_c + 1) << 8) - 1;
            } else {
                x = (last_c << 8) + 1;
            }
            // Reverses the speed scaled by restitution out of 256: velX 100 with restitution 128
            // becomes -50.
            velX  = -((velX * restitution)>>8);
            return true;
        }
        return false;
    }

    private boolean worldCollY(int c, int r, int last_r, int threshold) {
        if (GameScreen2.isSolid(c, r)) {
            velY = -((velY * restitution)>>8);
            if (last_r < r) {
                y = ((last_r + 1) << 8) - 1;
                // Only downward landings can stop the sprite, tested on the speed after the
                // bounce.
                if(Math.abs(velY) <= threshold) {
                    stopped = true;
                }
            } else {
                y = (last_r << 8) + 1;
            }
            return true;
        }
        return false;
    }

    public final int distanceSquared(Sprite src) {
        if(src != null) {
            int dx = this.x - src.x;
            int dy = this.y - src.y;
            // Squared distance in world units, or -1 for null; a gap above about 46340 units on
            // one axis exceeds int range.
            return dx * dx + dy * dy;
        }
        return -1;
    }
}
