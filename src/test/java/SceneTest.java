/*
 * Fire twice from a new profile's main menu reaches the map, where opening scene 1 plays its
 * captions and scene 2 follows. After that, fire on the map starts the first day with scene 100.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class SceneTest extends Phone {
    @Test
    public void aNewProfilesFirstMapEntryPlaysTheOpeningThenTheFirstLocationsScene() throws Exception {
        startToMainMenu();
        keys("ff");
        assertEquals("the map", 2005, screenId());
        assertEquals("the opening scene", 1, number("activeScene"));
        waitUntil("its captions", () -> ((int[]) get("sceneState"))[21] == 6);
        // The opening may need up to 60 presses before scene 2 starts.
        fireUntil("the first location's scene follows on the map", 60, () -> number("activeScene") == 2);
        assertEquals(2005, screenId());
        fireUntil("it ends", () -> number("activeScene") == -1);
        keys("f");
        assertEquals("fire on the map starts the first day", 2012, screenId());
        waitUntil("with its own scene", () -> number("activeScene") == 100);
    }
}
