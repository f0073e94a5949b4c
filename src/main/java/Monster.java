/*
 * Simulates and draws the game's non-hero objects, whose kind selects behaviour bits, damping and
 * bounce from the static tables through setType. Each update counts down lifetimes, adds gravity,
 * moves and damps the velocity (positions are in 1/256-cell units) and advances the animation. It
 * then resolves the move against the tile map, spawning particles or queuing sounds on impact, and
 * Sprite.update refreshes the occupied-cell masks. die and checkCollisions remove the monster; a
 * kind 1 death also shakes the screen, clears nearby tiles and pushes nearby heroes away. draw
 * renders a piece shape, a looping animation with a countdown marker, or a plain frame depending
 * on kind, and needs a sheet from setFrame.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Sprite {

    /**
     * Behaviour bits indexed by kind: the low seven become the collision flags, 4 tries the tile
     * map first, 256 adds gravity, 512 expires on the timer, 1024 damps velocity, 2048 expires at
     * animation end, 4096 keeps updating while carried, 8192 dies on a wall hit and 16384 dies
     * outside the viewport; for example 5901 = 4096+1024+512+256+13.
     */
    private static int[] M_ATTRIBUTES = {0, 5901, 520, 520, 528, 1043, 0};
    /**
     * Multipliers out of 256 applied under bit 1024; 232 keeps about 90.6% of the speed on each
     * update.
     */
    private static final int[] M_X_DAMPING = {0, 232, 232, 232, 232, 0, 0};
    private static final int[] M_Y_DAMPING = {0, 220, 179, 179, 179, 248, 0};
    /**
     * Bounce factor out of 256 copied into restitution; 256 reflects the full speed and 128 half
     * of it.
     */
    private static final int[] M_RESTITUTION = {0, 248, 256, 256, 256, 128, 0};
    private SpriteSheet sheet;
    public boolean wasStopped;
    /**
     * Scratch values: [0] is a countdown that drawHealth shows, [1] and [2] choose the drawn piece
     * shape, and [3] is the looping animation cel.
     */
    public int[] counters = new int[5];

    public Monster() {
        super();
        state = 2;
    }

    public final void dispose() {
        sheet = null;
        counters = null;
    }

    public final void update() {
        // Runs only for living monsters that are free or have bit 4096, so a carried monster
        // without that bit is frozen.
        if (alive && (parent == null || (attributes & 4096) != 0)) {
        	switch (kind) {
                case 1:
                	// Trail puffs come every second global tick while moving and every fourth once
                	// stopped; the seed's two low nibbles give each puff a jitter of -8..7 per
                	// axis.
                	if ((GameScreen2.idleTicks & ((stopped)? 3 : 1))== 0) {
	                	int seed = random.nextInt();
	                    ((ParticleSystem)GameScreen2.sprites[GameScreen2.doorStart]).spawn(x, y, velX + (seed & 15) - 8, velY + ((seed & 240) >> 4) - 8, 1, 0);
                	}
                    break;
                case 2:
                case 3:
                case 4:
                    if (counters[0]> 0) {
                        // When the countdown reaches zero, 1280 sets bits 256 and 1024, switching
                        // on gravity and damping.
                        if (--counters[0]== 0) attributes|=1280;
                    }
                    break;
                default:
                    break;
            }
        	if ((attributes & 512) != 0) {
            	// Expires once the timer drops below zero and skips movement for this update.
            	if (--timer < 0) {
            		die();
                    return;
            	}
        	}
    		// Carried monsters with bit 4096 still ran the trail and timer above, but their
    		// position comes from the carrier through syncToParent.
    		if (parent != null) return;
	        if((attributes & 256) != 0) {
	        	velY+=gravity;
	        }
	        x+= velX;
	        y+= velY;
    		if((attributes & 1024) != 0) {
	        	// Negative speeds are scaled by magnitude so rounding goes toward zero on both
	        	// sides: -100 gives -90, while shifting -23200 directly would give -91.
	        	if (velX < 0) velX = -((-velX * M_X_DAMPING[kind]) >> 8); else velX = (velX * M_X_DAMPING[kind]) >> 8;
	        	if (velY < 0) velY = -((-velY * M_Y_DAMPING[kind]) >> 8); else velY = (velY * M_Y_DAMPING[kind]) >> 8;
	        }
    		if((attributes & 2048 ) != 0) {
	        	if (sheet != null) {
			    	// Animation advances on updates where the timer is even; the monster dies once
			    	// tick runs past the sequence length, or past frameCount frames after
			    	// startFrame.
			    	if ((timer & 1)== 0) {
			            tick++;
	                    if(useFrames) {
	                    	if (tick > sheet.frameSequences[seqIndex].length ) alive = false;
	                    } else {
	                        if (tick - startFrame > sheet.frameCount ) alive = false;
	                    }
			    	}
	        	}
	        }
            // Cleared before collision so that worldCollY can set it again on a slow landing this
            // update.
            stopped = false;
	        if ((flags & 1)!= 0) {
                if((attributes & 4)!= 0) {
                    if(GameScreen2.tileMap.collideWith(this)) {
                    	// The impact sound is only for kind 1 hitting the map with velY below -16.
                    	if (velY < -16 && kind == 1) {
                            GameScreen2.queueSound(131075);
                        }
                    } else {
                        if (moveWithCollision(64)) {
                            if ((attributes & 8192) != 0) {
                            	die();
                            } else if ((!stopped || !wasStopped) && kind == 1) {
                            	GameScreen2.queueSound(131075);
                            }
                        }
                    }
	            } else {
                    // Other kinds puff two dust particles 128 units (half a cell) to the left,
                    // with x speed -96..95 and y speed -16..15 from two 9-bit fields of one random
                    // value.
                    if(moveWithCollision(64) && (!stopped || !wasStopped)) {
   	        			for (int i = 0; i < 2; i++) {
                            int rd = random.nextInt();
                            ((ParticleSystem)GameScreen2.sprites[GameScreen2.doorStart]).spawn(x-128, y, (((rd & 511) - 256)* 96) >> 8, ((((rd & 0x1ff000) >> 12)- 256)* 16) >> 8, 20, 0);
                        }
	            	}
	            }
            }
            if (flags != 0) dirty = true;
            // Kept so the next update can tell a fresh landing from continued resting.
            wasStopped = stopped;
            // Refreshes cellX and cellY from the new position.
            super.update();
        }
    }

    /**
     * Returns true when the contact is consumed. Kind 4 is collected by a hero sprite (state 1,
     * kind 0), which gets onIce before event 3 is raised. Kind 5 blocks such a sprite: it is
     * lifted onto the block or pushed out to the side.
     */
    public final boolean onCollide( Sprite ac ) {
        switch (kind) {
            case 4:
            	if (ac.state == 1 && ac.kind == 0 ) {
            		((Hero) ac).onIce = true;
                    GameScreen2.notifyEvent(3);
            		alive = false;
            		return true;
            	}
            	break;
            case 5:
            	if(ac.state == 1 && ac.kind == 0 ) {
            		if (touches(ac)) {
            			// A sprite whose previous y was larger is set to this y, and if its
            			// previous x was within hitBox[4] of ours nothing more is done.
            			if (ac.prevY > prevY) {
            				ac.y = y;
            				if (Math.abs(prevX - ac.prevX)< hitBox[4]) return true;
            			}
            			// Otherwise it is pushed out sideways to one half width from our x, on the
            			// side it is already on.
            			if (ac.x < x) {
            				ac.x = x - hitBox[2];
            			} else {
            				ac.x = x + hitBox[2];
            			}
            			
                        return true;
                    }
            	}
            	break;
            default:
                break;
        }
        return false;
    }

    public final void die() {
        // Checking alive keeps a second call from replaying the effects; only kind 1 has effects:
        // shake, vibration, three particles in each of two systems with speeds -96..95 per axis, a
        // radius-3 tile clear, a sound and a push.
        if(alive) {
    		detach();
            alive = false;
            if (kind == 1) {
            	GameScreen2.shake(128, 128);
               	GameScreen.vibrateDevice(1000);
                int rd;
        		for (int i = 0; i < 3; i++) {
                    rd = random.nextInt();
                    ((ParticleSystem)GameScreen2.sprites[GameScreen2.pickupStart]).spawn(x, y, (((rd & 511) - 256)* 96) >> 8, ((((rd & 0x1ff000) >> 12)- 256)* 96) >> 8, 20, 0);
                }
    			
        		for (int i = 0; i < 3; i++) {
                    rd = random.nextInt();
                    ((ParticleSystem)GameScreen2.sprites[GameScreen2.balloonStart]).spawn(x, y, (((rd & 511) - 256)* 96) >> 8, ((((rd & 0x1ff000) >> 12)- 256)* 96) >> 8, 20, 0);
                }
        		
        		GameScreen2.tileMap.clearArea(this, 3);
                GameScreen2.queueSound(393217);
                GameScreen.vibrate(512, true);
        		
                int dist;
                for(int i = 0; i < GameScreen2.sprites.length; i++) {
                    if (GameScreen2.sprites[i] != null) {
                        // Compares squared distances against 512*512 to avoid a square root, so
                        // state-1 sprites within 512 units (two cells) get pushed.
                        if (GameScreen2.sprites[i].state == 1 ) {
                            // heroes within range react to the blast
                            if ((dist = GameScreen2.sprites[i].distanceSquared(this))< (512*512)) {
                                ((Hero)GameScreen2.sprites[i]).pushAway(dist, 512, this);
                            }
                        }
                    }
                }
                GameScreen2.notifyEvent(11);
            }
        }
    }

    public final void checkCollisions() {
    	super.checkCollisions();
        // Bit 16384 removes the monster as soon as the viewport test in Sprite.checkCollisions
        // fails, that is once it leaves the view.
        if ((attributes & 16384) != 0) {
        	if (!onGround) die();
        }
    }

    public final void draw(Graphics g, boolean skipCarried ) {
    	if(skipCarried) { 
    		if (parent != null ) return;
    	}
        // Draws only with a sheet, while alive and inside the viewport; Sprite.draw at the end
        // then draws the child chain.
        if ((sheet != null) && (alive) && (onGround)) {
        	switch (kind) {
                case 2:
                	sheet.drawFrame(g, screenPosX, screenPosY, sheet.frameSequences[0][0], 0);
                    // The shape index is pieceShapeRanges at counters[1]*2 plus counters[2]; cells
                    // are tileCols-1 pixels apart so neighbours share a border: tileCols 5 and a
                    // width of 3 cells give w = 1+4*3 = 13.
                    final int tile = GameScreen2.pieceShapeRanges[counters[1] << 1] + counters[2];
                    final int w = 1 + (GameScreen2.tileCols -1) * GameScreen2.shapeTable[tile][1];
                    final int h = 1 + (GameScreen2.tileRows -1) * GameScreen2.shapeTable[tile][2];
                    // Centres the shape inside sheet 2's frame box.
                    int ox = screenPosX + ((GameScreen2.spriteSheets[2].frameBox[2] - w) >>1);
                    int oy = screenPosY +  ((GameScreen2.spriteSheets[2].frameBox[3] - h) >>1);
                    int offset = 4;
                    // Entry 0 is the row count and each row has a (width, column offset) pair from
                    // index 4; rows are stacked, sharing one pixel.
                    for (int l =  0; l < GameScreen2.shapeTable[tile][0]; l++) {
                        final int lw = 1 + (GameScreen2.tileCols -1) * GameScreen2.shapeTable[tile][0 + offset];
                        final int colorX = ox +  GameScreen2.shapeTable[tile][0 + offset + 1] * (GameScreen2.tileCols -1);
                        // Outer rectangle in the base colour, then a shade fill inset by one
                        // pixel, which leaves a border around each row.
                        g.setColor(GameScreen2.tileColors[GameScreen2.shapeTable[tile][3 ]]);
                        g.fillRect(colorX, oy , lw , GameScreen2.tileRows );
                        g.setColor(GameScreen2.tileShades[GameScreen2.shapeTable[tile][3]]);
                        g.fillRect(colorX+1, oy +1, lw -2, GameScreen2.tileRows -2);
                        oy+= GameScreen2.tileRows -1;
                        offset += 2;
                    }
                    drawHealth(g);
                    break;
                case 3:
                case 4:
        			// Advances and wraps the loop cel on every draw, so the animation speed
        			// follows the draw rate.
        			counters[3]++;
        			if (counters[3]>=sheet.frameSequences[0].length) counters[3]= 0;
                	sheet.drawFrame(g, screenPosX, screenPosY, sheet.frameSequences[0][counters[3]], 0);
                	// Overlay cel 0 of sequence 1 for kind 4 and cel 1 for kind 3.
                	sheet.drawFrame(g, screenPosX, screenPosY, sheet.frameSequences[1][((kind == 4)? 0 : 1)], 0);
                    drawHealth(g);
        		    break;
                default:
                	int cel = 0;
                	if(useFrames) {
                		if (tick < sheet.frameSequences[seqIndex].length) {
                            cel = sheet.frameSequences[seqIndex][tick];
        		    	    // Cels above the sheet's frame count fall back to cel 0.
        		    	    if (cel > sheet.frameCount) cel = 0;
        			    }
	        		} else {
	        			// Plus one because sheet frames are numbered from 1, matching
	        			// getFrame(frameIndex + 1) in Sprite.setFrame.
	        			cel = tick + startFrame + 1;
	        		}
	                if (kind != 6) {
	                    sheet.drawFrame(g, screenPosX, screenPosY, cel, 0);
	                } else {
	                	sheet.paintFrame(g, screenPosX, screenPosY, cel, 0, 0, 1);
	                }
                    break;
        	}
            super.draw(g, false);
        }
    }

    /**
     * Shows nothing once counters[0] reaches zero; otherwise it steps through four cels of
     * sequence 2, one per four counts, one frame height above the sprite: counters[0] = 13 gives
     * (13>>2)&3 = 3.
     */
    private void drawHealth(Graphics g) {
        int cel;
        if (counters[0]> 0) {
    	    cel = (counters[0]>>2)  & 3;
            cel = sheet.frameSequences[2][cel];
    		sheet.drawFrame(g, screenPosX, screenPosY - sheet.frameBox[3], cel, 0);
    	}
    }

    public final void setType(int type) {
        super.setType(type);
        // The tables have seven entries, so type must be 0..6.
        attributes = M_ATTRIBUTES[type];
        flags = attributes & 0x7f;
        restitution = M_RESTITUTION[type];
    }

    public final void setFrame(SpriteSheet spriteSheet, int frameIndex, boolean collision) {
        // A null sheet leaves the previous sheet, frame and bounds unchanged.
        if (spriteSheet != null) {
            sheet = spriteSheet;
            super.setFrame(spriteSheet, frameIndex, collision);
            if (spriteSheet.frameSequences != null) {
            	useFrames = true;
            } else {
                useFrames = false;
            }
        }
    }

}
