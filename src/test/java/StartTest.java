/*
 * From the main menu, the sixth entry must ask before exiting: no stays on the menu, and yes
 * clears the game thread.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class StartTest extends Phone {
    @Test
    public void startsThroughSoundQuestionAndLogosToMainMenuAndExitsOnConfirmation() throws Exception {
        startToMainMenu();
        keys("dddddf");
        assertTrue("exit asks first", is("confirmOpen"));
        keys("b");
        assertEquals("no stays in the main menu", 0, menu());
        keys("ff");
        assertNull("yes stops the game", get("gameThread"));
    }
}
