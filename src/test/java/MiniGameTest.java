/*
 * A career stack cell entered after a quick-play stack game must load its story level's tile
 * count, pars and bonus time. Catch's shown best score must then equal earlierCatches times ten.
 */
import org.junit.Test;
import static org.junit.Assert.*;

public class MiniGameTest extends Phone {
    @Test
    public void careerStackAfterQuickPlayReadsTheStoryLevelAndCatchKeepsItsShownScore() throws Exception {
        startToMainMenu();
        QuickPlayTest.play(0);
        keys("buff");
        waitUntil("the main menu", () -> menu() == 0);
        mapAt(2);
        keys("f");
        fireUntil("the career stack cell runs", () -> screenId() == 2032 && number("currentMode") == 7);
        assertEquals("3 tiles", 3, ((int[]) get("roundTileCounts"))[0]);
        assertEquals("par 3", 3, ((int[]) get("roundParMoves"))[0]);
        assertEquals("par 4", 4, ((int[]) get("roundParMoves"))[1]);
        assertEquals("bonus", 5000, ((int[]) get("roundBonusTimes"))[0]);
        keys("buff");
        waitUntil("the main menu, with Continue", () -> menu() == 0);
        keys("d");
        QuickPlayTest.play(1);
        set("caughtCount", 5);
        waitUntil("the next catch level", 60, () -> number("currentLevel") == 1);
        // getStat(1) is the score shown for catch.
        assertEquals("the shown score is the best", number("earlierCatches") * 10, call("getStat", int.class, Integer.valueOf(1)));
    }
}
