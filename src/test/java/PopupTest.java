/*
 * Back on the oven's ingredient pop-up must return to the running day, whose clock keeps counting,
 * and fire must open the pop-up again.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class PopupTest extends Phone {
    @Test
    public void backOnTheIngredientPopupReturnsToTheRunningDay() throws Exception {
        startToMainMenu();
        mapAt(0);
        keys("f");
        fireUntil("the day runs", () -> number("shiftPhase") == 7);
        waitUntil("the new customer's card", () -> number("activeAction") != -1);
        fireUntil("it closes", () -> number("activeAction") == -1);
        station(1);
        keys("f");
        assertEquals("the oven's ingredient pop-up", 2013, screenId());
        keys("b");
        assertEquals("back returns to the day", 2012, screenId());
        int clock = number("remainingTime");
        waitUntil("the clock runs", () -> number("remainingTime") < clock);
        // The selection stays on the oven, so fire alone reopens it.
        keys("f");
        assertEquals("the oven answers again", 2013, screenId());
    }
}
