/*
 * Times Game.start, which returns once MenuCanvas is current, to check that the splash lasts at
 * least 4 s, then checks that the menu screen opens on the language list with English labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashGivesWayToTheMenuScreen() throws Exception {
        long started = System.currentTimeMillis();
        Game game = Game.start();
        assertTrue("the splash stays 4 s", System.currentTimeMillis() - started >= 4000);
        Object menu = game.current();
        assertTrue("the menu screen opens on the language list", Game.getBoolean(menu, "languageScreen"));
        assertEquals("New game", ((String[]) Game.get(menu, "labels"))[0]);
    }
}
