import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Each mini-game from the quick play menu, back to the main menu at the end. */
public class QuickPlayTest extends Phone {
    @BeforeClass
    public static void start() throws Exception {
        startToMainMenu();
    }

    static void play(int game) throws Exception {
        keys("df" + "dd".substring(0, game) + "f");
        assertEquals("the level select", 2035, screenId());
        assertEquals(game, number("mode"));
        keys("f");
        waitUntil("the mini-game runs", () -> screenId() == 2032 && number("currentMode") == 7);
    }

    @Test
    public void stackMovesTilesAndPausesToMainMenu() throws Exception {
        play(0);
        keys("r");
        assertEquals("right moves to the next stack", 1, number("counterB"));
        keys("f");
        assertTrue("fire picks up a tile", number("elapsedA") != 0);
        keys("b");
        assertEquals("back pauses", 2, menu());
        assertFalse(is("finished"));
        keys("f");
        assertTrue("resume", is("finished"));
        keys("buff");
        waitUntil("main menu after confirming", () -> menu() == 0 && screenId() == 1000);
    }

    @Test
    public void catchEndsInResultsThenRetryQuestionAndBackLeaves() throws Exception {
        play(1);
        int angle = number("targetAngle");
        keys("r");
        assertTrue("right tilts", number("targetAngle") != angle);
        waitUntil("results when the pieces are missed", 60, () -> screenId() == 2033);
        fireUntil("the retry question", () -> screenId() == 2034);
        keys("b");
        assertEquals("no goes to the level select", 2035, screenId());
        keys("bb");
        assertEquals(0, menu());
    }

    @Test
    public void lanesThrowScoresIsRecordedAndRetryRestarts() throws Exception {
        play(2);
        keys("d");
        assertEquals("down moves to the second lane", 1, number("cursorRow"));
        for (int i = 0; i < 10 && number("scoreBonus") == 0; i++) {
            keys("f");
            Thread.sleep(1500);
        }
        assertTrue("a throw that meets a customer scores", number("scoreBonus") > 0);
        waitUntil("results", 60, () -> screenId() == 2033);
        assertTrue("best score saved", ((Integer) call("readInt", int.class, Integer.valueOf(54))).intValue() > 0);
        fireUntil("the retry question", () -> screenId() == 2034);
        keys("f");
        waitUntil("retry restarts the game", () -> number("currentMode") == 7 && number("scoreBonus") == 0);
        keys("buff");
        waitUntil("main menu after confirming", () -> menu() == 0);
    }
}
