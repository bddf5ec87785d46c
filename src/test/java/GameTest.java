import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Starts GameMidlet headless in MicroEmulator and plays through GameScreen's key handlers. */
public class GameTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, BACK = -7;
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        for (int i = 0; i < 200 && (screen = (GameScreen) get("instance")) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("GameMidlet shows the game screen", screen);
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static int menu() throws Exception {
        int depth = ((Integer) get("menuIndex2")).intValue();
        return depth < 0 ? -1 : ((int[]) get("slots"))[depth];
    }

    static void press(int key) throws Exception {
        screen.keyPressed(key);
        Thread.sleep(100);
        screen.keyReleased(key);
        Thread.sleep(300);
    }

    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call().booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, done.call().booleanValue());
        assertNotNull("the game loop runs", get("gameThread"));
    }

    @Test
    public void startsThroughSoundQuestionAndLogosToMainMenu() throws Exception {
        waitUntil("the sound question is asked", () -> is("dirty3"));
        press(FIRE);
        assertEquals("yes turns the sound on", 1, ((byte[]) get("configData2"))[0]);
        while (is("inIntro")) {
            press(FIRE);
        }
        waitUntil("the main menu is open", () -> menu() == 0);
    }
}
