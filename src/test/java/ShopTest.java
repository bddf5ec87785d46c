import org.junit.Test;
import static org.junit.Assert.*;

public class ShopTest extends Phone {
    @Test
    public void winningALocationsLastDayOpensTheShopAndBuyingOpensTheNextLocation() throws Exception {
        startToMainMenu();
        keys("ddfddfbuuff");
        assertEquals("the map", 2005, screenId());
        keys("bb"); // back ends the opening scene, then the first location's
        // A profile that has cleared days 0..18 (marks 2 at 74 + 3 * day) and may play day 19.
        byte[] save = (byte[]) get("saveData");
        for (int day = 0; day < 19; day++) {
            save[74 + 3 * day] = 2;
        }
        save[74 + 3 * 19] = 1;
        keys("rrrrrrrrrrrrrrrrrrr");
        assertEquals("the cursor on the last day of the second location", 19, number("cellIndex"));
        keys("f");
        fireUntil("the day runs", () -> number("lastScore") == 7);
        set("baseX", number("effectX"));
        set("remainingTime", 500);
        fireUntil("the day is won", () -> screenId() == 2021);
        fireUntil("the upgrade shop", () -> screenId() == 2023);
        keys("fbrff");
        waitUntil("buying returns to the map", () -> screenId() == 2005);
        assertEquals("the icing station is upgraded", 1, ((int[]) get("buildTable"))[18 + 7]);
        assertEquals("the next location is open", 20, number("cellIndex"));
        assertEquals(1, save[74 + 3 * 20]);
    }
}
