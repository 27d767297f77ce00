/*
 * Platform entry point: startApp creates and initialises the GameScreen and shows it, printing any
 * exception; destroyApp stops sound, saves the game, then tells the platform it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class darklightMIDlet extends MIDlet {

	private Display display;

	public void startApp() {
		try {
			display = Display.getDisplay(this);
			GameScreen view = new GameScreen();
			view.init(this);
			Thread.yield();
			display.setCurrent(view);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		SpinWheelScreen.stopAllPlayers();
		SpinWheelScreen.stopMusic();
		SpinWheelScreen.saveGame();
		display = null;
		System.gc();
		notifyDestroyed();
	}
}
