/*
 * Drives the car-select screen through the Game helper's key presses and checks its fields by
 * reflection. slide presses a key, waits until the carSliding animation flag clears and returns
 * the jeep's carIndex. shown reads whether a car's scene node renders. The first test walks the
 * three cars (index 0 to 2), checks that the slide stops at both ends and that a locked car cannot
 * be raced, then unlocks it in the save slots so FIRE starts the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

public class CarSelectTest {
    static int slide(Game game, Object select, int key) throws Exception {
        game.press(key);
        long end = System.currentTimeMillis() + 6000;
        while (Game.getBoolean(select, "carSliding") && System.currentTimeMillis() < end) Thread.sleep(40);
        assertFalse("the slide ends", Game.getBoolean(select, "carSliding"));
        return Game.getInt(game.jeep, "carIndex");
    }

    static boolean shown(Object select, int car) throws Exception {
        // Cars sit at every other element of m_carGroup, so car 1 reads element 2.
        Object group = Array.get(Game.get(select, "m_carGroup"), car * 2);
        return ((Boolean) group.getClass().getMethod("isRenderingEnabled").invoke(group)).booleanValue();
    }

    @Test
    public void carsSlideWithinTheEndsAndALockedCarStays() throws Exception {
        Game game = Game.atMainMenu();
        game.press(Game.FIRE);
        Object select = game.waitFor("CarSelectCanvas", 3000);
        assertEquals(0, Game.getInt(game.jeep, "carIndex"));
        assertNotNull("the turntable is loaded", Game.get(select, "body"));
        assertTrue(shown(select, 0));

        game.press(Game.LEFT);
        // press already let 120 ms pass, so a false flag here means LEFT on car 0 started no
        // slide.
        assertFalse("no slide past the first car", Game.getBoolean(select, "carSliding"));
        assertEquals(1, slide(game, select, Game.RIGHT));
        assertTrue(shown(select, 1));
        assertFalse(shown(select, 0));

        game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals("car 1 is locked", "CarSelectCanvas", game.screen());

        assertEquals(2, slide(game, select, Game.RIGHT));
        game.press(Game.RIGHT);
        assertFalse("no slide past the last car", Game.getBoolean(select, "carSliding"));
        assertEquals(1, slide(game, select, Game.LEFT));

        // Slot 3 is the one the career test reads as car 1 unlocked; setting it in the store's own
        // array lets FIRE leave for the race.
        game.saved()[3] = 1;
        game.press(Game.FIRE);
        game.waitFor("RaceCanvas", 10000);
        assertEquals(1, Game.getInt(game.jeep, "carIndex"));
    }

    @Test
    public void softLeftGoesBackToTheMenu() throws Exception {
        Game game = Game.atMainMenu();
        game.press(Game.FIRE);
        game.waitFor("CarSelectCanvas", 3000);
        game.press(Game.SOFT_LEFT);
        game.waitFor("MenuCanvas", 2000);
    }
}
