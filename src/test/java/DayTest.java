/*
 * Plays a whole day at map cell 7 through every station the day brings in, for one customer whose
 * order the test writes into the first candidate. The shared station and serve helpers move the
 * selection. make and take build cake parts through ingredient pop-ups and the stacking station.
 * The test serves cake, candy and coffee, then checks the pay, the tip, the TV's music and the TV
 * switching off.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class DayTest extends Phone {
    static int[] stations() throws Exception {
        return (int[]) get("stationRecords");
    }

    static int[] customers() throws Exception {
        return (int[]) get("customerRecords");
    }

    /**
     * Waits up to 20 seconds for the station record to reach 3, then fire takes the item. The
     * record drops to 0 and heldItem becomes nonzero.
     */
    static void take(int type) throws Exception {
        int s = station(type);
        waitUntil("station " + type + " is done", 20, () -> stations()[s] == 3);
        keys("f");
        waitUntil("the chef takes it", () -> stations()[s] == 0 && number("heldItem") != 0);
    }

    /** Uses the station, choosing by key in its ingredient pop-up, and takes what it makes. */
    static void make(int type, String key) throws Exception {
        station(type);
        keys("f");
        assertEquals("the ingredient pop-up", 2013, screenId());
        keys(key + "f");
        take(type);
    }

    /** Selects the first table and gives what the chef holds. */
    static void serve() throws Exception {
        int[] sel = (int[]) get("hotspots");
        // Uses at most nine presses to reach a type-1 hotspot whose next value is 0. It presses
        // down when off such a hotspot, left while that value leaves a remainder mod 72, and up
        // otherwise.
        for (int i = 0; i < 9; i++) {
            int at = number("entryIndex");
            if (at >= 0 && sel[at] == 1 && sel[at + 1] == 0) {
                break;
            }
            keys(at < 0 || sel[at] != 1 ? "d" : sel[at + 1] % 72 > 0 ? "l" : "u");
        }
        keys("f");
        waitUntil("the chef's hands are empty", () -> number("heldItem") == 0);
    }

    @Test
    public void aDayIsServedThroughEveryStationItIntroduces() throws Exception {
        startToMainMenu();
        mapAt(7);
        keys("f");
        // The first customer wants shape 1 iced 2 under shape 3 iced 2, topping 1, and a coffee.
        ((int[]) get("candidateIds"))[0] = 9 << 24 | 1 << 23 | 0x12321;
        fireUntil("the day runs", () -> number("shiftPhase") == 7);
        for (int type = 3; type <= 7; type++) {
            assertTrue("station " + type + " is in play", station(type) >= 0);
        }
        waitUntil("the new customer's card", () -> number("activeAction") != -1);
        fireUntil("it closes", () -> number("activeAction") == -1);
        waitUntil("the customer sits", () -> customers()[0] == 2);
        station(7);
        keys("f");
        waitUntil("the TV is on", () -> stations()[station(7)] == 1);
        // Half a second gives the TV's music time to start before musicTrack is read.
        Thread.sleep(500);
        assertEquals("with its music", 11, number("musicTrack"));
        serve();
        waitUntil("the order is taken", () -> customers()[0] == 4);
        // Fire on station 5 starts the coffee, which take(5) collects after the cake is served.
        station(5);
        keys("f");
        make(1, "l");
        make(2, "r");
        // The stacking station takes the held bottom tier, which empties the chef's hands before
        // the top tier is made.
        station(4);
        keys("f");
        waitUntil("the bottom tier is on the stacking station", () -> number("heldItem") == 0);
        make(1, "u");
        make(2, "r");
        make(4, "r");
        make(3, "l");
        assertEquals("a two-tier cake with a topping", 0x12321, number("heldItem"));
        serve();
        // customers()[11] is the pay: five parts at 10 each give 50, and the coffee later raises
        // it to 55.
        assertEquals("paid 10 a part", 50, customers()[11]);
        int waited = customers()[6];
        station(6);
        keys("f");
        waitUntil("a candy", () -> number("heldItem") == 1 << 28);
        serve();
        assertTrue("the candy restores patience", customers()[6] < waited);
        take(5);
        serve();
        waitUntil("the customer has eaten", () -> customers()[0] == 7);
        assertEquals("the coffee adds 5", 55, customers()[11]);
        int tip = customers()[12];
        // 55 * 15 / 100 is 8 in integer division, so any tip of 8 or more passes.
        assertTrue("quick service (60 % of patience left) tips 15 %", tip >= 55 * 15 / 100);
        serve();
        assertEquals("collected", 55, number("earnedPay"));
        assertEquals("the TV has gone off", 0, stations()[station(7)]);
        assertEquals("the day's music again", 8, number("musicTrack"));
    }
}
