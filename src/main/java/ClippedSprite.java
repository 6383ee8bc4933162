/*
 * Sprite that draws only a rectangular window of its image, chosen by an anchor offset, and for
 * kinds above 3 also steps through frames laid side by side.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClippedSprite extends Sprite {

	private int anchorX;
	private int anchorY;
	public byte direction = 0;
	
	public ClippedSprite(final Image image, final int spawnTime, final int kind, final int x, final int y, final int anchorX, final int anchorY, final int width, final int height) {
		this.image = image;
		this.kind = kind;
		this.spawnTime = spawnTime;
		this.x = x;
		this.y = y;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.width = width;
		this.height = height;
	}
	
	public final void paint(final Graphics g) {
		
		// Kinds 1 to 3 show a fixed region; kind 0 or below matches neither branch and draws
		// nothing.
		if (this.kind == 1 || this.kind == 2 || this.kind == 3) {
			
			if (this.visible) {
				g.setClip(this.x, this.y, this.width, this.height);
				
				// Subtracting the anchor moves the image so the wanted region falls inside the
				// clipped box.
				g.drawImage(this.image, this.x - this.anchorX, this.y - this.anchorY, Graphics.TOP | Graphics.LEFT);
			}
		} else if (this.kind > 3 && this.visible) {
			g.setClip(this.x, this.y, this.width, this.height);

			// kinds above 3 are animated strips: shift by the current frame
			g.drawImage(this.image, this.x - this.anchorX - (this.frame * this.width), this.y - this.anchorY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final boolean setVisible(final boolean visible) {
		return this.visible = visible;
	}
}
