/*
 * Starts the game on the first startApp call only: it builds GameScreen, shows it and starts its
 * static game thread. destroyApp shuts GameScreen down before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        }
    }

    // The screen pauses itself in hideNotify and resumes in showNotify.
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.shutdown();
        notifyDestroyed();
    }
}
