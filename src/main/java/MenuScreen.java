import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * First screen shown by Main. It has nothing of its own: once shown it hands the display to the
 * game canvas, which holds loading, splash and the menus.
 */
public final class MenuScreen extends Canvas {

	private final Main main;
	private final StarGameCanvas gameView;

	public MenuScreen(final Main main, final StarGameCanvas gameView) {
		this.main = main;
		this.gameView = gameView;
	}

	protected final void showNotify() {
		Display.getDisplay(this.main).setCurrent(this.gameView);
	}

	protected final void paint(final Graphics g) {
	}
}
