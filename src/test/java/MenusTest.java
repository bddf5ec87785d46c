/*
 * Walks the options, records and help branches of the main menu in one game started once for the
 * class. Each test ends by pressing up back to entry 0, so the next test starts from the same
 * selection. The last test calls the private layoutText by reflection.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

public class MenusTest extends Phone {
    @BeforeClass
    public static void start() throws Exception {
        startToMainMenu();
    }

    @Test
    public void optionsChangeAndAreSaved() throws Exception {
        keys("ddf");
        assertEquals("options", 1, menu());
        keys("dr");
        // One right step adds 8, so the volume was 40 before it.
        assertEquals("volume steps by 8", 48, options()[1]);
        keys("df");
        assertEquals("hints off", 0, options()[3]);
        byte[] saved = (byte[]) call("readRecord", String.class, "ropt");
        assertEquals(48, saved[1]);
        assertEquals(0, saved[3]);
        keys("b");
        assertEquals("back keeps the selection", 2, number("menuSelection"));
        // Up twice takes the selection from entry 2 back to entry 0.
        keys("uu");
    }

    @Test
    public void recordsShowStatisticsPagesAndRanks() throws Exception {
        keys("ddddff");
        assertEquals("statistics", 2041, screenId());
        keys("r");
        assertEquals("next page", 1, number("statsPage"));
        keys("b");
        assertEquals("back to records", 6, menu());
        keys("df");
        assertEquals("ranks", 2042, screenId());
        keys("b");
        assertEquals(6, menu());
        assertEquals(1, number("menuSelection"));
        keys("b");
        assertEquals(0, menu());
        keys("uuuu");
    }

    @Test
    public void helpOpensTextPages() throws Exception {
        keys("dddf");
        assertEquals("help", 5, menu());
        keys("f");
        assertEquals("a text page", 4, menu());
        assertEquals(1, number("menuType"));
        keys("bb");
        assertEquals(0, menu());
        keys("uuu");
    }

    @Test
    public void aTabInATextIsLaidOutAsASpace() throws Exception {
        java.lang.reflect.Method creditLines = GameScreen.class.getDeclaredMethod("layoutText",
            int.class, int.class, String.class, int.class, int.class, boolean.class, boolean.class);
        creditLines.setAccessible(true);
        // Lays out "Bake\tbread" at width 150. The tab must split it like a space, into two word
        // runs that leave cmdLength at 12.
        creditLines.invoke(null, -1, 7, "Bake\tbread", 150, 100, false, false);
        assertEquals("two word runs", 12, number("cmdLength"));
    }
}
