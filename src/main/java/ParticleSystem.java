/*
 * Simulates a pool of particles kept in one flat int array with nine ints per slot: [0] life
 * counter (positive means active), [1],[2] position with eight fractional bits, [3],[4] velocity,
 * [5] packed animation delay and frame, [6],[7] screen position, [8] start delay.
 * allocateParticles must run first. spawn and spawnAlongLine fill free slots, update moves
 * particles and recomputes the system's bounds, and drawParticles draws either frames or, in trail
 * mode, linked lines. setFlags and setFrame configure behaviour and frame size.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem extends Sprite {

	public static final int PARTICLE_ATTACHED = 0x0000;
	
	public static final int PARTICLE_SPARKLE = 0x0001;
	
	public static final int PARTICLE_TRAIL = 0x0002;
	
	public static final int FLAG_WIND_EFFECT = 1;
	
	public static final int FLAG_PING_PONG = 2;
	
	public static final int FLAG_TERRAIN_COLLISION = 4;
	
	public static final int FLAG_DAMPING = 8;
	
	public static final int FLAG_ANIMATED = 16;
	
	private int particleCount;//粒子数
	private int[] particles;
	
	public int mode;//粒子模型 
	
	/**
	 * Velocity is multiplied by friction/256 each tick, so 256 keeps the speed unchanged.
	 */
	public int friction;//摩擦系数
	
	public int bounceFactor;
	
	public int colorA;
	
	public int colorB;
	
	/**
	 * Set by update when no particle moved in a tick; drawing is skipped while it is true.
	 */
	private boolean finished;
	private boolean pingPong;
	private boolean animated;
	private boolean damping;
	private boolean collideTiles;
	private boolean useWind;

	
	private SpriteSheet frameSet;
	
	public int frameDelay;//动画帧延迟
	
	/**
	 * Frame box converted to particle units: x, y, width, height, then half width and half height.
	 */
	private int[] frameBounds = {0,0,0,0,0,0};
	private int halfFrameW,halfFrameH;//实体（画面图形）坐标
	
	public ParticleSystem() {
		super.state = 3;
		// A bounce keeps 224/256 of the vertical speed.
		bounceFactor = 224;//反弹极限
	}
	
	public void allocateParticles(int count){
		this.particleCount = count;
		// A new array is all zeros, so every slot starts free.
		this.particles = new int[9 * count];
	}
	
	public void dispose() {
		this.frameSet = null;
		this.particles = null;
	}
	
	public void update() {
		if(super.alive){
			int minX = 0, minY = 0, maxX = 0, maxY = 0;
			boolean empty = true;
			for(int i = 0,temp=0;temp < this.particleCount;temp++){
				if(this.particles[i+0] > 0){
					// A slot still in its start delay only counts down. Once the delay is over,
					// the inherited gravity is added to the y velocity if the wind flag is set.
					if(this.particles[i+8] > 0){
						this.particles[i+8] -= 1;
					}else{
						//施加风力影响
						if(this.useWind)
							this.particles[i+4] += gravity;
						//施加自身速度
						super.x += super.velX;
						super.y += super.velY;
						//对粒子加以摩擦
						if(this.damping){
							this.particles[i+3] = (this.particles[i+3] * this.friction) >> 8;
							this.particles[i+4] = (this.particles[i+4] * this.friction) >> 8;
						}
						// Ping-pong systems count life down toward zero, which frees the slot.
						// Other systems count it up.
						if(this.pingPong)
							this.particles[i+0] -= 1;
						else
							this.particles[i+0] += 1;
						
						//帧动画滞下一帧
						if(this.animated && this.frameSet != null){
							// [5] keeps the countdown in bits 8-15 and the frame in the low byte.
							// When the countdown reaches zero the frame advances, and the delay
							// reloads from frameDelay.
							int delay = (this.particles[i+5] & 0x0000FF00) >> 8;
							int frame = this.particles[i+5] & 0x000000FF;
							if(delay == 0){
								delay = frameDelay;
								frame ++;
								//判断是否在当前帧 
								if(this.useFrames){
									if(frame >= this.frameSet.frameSequences[this.seqIndex].length){
										// Past the last frame, a non-ping-pong particle is freed
										// by zeroing its life, while a ping-pong one restarts at
										// frame 0.
										if(!pingPong)
											this.particles[i+0] = 0;
										else
											frame = 0;//滞第一帧
									}
								}else{
									if(frame >= this.frameSet.frameCount){
										if(!pingPong)
											this.particles[i+0] = 0;
										else
											frame = 0;	
									}
								}
							}else{
								delay--;
							}
							this.particles[i+5] = ((delay & 0x000000FF) << 8) | (frame & 0x000000FF);
						}
						
						// Keeps only the whole-tile part of the old y, so the collision test below
						// runs only when a particle crosses downward into a new tile row.
						int collideOldY = this.particles[i+2] & 0xFFFFFF00;//旧Y位置
						if(this.mode == PARTICLE_SPARKLE){
							
							// Sparkles are freed once they leave the viewport plus a 256-unit
							// margin.
							if(this.particles[i+1] <= GameScreen2.viewport[0] + GameScreen2.viewport[2] + 256 &&
								 this.particles[i+2] <= GameScreen2.viewport[1] + GameScreen2.viewport[3] + 256	&&
								 this.particles[i+1] >= GameScreen2.viewport[0] - 256 &&
								 this.particles[i+2] >= GameScreen2.viewport[1] - 256){
								
								// The low 16 bits of [0] store a wander angle offset by 32768.
								// Each tick adds a random step between -256 and 255, then clamps
								// the result to ±2048. Bit 16 keeps [0] positive so the slot stays
								// alive.
								int angle = ((this.particles[i+0] & 0x0000FFFF)- 32768);//当前粒子偏转角
								angle += (Animator.random.nextInt() & 0x000001FF) - 256;//每次偏转改变角度
								if(angle < -2048)
									angle = -2048;
								if(angle > 2048)
									angle = 2048;
								this.particles[i+0] = (angle + 32768) | 0x00010000;
								
								//模拟转弯处 速度半径
								this.particles[i+3] += GameScreen2.sparkleDriftX+((GameScreen2.sparkleDriftX * angle) >> 10);
								// ra is the x speed clamped to ±16. Sideways speed reduces the
								// vertical push by (16-|ra|)/16.
								int ra =  this.particles[i+3];
								if(ra > 16)
									ra = 16;
								if(ra < -16)
									ra = -16;
								//在转向中增加速度
								this.particles[i+4] += (GameScreen2.sparkleDriftY  * (16 - Math.abs(ra))) >> 4;
								// Picks the frame from ra: -16 gives frame 0 and +16 gives
								// frameCount-1.
								this.particles[i+5] = ((ra + 16)*(this.frameSet.frameCount - 1)) >> 5;
								//在速度中加入摩擦力
								this.particles[i+3] = (this.particles[i+3] * this.friction) >> 8;		
								// The vertical damping factor runs from 160/256 when ra is 0 up to
								// 192/256 when |ra| is 16.
								this.particles[i+4] = (this.particles[i+4] * (160+(Math.abs(ra) << 1))) >> 8;
								
							}else{
								//脱离显示区域
								this.particles[i+0] = 0;
							}
						}
						//移动
						this.particles[i+1] += this.particles[i+3];
						this.particles[i+2] += this.particles[i+4];
						int comx = this.particles[i+1];
						int comy = this.particles[i+2];
						//瓦片覆盖
						if(this.collideTiles && (this.particles[i+2] & 0xFFFFFF00) > collideOldY){
							if(GameScreen2.isSolid(comx >> 8, comy >> 8)){
								comy &= 0xFFFFFF00;
								// Places the particle one unit above the top of the solid tile,
								// then reverses and scales its y speed.
								this.particles[i+2] = comy - 1;
								this.particles[i+4] = -((this.particles[i+4] * this.bounceFactor) >> 8);
							}
						}
						//重置界限框
						if(empty){
							maxX = comx;minX = comx;
							maxY = comy;minY = comy;
							empty = false;
						}else{
							if(comx < minX)
								minX = comx;
							else
								if(comx > maxX)maxX = comx;
							if(comy < minY)
								minY = comy;
							else
								if(comy > maxY)maxY = comy;
						}
						
						// Screen position is (centre minus half frame) scaled by 24/256, minus the
						// parallax offset. setFrame uses the inverse scale.
						this.particles[i+6] = ((((comx - this.halfFrameW) * 24) >> 8) - GameScreen2.parallaxX);
						this.particles[i+7] = ((((comy - this.halfFrameH) * 24) >> 8) - GameScreen2.parallaxY);
					}
				}
				i += 9;
			}
			//收集数据
			this.finished = empty;
			// Bounds cover the particle centres, padded by the frame size when any particle moved.
			// Entries 4 and 5 are half the width and height.
			super.bounds[0] = minX;
			super.bounds[1] = minY;
			super.bounds[2] = maxX - minX;
			super.bounds[3] = maxY - minY;
			
			if(!empty){
				super.bounds[0] -= this.frameBounds[4];//得出x坐标
				super.bounds[1] -= this.frameBounds[5];//得出y坐标
				super.bounds[2] += this.frameBounds[2];
				super.bounds[3] += this.frameBounds[3];
			}
			super.bounds[4] = super.bounds[2] >> 1;
			super.bounds[5] = super.bounds[3] >> 1;
			super.update();
		}
	}
	
	/**
	 * Draws only live, unfinished systems with onGround set. skipCarried suppresses a system that
	 * has a parent.
	 */
	public void draw(Graphics g, boolean skipCarried){
		if(skipCarried && super.parent != null)
			return;
		if(super.alive && !this.finished){
			if(super.onGround)
				this.drawParticles(g);
		}
	}
	
	/**
	 * Draws the system like draw, but only when it has no parent.
	 */
	public void drawChild(Graphics g) {
		if(super.parent != null)
			return;
		if(super.alive && !this.finished){
			if(super.onGround)
				this.drawParticles(g);
		}
	}
	/**
	 * 绘制粒子
	 * @param g
	 */
	public void drawParticles(Graphics g) {
		int i = 0;
		if(this.mode != PARTICLE_TRAIL){
			//绘制静态粒子
			for(int c = 0;c < this.particleCount;c++){
				if(this.particles[i+0] > 0 && this.particles[i+8] == 0){
					int comx = this.particles[i+6];
					// -6581 is the marker spawn writes before update has computed a screen
					// position. Such particles are not drawn.
					if(comx != -6581 ){
						int comy = this.particles[i+7];
						int frame = 0;
						int ref2 = this.particles[i+5] & 0x000000FF;
						// With sequences, an index past the sequence end, or a looked-up id above
						// frameCount, falls back to frame 0. Without sequences the stored frame is
						// shifted to a 1-based id.
						if(this.useFrames){
							if(ref2 < this.frameSet.frameSequences[this.seqIndex].length
									&& (frame = this.frameSet.frameSequences[this.seqIndex][ref2]) > this.frameSet.frameCount)
								frame = 0;
						}else
							frame = ref2 + 1;
						this.frameSet.drawFrame(g, comx, comy, frame, 0);
					}
				}
				i += 9;
			}
		}else{
			//线模式
			int tempx = 0,tempy = 0,rc = 0,rn=0;
			// In trail mode, a particle with bit 7 of [5] set is joined to the previous active
			// particle by a centre line and two lines offset by ±1. A particle without that bit
			// starts a new chain and sets its colours.
			for(int c = 0;c < this.particleCount-1;c++){
				if(this.particles[i+0] > 0){
					//如果起始点相连
					if((this.particles[i+5] & (1 << 7)) != 0){
						g.setColor(rn);
						g.drawLine(tempx, tempy+1, this.particles[i+6], this.particles[i+7]+1);//外
						g.drawLine(tempx, tempy-1, this.particles[i+6], this.particles[i+7]-1);//内
						g.setColor(rc);
						g.drawLine(tempx, tempy, this.particles[i+6], this.particles[i+7]);
					}else{
						//不相连执行颜色渐变
						int blend = (this.particles[i+0] << 6) + 64;
						if(blend > 256)
							blend = 256;
						rc = Animator.lerp(0, this.colorA, blend);
						rn = Animator.lerp(0, this.colorB,blend);
					}
					tempx = this.particles[i+6];
					tempy = this.particles[i+7];
				}
				i += 9;
			}
		}
	}
	
	/**
	 * 在直线上产生定量的粒子
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param ammount
	 * @param count
	 */
	public void spawnAlongLine(int startX, int startY, int endX, int endY, int ammount, int count){
		// Searches for count consecutive free slots and fills them with a chain spaced evenly from
		// start to end. If no such run exists, nothing is spawned. count must be at least 2, since
		// count-1 is a divisor.
		boolean inRun = false;
		int runLength = 0;
		int runStart = 0;
		int k = 0;
		for(int i = 0;i < this.particleCount;i++){
			if(this.particles[k + 0] == 0){
				if(!inRun){
					inRun = true;
					runStart = i;
					runLength = 1;
				}else{
					runLength++;
				}
				if(runLength == count){
					k = runStart * 9;
					// For example, start 0, end 10 and count 3 give a step of 2560/2 = 1280, which
					// places particles at 0, 5 and 10.
					int incrX = ((endX - startX) << 8) / (count - 1);
					int incrY = ((endY - startY) << 8) /(count - 1);
					for(int j = 0;j < count;j++){
						boolean twinkle;
						// Only the first particle leaves bit 7 clear, so it starts the chain. The
						// end points sit exactly on the line with zero speed.
						if(j == 0){//序列开始。
							this.particles[k + 5] = 0;
							twinkle = false;
						}else{
							this.particles[k + 5] = 128;
							twinkle = true;
							if(j == count - 1)//最后一个。
								twinkle = false;
						}
						
						int xPos = startX + ((incrX * j) >> 8);
						int yPos = startY + ((incrY * j) >> 8);
						
						if(twinkle){
							// Inner particles are jittered by between -64 and 63 units and given
							// speeds between -16 and 15.
							this.particles[k + 1] = xPos + ((((Animator.random.nextInt() & 0x000001FF) - 256) *64) >> 8);
							this.particles[k + 2] = yPos + ((((Animator.random.nextInt() & 0x000001FF) - 256) * 64) >> 8);
							this.particles[k + 3] = (((Animator.random.nextInt() & 0x000001FF) - 256) * 16) >> 8;//X 轴模拟风 速到
							this.particles[k + 4] = (((Animator.random.nextInt() & 0x000001FF) - 256) * 16) >> 8;//Y 轴模拟风 速到
						}else{
							//起始or终止点
							this.particles[k + 1] = xPos;
							this.particles[k + 2] = yPos;
							this.particles[k + 3] = 0;//X轴无移动速度
							this.particles[k + 4] = 0;//Y轴无移动速度
						}
						this.particles[k + 0] = ammount;//设置初始粒子寿命
						k += 9;//序列增加九 #块
					}
					return;
				}
			}else{
				if(inRun)
					inRun = false;
			}
			k += 9;
		}
		
	}
	
	/**
	 * Activates the first free slot. A call with no free slot, or with a life of zero or less,
	 * spawns nothing.
	 */
	public void spawn(int startX, int startY, int speedX, int speedY, int ammount, int delay){
		if(ammount > 0){
			int d = 0;
			for(int i = 0;i < this.particleCount;i++){
				//帧中可用于粒子的空间。
				if(this.particles[d+0] == 0){
					this.particles[d+8] = delay;//放置延迟
					this.particles[d+1] = startX;//开始点
					this.particles[d+2] = startY;
					this.particles[d+3] = speedX;//速到
					this.particles[d+4] = speedY;
					this.particles[d+6] = -6581;
					// Starting the countdown at frameDelay holds the first frame for that many
					// ticks.
					this.particles[d+5] = this.frameDelay << 8;
					this.particles[d+0] = ammount;//设置初始粒子寿命
					break;
				}
				d += 9;
			}
		}
	}
	
	public void setFrame(SpriteSheet frames, int index, boolean freemode){
		if(frames != null){
			this.frameSet = frames;
			if(this.frameSet.frameSequences != null)
				super.useFrames = true;
			else
				super.useFrames = false;
			// Converts the frame box into particle units by the inverse of the 24/256 screen
			// scale. For example, a width of 24 becomes 256.
			this.frameBounds[0] = (this.frameSet.frameBox[0] << 8) / 24;
			this.frameBounds[1] = (this.frameSet.frameBox[1] << 8) / 24;
			this.frameBounds[2] = (this.frameSet.frameBox[2] << 8) / 24;
			this.frameBounds[3] = (this.frameSet.frameBox[3] << 8) / 24;
			this.frameBounds[4] = this.frameBounds[2] >> 1; 	//一半宽度 x
			this.frameBounds[5] = this.frameBounds[3] >> 1;		//一半高度  y
			this.halfFrameW = this.frameBounds[4];
			this.halfFrameH = this.frameBounds[5];
		}
	}
	/**
	 * 设定规则
	 * @param flags
	 */
	public void setFlags(int flags){
		// Maps each flag bit to its switch. Of the flags, only bit 0x80 is kept in the inherited
		// attributes.
		this.useWind = (flags & FLAG_WIND_EFFECT) != 0;
		this.pingPong = (flags & FLAG_PING_PONG) != 0;
		this.collideTiles = (flags & FLAG_TERRAIN_COLLISION) != 0;
		this.damping = (flags & FLAG_DAMPING) != 0;
		this.animated = (flags & FLAG_ANIMATED) != 0;
		//指定图层 0x80帧集
		super.attributes = flags & 0x80;
	}
}
