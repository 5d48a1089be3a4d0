import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    /** Waits until the race's countdown is over. */
    static Object quickRace(Game game) throws Exception {
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        Object race = game.waitFor("RaceCanvas", 10000);
        waitUntil(race, "racing", 20000);
        return race;
    }

    static void waitUntil(Object race, String flag, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Game.getBoolean(race, flag)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(flag + " never set");
            Thread.sleep(20);
        }
    }

    /**
     * Drives along the middle of the road, two border points ahead of the car's segment, with
     * the gas held; steers with left and right. Returns when the race is finished.
     */
    static void drive(Object race, long millis) throws Exception {
        int track = Game.getInt(race, "track");
        int[] lx = ((int[][]) Game.get(race, "leftBorderX"))[track], ly = ((int[][]) Game.get(race, "leftBorderY"))[track];
        int[] rx = ((int[][]) Game.get(race, "rightBorderX"))[track], ry = ((int[][]) Game.get(race, "rightBorderY"))[track];
        int step = Game.getBoolean(race, "clockwise") ? 2 : -2;
        long end = System.currentTimeMillis() + millis;
        Game.display().keyPressed(Game.UP);
        Game.display().keyReleased(Game.UP);
        int held = 0;
        while (!Game.getBoolean(race, "finished")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the race did not finish; at " + Game.get(race, "posX") + "," + Game.get(race, "posY"));
            int target = Math.floorMod(Game.getInt(race, "segment") + step, lx.length);
            double x = (lx[target] + rx[target]) / 2.0 - ((Number) Game.get(race, "posX")).doubleValue();
            double y = (ly[target] + ry[target]) / 2.0 - ((Number) Game.get(race, "posY")).doubleValue();
            double diff = Math.toDegrees(Math.atan2(y, x)) - ((Number) Game.get(race, "heading")).doubleValue();
            diff = ((diff % 360) + 540) % 360 - 180;
            int key = diff > 4 ? Game.LEFT : diff < -4 ? Game.RIGHT : 0;
            if (key != held) {
                if (held != 0) Game.display().keyReleased(held);
                if (key != 0) Game.display().keyPressed(key);
                held = key;
            }
            Thread.sleep(15);
        }
        if (held != 0) Game.display().keyReleased(held);
    }

    @Test
    public void quickRaceIsDrivenToTheFinish() throws Exception {
        Game game = Game.atMainMenu();
        Object race = quickRace(game);
        assertEquals(0, Game.getInt(race, "track"));
        assertEquals(1, Game.getInt(game.jeep, "carIndex"));
        drive(race, 120000);
        assertTrue(Game.getBoolean(race, "finished"));
        System.err.println("RACE hits " + Game.get(race, "hitCount") + " time " + Game.get(race, "raceTime"));
    }
}
