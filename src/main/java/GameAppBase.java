/*
 * Serves as the MIDlet entry point. On first start it creates the main canvas, shows it and starts
 * its loop thread; a later start only re-shows whatever was current. Construction checks whether
 * the saved-game record store already exists.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GameAppBase extends MIDlet implements CommandListener {

	public MainCanvas canvas;

	static GameAppBase instance = null;

	static boolean storeAvailable;

	/**
	 * Opens the store without creating it, so storeAvailable is true only when a save store
	 * already exists; the store is closed at once.
	 */
	public static void checkSaveStore() {
		RecordStore storeObj = null;
		try {
			storeObj = RecordStore.openRecordStore("sanguo", false);
			storeObj.closeRecordStore();
			storeAvailable = true;
		} catch (Exception e) {
			storeAvailable = false;
		}
	}

	public GameAppBase() {
		checkSaveStore();
		instance = this;
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		Displayable displayable = Display.getDisplay(this).getCurrent();
		if (displayable == null) {
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		} else {
			Display.getDisplay(this).setCurrent(displayable);
		}
	}

	/**
	 * Any command, whatever its type, exits the application.
	 */
	public void commandAction(Command command, Displayable screen) {
		notifyDestroyed();
	}

	/**
	 * Clears the static references to this MIDlet and to the canvas.
	 */
	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		instance = null;
		MainCanvas.instance = null;
		canvas = null;
	}
}
