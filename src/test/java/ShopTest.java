/*
 * Wins the second location's last day by setting earnedPay to the goal with time left. It then
 * buys in the upgrade shop and checks three things: the map reopens on cell 20, that cell is
 * marked open in saveData, and station record 25 shows the upgrade.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class ShopTest extends Phone {
    @Test
    public void winningALocationsLastDayOpensTheShopAndBuyingOpensTheNextLocation() throws Exception {
        startToMainMenu();
        mapAt(19); // the last day of the second location
        keys("f");
        fireUntil("the day runs", () -> number("shiftPhase") == 7);
        set("earnedPay", number("goalMoney"));
        set("remainingTime", 500);
        fireUntil("the day is won", () -> screenId() == 2021);
        fireUntil("the upgrade shop", () -> screenId() == 2023);
        keys("fbrff");
        waitUntil("buying returns to the map, which enters on the next location", () -> screenId() == 2005 && number("cellIndex") == 20);
        assertEquals("the icing station is upgraded", 1, ((int[]) get("stationRecords"))[18 + 7]);
        assertEquals("the next location is open", 20, number("cellIndex"));
        assertEquals(1, ((byte[]) get("saveData"))[74 + 3 * 20]);
    }
}
