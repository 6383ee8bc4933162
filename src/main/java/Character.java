import javax.microedition.lcdui.Image;

public final class Character extends Sprite {

	public int velocityX = 0;
	public int velocityY = 0;
	public int timer = 0;
	public int slowTimer = 0;
	public byte dirX = 0;
	public byte dirY = 0;
	public int frameIndex = 0;
	
	boolean onGround = false;
	boolean facingLeft = false;
	boolean dead = false;
	boolean hit = false;
	
	public Character(final Image image, final int width, final int height) {
		this.image = image;
		// Sizes pass through byte, so only -128..127 keep their value; 200 becomes -56.
		this.width = (byte)width;
		this.height = (byte)height;
	}
}
