import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

	public int x = 0;
	public int y = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int scale = 0;
	public boolean collected = false;
	public boolean visible = true;
	/**
	 * nextFrame has no upper bound; past 127 it wraps to -128.
	 */
	public byte frame;
	public int width;
	public int height;
	public Image image;
	public int spawnTime = 0;
	int kind;
	
	public final void setImage(final Image image) {
		this.image = image;
	}

	public final void setScale(final int scale) {
		this.scale = scale;
	}

	public final void setFrame(final int frame) {
		this.frame = (byte)frame;
	}

	/**
	 * Boxes must overlap by at least one pixel. For example, x 0 width 10 against x 10 does not
	 * collide.
	 */
	public final boolean collidesWith(final Sprite other) {
		return this.x < other.x + other.width && other.x < this.x + this.width && this.y < other.y + other.height && other.y < this.y + this.height;
	}

	public final void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public final void nextFrame() {
		++this.frame;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void translate(final int dx, final int dy) {
		this.x += dx;
		this.y += dy;
	}

	/**
	 * Frames lie side by side in one strip. Frame n is shown by shifting it n widths left under a
	 * clip of the sprite's box, and the clip stays set afterwards.
	 */
	public void paint(final Graphics g) {
		if (this.visible) {
			g.setClip(this.x, this.y, this.width, this.height);
			g.drawImage(this.image, this.x - (this.frame * this.width), this.y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
