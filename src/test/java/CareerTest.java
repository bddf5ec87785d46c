/*
 * Drives one career day by key presses. It turns hints off in options, passes profile select and
 * the world map, and runs a bakery day until a customer's card shows. Back pauses the day and fire
 * resumes it, then it leaves through the pause menu to the map, where the progress record must
 * have been written.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class CareerTest extends Phone {
    @Test
    public void playGoesThroughProfileAndMapToABakeryDayThatPausesAndSaves() throws Exception {
        startToMainMenu();
        // ddf opens options and ddf turns hints off; back then keeps selection 2, so up twice
        // returns to Play.
        keys("ddfddfbuu");
        assertEquals("hints off", 0, options()[3]);
        keys("f");
        assertEquals("profile select", 2002, screenId());
        keys("f");
        assertEquals("world map", 2005, screenId());
        keys("bb"); // back ends the opening scene, then the first location's
        keys("f");
        assertEquals("a bakery day", 2012, screenId());
        waitUntil("the day opens with its scene", () -> number("activeScene") != -1);
        fireUntil("the scene closes and the day runs", () -> number("shiftPhase") == 7);
        int clock = number("remainingTime");
        waitUntil("a customer comes in", () -> ((int[]) get("customerRecords"))[0] != -1);
        assertTrue("the clock runs", number("remainingTime") < clock);
        waitUntil("the new customer's card", () -> number("activeAction") != -1);
        fireUntil("fire closes it", () -> number("activeAction") == -1);
        keys("b");
        waitUntil("back pauses", () -> menu() == 2);
        keys("f");
        int paused = number("remainingTime");
        waitUntil("resume goes on with the day", () -> number("remainingTime") < paused);
        // Back pauses again, and the pause menu's third entry leads to the map.
        keys("bddf");
        assertEquals("the map", 2005, screenId());
        // The progress record read back holds 468 bytes.
        byte[] saved = (byte[]) call("readRecord", String.class, "cma");
        assertEquals("progress is saved", 468, saved.length);
    }
}
