/*
 * Plays each quick-play mini-game in one game started once for the class. play opens a game from
 * the quick play menu through its level select. Each test drives the game by keys or by writing
 * into its state arrays, checking moves, pausing, results, the retry question and saved best
 * scores. Every test ends at the main menu so the next test's play starts from there.
 */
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
        // Down and fire open quick play, and "dd".substring(0, game) adds no, one or two downs to
        // pick game 0, 1 or 2.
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
        assertEquals("right moves to the next stack", 1, number("cursorColumn"));
        int[] stacks = (int[]) get("boardGrid");
        // Stays put if grid cell 12 is nonzero, moves right if cell 24 is, and moves left
        // otherwise, so fire finds a tile.
        keys(stacks[12] != 0 ? "" : stacks[24] != 0 ? "r" : "l");
        keys("f");
        assertTrue("fire picks up a tile", number("heldTile") != 0);
        keys("b");
        assertEquals("back pauses", 2, menu());
        assertFalse(is("inGame"));
        keys("f");
        assertTrue("resume", is("inGame"));
        // Back pauses again, and up, fire, fire leave through the confirmation, as the wait below
        // requires.
        keys("buff");
        waitUntil("main menu after confirming", () -> menu() == 0 && screenId() == 1000);
    }

    @Test
    public void catchEndsInResultsThenRetryQuestionAndBackLeaves() throws Exception {
        play(1);
        int angle = number("stackBaseTarget");
        keys("r");
        assertTrue("right tilts", number("stackBaseTarget") != angle);
        waitUntil("results when the pieces are missed", 60, () -> screenId() == 2033);
        fireUntil("the retry question", () -> screenId() == 2034);
        keys("b");
        assertEquals("no goes to the level select", 2035, screenId());
        keys("bb");
        assertEquals(0, menu());
    }

    @Test
    public void aPieceCaughtOnAFullStackCountsButTakesNoSlot() throws Exception {
        play(1);
        int[] pieces = (int[]) get("pieceRecords"), stats = (int[]) get("boardStats");
        // 77 stacked pieces (9 ints each), the most the stack takes
        for (int slot = 0; slot < 77 * 9; slot += 9) {
            pieces[slot + 6] = 1626;
        }
        stats[4] = 77;
        waitUntil("a falling piece, kept over the top one, is caught", 30, () -> {
            // Each poll sets offset 7 of the ten records from 702 (78 * 9) up to 783 to the first
            // int of record 76, the top of the full stack.
            for (int s = 702; s < 792; s += 9) {
                pieces[s + 7] = pieces[76 * 9];
            }
            // Ends the wait on a catch or on a dead game thread, so the next assertion can tell
            // the two apart.
            return number("caughtCount") > 0 || !((Thread) get("gameThread")).isAlive();
        });
        assertTrue("the game loop runs on", ((Thread) get("gameThread")).isAlive());
        assertEquals("the stack stays at 77", 77, stats[4]);
        keys("buff");
        waitUntil("main menu after confirming", () -> menu() == 0);
    }

    /** Unit records are 24 ints, lane = index / 24 % 3, state 2 = walking. */
    static int walkingLane() throws Exception {
        int[] units = (int[]) get("customerRecords");
        // Scans the first 12 records (288 = 12 * 24) for state 2.
        for (int j = 0; j < 288; j += 24) {
            if (units[j] == 2) {
                return j / 24 % 3;
            }
        }
        return -1;
    }

    @Test
    public void lanesThrowScoresIsRecordedAndRetryRestarts() throws Exception {
        play(2);
        keys("d");
        assertEquals("down moves to the second lane", 1, number("cursorRow"));
        waitUntil("a customer walks up a lane", () -> walkingLane() >= 0);
        int lane = walkingLane();
        // Steps the cursor row toward the walking customer's lane before the throw.
        while (number("cursorRow") != lane) {
            keys(number("cursorRow") < lane ? "d" : "u");
        }
        keys("f");
        waitUntil("the customer the cake hits goes back out, for 5 points", () -> number("scoreBonus") == 5);
        waitUntil("results", 60, () -> screenId() == 2033);
        // readInt(54) turns positive once the ended game's best score is saved.
        assertTrue("best score saved", ((Integer) call("readInt", int.class, Integer.valueOf(54))).intValue() > 0);
        fireUntil("the retry question", () -> screenId() == 2034);
        fireUntil("yes to retry", () -> screenId() == 2032);
        // The game only counts as restarted once the mode is back at 7 and the bonus is reset to
        // 0.
        waitUntil("retry restarts the game", () -> number("currentMode") == 7 && number("scoreBonus") == 0);
        keys("buff");
        waitUntil("main menu after confirming", () -> menu() == 0);
    }
}
