import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import static org.junit.Assert.*;

/**
 * Starts GameMidlet headless in MicroEmulator (one game a JVM: surefire forks per test class), presses
 * keys through GameScreen's key handlers and reads the game's state.
 */
class Phone {
    /**
     * Key codes passed straight to keyPressed. BACK is the right soft key.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -7;
    static GameScreen screen;

    /** Starts the game, answers the sound question with yes and leaves the logos for the main menu. */
    static void startToMainMenu() throws Exception {
        // The system class loader makes the MIDlet's GameScreen the class read here by reflection.
        // Another loader would give separate statics.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        // Polls up to 200 × 50 ms = 10 s for the screen instance.
        for (int i = 0; i < 200 && (screen = (GameScreen) get("instance")) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("GameMidlet shows the game screen", screen);
        waitUntil("the sound question is asked", () -> is("confirmOpen"));
        press(FIRE);
        assertEquals("yes turns the sound on", 1, options()[0]);
        // Each fire skips one logo. The loop ends once the intro flag clears.
        while (is("inIntro")) {
            press(FIRE);
        }
        waitUntil("the main menu is open", () -> menu() == 0);
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // Only static fields work: get(null) on an instance field throws.
        return f.get(null);
    }

    static void set(String name, int value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // setInt only works on int fields, or fields an int widens to.
        f.setInt(null, value);
    }

    static int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static Object call(String name, Class type, Object arg) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    static byte[] options() throws Exception {
        return (byte[]) get("settings");
    }

    static int menu() throws Exception {
        int depth = number("menuDepth");
        // A menuDepth of -1 means no menu is open, which is reported as -1.
        return depth < 0 ? -1 : ((int[]) get("menuStack"))[depth];
    }

    static int screenId() throws Exception {
        int depth = number("historyDepth");
        // historyDepth counts entries, so the current screen is at depth - 1. An empty history
        // gives -1.
        return depth <= 0 ? -1 : ((int[]) get("screenHistory"))[depth - 1];
    }

    /** Keys: f fire, u d l r arrows, b back (right soft key). */
    static void keys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // An unknown letter presses key code 0.
            press("fudlrb".indexOf(keys.charAt(i)) < 0 ? 0
                : new int[] {FIRE, UP, DOWN, LEFT, RIGHT, BACK}["fudlrb".indexOf(keys.charAt(i))]);
        }
    }

    static void press(int key) throws Exception {
        screen.keyPressed(key);
        // Held 100 ms, then 300 ms idle, so the game loop sees both edges. Each key costs about
        // 0.4 s.
        Thread.sleep(100);
        screen.keyReleased(key);
        Thread.sleep(300);
    }

    /** Moves the selection along the bakery's stations to the one of type; returns its record. */
    static int station(int type) throws Exception {
        int[] sel = (int[]) get("hotspots"), stations = (int[]) get("stationRecords");
        for (int i = 0; i < 12; i++) {
            int at = number("entryIndex");
            // Hotspot type 2 is a station. The next int is its record, whose type sits one further
            // on.
            if (at >= 0 && sel[at] == 2 && stations[sel[at + 1] + 1] == type) {
                return sel[at + 1];
            }
            // Relies on stations lying left to right by rising type. Off the stations, up returns
            // to them.
            keys(at < 0 ? "r" : sel[at] != 2 ? "u" : stations[sel[at + 1] + 1] < type ? "r" : "l");
        }
        // Twelve moves without reaching the type gives -1. Callers assert on this or index with
        // it.
        return -1;
    }

    /**
     * With hints off, Play opens the first profile's map, where back ends the two opening scenes; the
     * days before cell are marked cleared (marks 2 at 74 + 3 * day), cell open, and the cursor moved on it.
     */
    static void mapAt(int cell) throws Exception {
        keys("ddfddfbuuff");
        assertEquals("the map", 2005, screenId());
        keys("bb");
        byte[] save = (byte[]) get("saveData");
        for (int day = 0; day < cell; day++) {
            // For cell 7, bytes 74, 77 … 92 get 2 and byte 95 gets 1.
            save[74 + 3 * day] = 2;
        }
        save[74 + 3 * cell] = 1;
        for (int day = 0; day < cell; day++) {
            keys("r");
        }
        assertEquals("the cursor on the cell", cell, number("cellIndex"));
    }

    /** Presses fire, as a player does through count-ups and popups, until done (ten presses at most). */
    static void fireUntil(String what, Callable<Boolean> done) throws Exception {
        fireUntil(what, 10, done);
    }

    static void fireUntil(String what, int presses, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < presses && !done.call().booleanValue(); i++) {
            keys("f");
        }
        waitUntil(what, done);
    }

    static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        waitUntil(what, 10, done);
    }

    static void waitUntil(String what, int seconds, Callable<Boolean> done) throws Exception {
        // Polls every 100 ms, seconds × 10 times, then asserts once more.
        for (int i = 0; i < seconds * 10 && !done.call().booleanValue(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, done.call().booleanValue());
        // gameThread is null after shutdown, so any wait after an exit fails here.
        assertNotNull("the game loop runs", get("gameThread"));
    }
}
