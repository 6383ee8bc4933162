/*
 * Sprite holding per-effect timers and flags (reversed controls, height lock, speed up, slow
 * down), movement direction and a frame index; its constructor casts width and height through
 * byte.
 */
import javax.microedition.lcdui.Image;

public final class Character extends Sprite {

	public int reverseTime = 0;
	public int heightLockTime = 0;
	public int speedUpTime = 0;
	public int slowDownTime = 0;
	public byte dirX = 0;
	public byte dirY = 0;
	public int frameIndex = 0;
	
	boolean controlsReversed = false;
	boolean heightLocked = false;
	boolean speedUp = false;
	boolean slowDown = false;
	
	public Character(final Image image, final int width, final int height) {
		this.image = image;
		this.width = (byte)width;
		this.height = (byte)height;
	}
}
