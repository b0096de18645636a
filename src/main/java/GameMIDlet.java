import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Holds static references to itself, its display and its view so other classes can reach them
 * without passing them around.
 */
public class GameMIDlet extends MIDlet {

    public static GameMIDlet instance;

    public static GameScreen screen;

    public static Display display = null;

    public GameMIDlet() {
        // Initialize the MIDlet instance
        instance = this;
    }

    public void startApp() throws MIDletStateChangeException {
        // Get the display instance
        if (display == null) {
            // The display is fetched only once and reused on every later start.
            display = Display.getDisplay(this);
        }
        // A resume after pauseApp shows the same view again and keeps the game in progress.
        if (screen != null) {
            display.setCurrent(screen);
            return;
        }

        // Create the game view
        screen = new GameScreen(this, null);
        // The view is published in both static fields before it is shown, so code run by the game
        // start can reach it.
        GameScreen.instance = screen;

        // Set the game view as the current screen
        display.setCurrent(screen);

        // Start the game
        GameScreen.startGame(true);
    }

    public void pauseApp() {
        // Pause the game if the view exists
        if (screen != null) {
            GameScreen.requestPause();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Clean up resources
        screen = null;
        System.gc(); // Suggest garbage collection
    }
}
