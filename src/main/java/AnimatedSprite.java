/*
 * Steps a sprite through the frames of a SpriteSheet, or through an optional byte array of frame
 * ids, and draws the current frame. Separately, setFrames lays that array out as a grid. update
 * adds 256 to layoutData on each call and moves the 1-based, signed frameIndex forward by the
 * quotient with frameDelay. It loops under flag 128 or clamps otherwise, and sets flag 64 in
 * either case. A frameSet must be set before calling update, paint or the size getters.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Animator {
	
	public byte[] frames = null;
	public byte frameIndex = 0;
	/**
	 * Holds the animation accumulator in normal mode. In grid mode the top bit is set, the low
	 * byte holds frames per row and the next byte holds the row count.
	 */
	private int layoutData = 0;
	public byte transform = 0;
	public SpriteSheet frameSet = null;
	public int frameDelay = 0;
	
	public AnimatedSprite() {}
	
	public AnimatedSprite(SpriteSheet f){
		this.setFrameSet(f);
	}
	
	public void setFrameSet(SpriteSheet frameSet){
		this.frameSet = frameSet;
		this.layoutData = 0;
		this.frames = null;
		this.frameIndex = 1;
	}
	
	public void reset(){
		super.reset();
		this.layoutData = 0;
		this.frameIndex = 1;
		this.frames = null;
		this.frameDelay = 0;
		this.setFlag(128, true);
	}
	
	public void update(){
		if(this.frameDelay != 0 && this.frameIndex != 0){
			this.layoutData += 256;
			// With frameDelay 512 a frame advances every second call, and with 128 two frames
			// advance per call. A negative delay runs backwards.
			int drift = this.layoutData / this.frameDelay;
			if(drift != 0){
				int seqLength = this.frames == null ? this.frameSet.frameCount : this.frames.length;
				int pos = this.frameIndex < 0? -this.frameIndex : this.frameIndex;
				pos = pos - 1;
				pos += drift;
				if(drift > 0){
					// For example, with 4 frames at index 4, pos becomes 3+1=4, which wraps to 0
					// when looping and gives index 1.
					if(pos >= seqLength){
						if(this.hasFlag(128))
							pos = pos % seqLength;//循环
						else
							pos = (byte)(seqLength - 1);//停在顶层
						this.setFlag(64, true);
					}//end if 3
				}else if(pos < 0){
					// Backward wrap: with 4 frames, pos -1 becomes (4 + -1 % 4) % 4 = 3.
					if(this.hasFlag(128))
						pos = (byte) ((seqLength + (pos % seqLength)) % seqLength);//从顶层重放动画
					else
						pos = 0;//停在底部
					this.setFlag(64, true);
				}//end if 2
				this.layoutData = 0;
				pos += 1;
				if(this.frameIndex < 0)
					pos = -pos;
				this.frameIndex = (byte) pos;
			}//end if 1
		}
	}
	//获取当前帧ID
	public final int getCurrentFrame() {
		final int frameIndex;
		// Without a frames array the index itself is the frame id. Otherwise it picks the entry at
		// |index|-1, negated when the index is negative.
		if(this.frames == null)
			frameIndex = this.frameIndex;
		else if(this.frameIndex < 0)
			frameIndex = -this.frames[-this.frameIndex - 1];
		else 
			frameIndex = this.frames[this.frameIndex - 1];
		return frameIndex;
	}
	/**
	 * 绘制精灵，平铺模式下按行排列帧
	 * @param xPos
	 * @param yPos
	 */
	public void paint(Graphics g, int xPos, int yPos){
		if((this.layoutData & 0x80000000) != 0){
			int xStartPos = xPos;
			final int limit = this.layoutData & 0x000000FF;//每行帧数
			int column = 0;
			for(int i = 0;i < this.frames.length;i++){
				this.frameSet.drawFrame(g, xPos, yPos, this.frames[i], 0);
				xPos += this.frameSet.frameBox[2];
				if(++column == limit){//到达行尾时换行
					column = 0;
					xPos = xStartPos;
					yPos += this.frameSet.frameBox[3];
				}
			}
		}else if(GameScreen.overlapsBox(xPos, yPos, this.frameSet.frameBox)){
			this.frameSet.drawFrame(g, xPos, yPos, this.getCurrentFrame(), this.transform);//DRAW SPRITE
		}
	}
	
	public int getHeight(){
		if((this.layoutData & 0x80000000) != 0){
			//(行数量 * 框小)
			final int rowCount = (this.layoutData >>> 8) & 0x000000FF;
			return rowCount * this.frameSet.frameBox[3];
		}
		return this.frameSet.frameBox[3];
	}
	
	public int getWidth(){
		if((this.layoutData & 0x80000000) != 0)
			return ((this.layoutData & 0x000000FF) * this.frameSet.frameBox[2]);
		return this.frameSet.frameBox[2];
	
	}
	/**
	 * 设置平铺显示的帧数组
	 * @param frames	帧数组
	 * @param stride
	 */
	public final void setFrames(byte[] frames, int stride) {
		this.setFlag(256, true);
		// For example, 7 frames with stride 3 gives (7+2)/3 = 3 rows, so getWidth and getHeight
		// cover three frames each way. stride must be between 1 and 255.
		this.layoutData = 0x80000000 | stride | ((frames.length + stride - 1) / stride) << 8;
		this.frames = frames;
	}
}
