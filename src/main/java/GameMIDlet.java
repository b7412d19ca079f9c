import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: the one GameWorld, shown on the display, with its loop running while the MIDlet is active. */
public final class GameMIDlet extends MIDlet {
    private GameWorld world;

    protected void startApp() {
        // A startApp after pauseApp reuses the world, so its buffers and state survive.
        if (world == null) {
            world = new GameWorld();
        }
        Display.getDisplay(this).setCurrent(world);
        world.start(this);
    }

    protected void pauseApp() {
        // Only the loop stops; the next startApp runs a new one.
        GameEngine.stop();
    }

    protected void destroyApp(boolean unconditional) {
        GameEngine.stop();
    }
}
