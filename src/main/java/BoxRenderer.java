/*
 * Runs the game's frame loop on its own thread as a full-screen GameCanvas. Each pass of about 90
 * ms keeps the backlight on, processes the session if one exists, handles at most one pending key,
 * advances the current screen, then paints and flushes. The screenState value decides what is
 * updated, painted and sent keys: a splash image, an animated scene, the chat screen, the board
 * game or the new-game settings. Key events come in on another thread through a synchronized
 * one-slot buffer, so a newer key overwrites one not yet taken. The loop ends once thread no
 * longer refers to the running thread, and then it sets finished.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BoxRenderer extends GameCanvas implements Runnable {
    /**
     * The loop keeps running only while this field still holds its own thread, so setting any
     * other value stops it after the current pass. The checks before paint and flush skip drawing
     * once it has been replaced.
     */
    public volatile Thread thread = null;
    public volatile boolean finished;
    private volatile byte paintState = 1; /// -1 = paint requested, 1 = done painting
    public Image splashImage = null;
    // Screens
    private int screenState = -1;
    /**
     * Time when the current splash state began; a splash state ends once more than 4000 ms have
     * passed since then.
     */
    private long stateTime = -1;
    public ChatScreen chatScreen = null;
    public NewGameSettings newGameSettings = null;
    public volatile BoardGame boardGame = null;
    volatile Integer pendingKey = null;

    public BoxRenderer() {
	// Passing false to GameCanvas leaves key events unsuppressed, so keyPressed callbacks still
	// arrive.
	super(false);
	setFullScreenMode(true);
    }

    private void updateState() {
	try {
	    // Handles keys typed.
	    try {
		// Taking the key with a null argument also clears the slot, so the same key is never
		// handled twice.
		Integer key = swapPendingKey(null);
		if (key != null) {
		    handleKey(key.intValue());
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    switch (screenState) {
		case 1:
		case 2:
		    // For example, with stateTime 10000 the splash ends on the first pass after 14000. A
		    // key press subtracts 5000, which ends it on the next pass.
		    if (stateTime + 4000 < System.currentTimeMillis()) {
			if (screenState == 2) {
			    showState((byte)6);
			    Main.instance.screenController.showMainMenu();
			} else {
			    screenState = 6; // Transition state, avoid redrawing screen.
			    // Its result decides whether screen 22 or screen 23 is shown once setup is done.
			    boolean defaults = Main.syncSettings(false);
			    try {
				String lang = ScreenController.languageCodes[Main.instance.languageIndex];
				// The language code names the resource, so a code xx reads /xx.loc. A load failure
				// is only logged, and setup goes on.
				Strings.load(new DataInputStream(getClass().getResourceAsStream("/" + lang + ".loc")));
			    } catch (Exception ex) {
				ex.printStackTrace();
			    }
			    // Created after the strings are loaded, so the command label comes from the chosen
			    // language.
			    SelectionList.SELECT_COMMAND = new Command(Strings.get(121), Command.ITEM, 10); // Set select command
			    Main.instance.screenController.createMenus(); // Init default screens
			    if (defaults) {
				Main.instance.screenController.showScreen((byte) 22);
			    } else {
				Main.instance.screenController.showScreen((byte) 23);
			    }
			}
		    }
		    break;
		case 3:
		case 4:
		    if (boardGame != null) {
			boardGame.update();
		    }
		    break;
		case 5:
		    if (newGameSettings != null) {
			newGameSettings.update();
		    }
		    break;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void paint(Graphics g) {
	// The whole screen is cleared each frame, and states without a branch below, such as 6, show
	// only this colour.
	g.setColor(0x4000); // Clear the screen
	g.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
	try {
	    switch (screenState) {
		case 2:
		    AnimatedBackground.drawScene((byte) 2, true, true, g);
		    break;
		case 1:
		    g.drawImage(splashImage, Main.screenWidth / 2, Main.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		    break;
		case 3:
		    if (chatScreen != null) {
			chatScreen.paint(g);
		    }
		    break;
		case 4:
		    if (boardGame != null) {
			boardGame.drawScreen(g);
		    }
		    break;
		case 5:
		    if (newGameSettings != null) {
			newGameSettings.paint(g);
		    }
		    break;
		default:
		    break;
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	paintState = 1; /// Indicate that the screen is done.
    }

    public void showState(byte num) {
	// The previous image is dropped, so states above 2 hold no splash image.
	splashImage = null;
	if (num <= 2) { // Splash screens
	    try {
		// For example, state 1 loads /s1.png; a failed load leaves splashImage null.
		splashImage = Image.createImage("/s" + num + ".png");
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    stateTime = System.currentTimeMillis();
	}
	screenState = num;
    }

    public void run() { ///// Main loop...
	Thread t = Thread.currentThread();
	// Storing the current thread takes over the loop, and any earlier run() exits because its own
	// t no longer matches.
	thread = t;
	finished = false;
	Graphics graphics = getGraphics();
	while (t == thread) {
	    try {
		long lastTime = System.currentTimeMillis();
		keepLightOn();
		// Processes session.
		try {
		    if (Main.instance.session != null) {
			SessionHandler.process();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		updateState();
		// Repaints screen
		if (isShown()) {
		    paintState = -1;
		    if (t == thread) {
			paint(graphics);
		    }
		    if (t == thread) {
			flushGraphics();
		    }
		} else {
		    // When the canvas is hidden, nothing is painted, and marking the frame done keeps the
		    // wait loop below from spinning.
		    paintState = 1; /// No problem, just set to "done"
		}
		// For example, a 30 ms pass waits 60 ms, while a 120 ms pass only yields and sleeps 5 ms.
		long passed = System.currentTimeMillis() - lastTime;
		// Sleep for the rest of the 90 ms frame.
		if (t == thread) {
		    if (passed < 90) {
			// Object.wait needs this object's monitor, which is why the block is synchronized on
			// this.
			synchronized (this) {
			    wait(90 - passed);
			}
		    } else {
			Thread.yield();
			Thread.sleep(5);
		    }
		}
		/// Wait until it's finished, otherwise separate paint calls might overlap.
		while (paintState == -1 && t == thread) {
		    Thread.yield();
		    Thread.sleep(5);
		}
	    } catch (Exception er) {
		er.printStackTrace();
	    }
	}
	finished = true;
    }

    public void keyPressed(int keyCode) {
	// Replaces any key that updateState has not yet taken.
	swapPendingKey(new Integer(keyCode));
    }

    /**
     * Synchronized so that taking and clearing the slot cannot interleave with a store from
     * keyPressed. A null argument takes the key, and a non-null one stores it and returns null.
     */
    private synchronized Integer swapPendingKey(Integer nextKey){
	Integer key = null;
	if (nextKey == null){ // Return next key.
	    key = pendingKey;
	    pendingKey = null;
	} else {
	    pendingKey = nextKey;
	}
	return key;
    }

    public void handleKey(int keyCode) {
	switch (screenState) {
	    default:
		break;
	    // Subtracting 5000 pushes stateTime + 4000 below the current time, so the next update ends
	    // the splash.
	    case 1:
	    case 2:
		// Shortens the remaining splash time
		stateTime -= 5000;
		break;
	    case 3:
		if (chatScreen != null) {
		    chatScreen.handleKey(keyCode);
		}
		break;
	    case 4:
		if (boardGame != null) {
		    boardGame.handleKey(keyCode);
		}
		break;
	    case 5:
		if (newGameSettings != null) {
		    // The settings screen gets the key through its keyReleased method, even though it came
		    // from a key press.
		    newGameSettings.keyReleased(keyCode);
		}
	}
    }

    public static void keepLightOn() {
	// Called every frame, which renews light 0 at full level 100 each time.
	DeviceControl.setLights(0, 100);
    }

    /**
     * Draws an outer rounded rectangle and then an inner one inset by border on each side. For
     * example, w 40 with border 2 gives an inner width of 36 starting at x + 2.
     */
    public static void drawButton(Graphics g, int x, int y, int w, int h, byte border) {
	g.setColor(0xFF00FF);
	g.fillRoundRect(x, y, w, h, 7, 7);
	g.setColor(0x800080);
	g.fillRoundRect(x + border, y + border, w - (border << 1), h - (border << 1), 7, 7);
    
    }
}
