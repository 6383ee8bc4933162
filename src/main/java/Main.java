/*
 * MIDlet entry point: the constructor stores itself as the static instance, builds the game
 * canvas, hands it to a new menu screen and shows that menu; the lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	
	static Main instance;
	private Display display = null;
    private StarGameCanvas gameView = null;
    
    public static MenuScreen menuScreen;

    public Main() {
    	Main.instance = this;
    	this.display = Display.getDisplay(this);
    	
        this.gameView = new StarGameCanvas(this);
        menuScreen = new MenuScreen(instance, gameView);
        
        this.display.setCurrent(menuScreen);

    }

    protected void startApp() {
    	
    }

    protected void pauseApp() {
        
    }

    protected void destroyApp(boolean unconditional) {
    	
    }
    
    /**
     * Needs the constructor to have run, since it uses the static instance, which it then clears.
     */
    public static void shutdown() {
    	Main.instance.destroyApp(true);
    	Main.instance.notifyDestroyed();
    	Main.instance = null;
    }
}
