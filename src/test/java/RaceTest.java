/*
 * Runs races on RaceCanvas, pressing keys through MicroEmulator's display from the test thread
 * while the game's timer runs the frames, and reads the race's fields by reflection. drive is an
 * autopilot: from the track's border point arrays it aims at the road's middle a point or two
 * ahead, holds LEFT, RIGHT and DOWN as needed and stops at the finish. While driving it fills the
 * static jumped and maxGear, which the tests assert afterwards. The tests cover the quick race,
 * the wrong way and a wreck, pausing, career progress and a loss then a win on track one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    /**
     * Filled by drive for the race it drove last, so a test can assert on them after drive
     * returns.
     */
    static boolean jumped;
    static int maxGear;

    static Object quickRace(Game game) throws Exception {
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        return game.waitFor("RaceCanvas", 10000);
    }

    static void waitUntil(Object race, String flag, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Game.getBoolean(race, flag)) {
            // Includes startCounter, so a countdown that never ends shows where it stopped.
            if (System.currentTimeMillis() > end) throw new AssertionError(flag + " never set; start " + Game.getInt(race, "startCounter"));
            // The same timer wake as Game.waitFor, so the race's frames keep running while the
            // test polls.
            Game.wakeTimer();
            Thread.sleep(20);
        }
    }

    static double number(Object race, String field) throws Exception {
        return ((Number) Game.get(race, field)).doubleValue();
    }

    /**
     * Folds any angle into [-180, 180): 370 gives (10 + 540) % 360 - 180 = 10, and -190 gives
     * (-190 + 540) % 360 - 180 = 170.
     */
    static double angle(double degrees) {
        return ((degrees % 360) + 540) % 360 - 180;
    }

    /**
     * Drives along the middle of the road with the gas latched, steering with left and right
     * towards the next border points and braking before bends, until the race is finished.
     */
    static void drive(Object race, long millis) throws Exception {
        // Point i of the left and right border arrays forms one cross-section of the road, so
        // their average is the road's middle there.
        int track = Game.getInt(race, "track");
        int[] lx = ((int[][]) Game.get(race, "leftBorderX"))[track], ly = ((int[][]) Game.get(race, "leftBorderY"))[track];
        int[] rx = ((int[][]) Game.get(race, "rightBorderX"))[track], ry = ((int[][]) Game.get(race, "rightBorderY"))[track];
        // The direction through the points: +1 when the clockwise flag is set, else -1.
        int n = lx.length, step = Game.getBoolean(race, "clockwise") ? 1 : -1;
        long end = System.currentTimeMillis() + millis;
        jumped = false;
        maxGear = 0;
        waitUntil(race, "racing", 20000);
        // A single tap is enough, as the gas latches; the loop below handles only steering and
        // brake.
        Game.display().keyPressed(Game.UP);
        Game.display().keyReleased(Game.UP);
        int held = 0;
        boolean braking = false;
        while (!Game.getBoolean(race, "finished")) {
            if (System.currentTimeMillis() > end || Game.getBoolean(race, "wrecked")) throw new AssertionError("no finish; at " + number(race, "posX") + "," + number(race, "posY"));
            // the middle of the border points ahead (a reverse run's segment ends at its own point)
            int a = Math.floorMod(Game.getInt(race, "segment") + Math.max(step, 0), n);
            double x = (lx[a] + rx[a]) / 2.0, y = (ly[a] + ry[a]) / 2.0;
            // Within 30 units of that point it aims one point further, so the car does not turn
            // back towards a point it is passing.
            if (Math.hypot(x - number(race, "posX"), y - number(race, "posY")) < 30) {
                a = Math.floorMod(a + step, n);
                x = (lx[a] + rx[a]) / 2.0;
                y = (ly[a] + ry[a]) / 2.0;
            }
            // b lies two points beyond a; bend is how far the road turns from a to b compared with
            // the current aim, as in 30 when it veers 30 degrees to the aim's positive side.
            int b = Math.floorMod(a + 2 * step, n);
            double aim = Math.toDegrees(Math.atan2(y - number(race, "posY"), x - number(race, "posX")));
            double bend = angle(Math.toDegrees(Math.atan2((ly[b] + ry[b]) / 2.0 - y, (lx[b] + rx[b]) / 2.0 - x)) - aim);
            // a released key keeps the car turning for steerReleaseTimer frames: steer on where that leaves it
            double diff = angle(aim - number(race, "heading")) - number(race, "steerAngle") * (held != 0 ? 10 : Game.getInt(race, "steerReleaseTimer"));
            // A dead band of 5 degrees each way, so no key is held when the heading is close
            // enough.
            int key = diff > 5 ? Game.LEFT : diff < -5 ? Game.RIGHT : 0;
            // Brakes when far off the aim or before a sharp bend, but only above speed 1.6, so the
            // car is never braked to a stop.
            boolean brake = (Math.abs(diff) > 25 || Math.abs(bend) > 40) && number(race, "speed") > 1.6;
            // Keys change only when the choice does, so the game sees one press and one release
            // per hold, not a press on every loop.
            if (brake != braking) {
                if (brake) Game.display().keyPressed(Game.DOWN); else Game.display().keyReleased(Game.DOWN);
                braking = brake;
            }
            if (key != held) {
                if (held != 0) Game.display().keyReleased(held);
                if (key != 0) Game.display().keyPressed(key);
                held = key;
            }
            // OR-ed on each 10 ms pass, so a jump seen on any pass counts.
            jumped |= Game.getBoolean(race, "playerJumping");
            maxGear = Math.max(maxGear, Game.getInt(race, "gear"));
            Thread.sleep(10);
        }
        if (held != 0) Game.display().keyReleased(held);
    }

    @Test
    public void quickRaceCountsDownThenIsDrivenToTheFinish() throws Exception {
        Game game = Game.atMainMenu();
        Object race = quickRace(game);
        // A quick race uses track index 0 and car index 1.
        assertEquals("track 1", 0, Game.getInt(race, "track"));
        assertEquals("car 1", 1, Game.getInt(game.jeep, "carIndex"));
        // Gas before the green light must neither start the race nor move the car.
        game.press(Game.UP);
        assertFalse(Game.getBoolean(race, "racing"));
        assertEquals("no move before the countdown ends", 0.0, number(race, "speed"), 0.0);

        // drive fails the test if the race does not finish in 150 s or the car is wrecked.
        drive(race, 150000);
        assertTrue("ramps make the car jump", jumped);
        assertTrue("gears shift", maxGear > 1);
        assertTrue("the opponent drives its path", Game.getInt(race, "opponentPoint") > 1);
        assertTrue(Game.getInt(race, "raceTime") > 0);
        game.press(Game.FIRE);
        game.waitFor("MenuCanvas", 2000);
    }

    @Test
    public void theWrongWayShowsAndWallHitsWreckTheCar() throws Exception {
        Game game = Game.atMainMenu();
        Object race = quickRace(game);
        while (Game.getInt(race, "startCounter") < 80) Thread.sleep(20);
        Object opponent = Game.get(race, "opponentGroup");
        float[] at = new float[3];
        opponent.getClass().getMethod("getTranslation", float[].class).invoke(opponent, at);
        opponent.getClass().getMethod("setTranslation", float.class, float.class, float.class)
                .invoke(opponent, (float) number(race, "posX"), (float) number(race, "posY"), at[2]);
        Thread.sleep(200);
        // After 200 ms no hit may be counted, since a quick race's opponent is hidden.
        assertEquals("the hidden opponent of a quick race does not hit", 0, Game.getInt(race, "hitCount"));
        waitUntil(race, "racing", 20000);
        game.press(Game.UP);
        // Gas with LEFT held turns the car until the wrong-way flag shows; after release it drives
        // on into walls until wrecked.
        Game.display().keyPressed(Game.LEFT);
        waitUntil(race, "wrongWay", 10000);
        Game.display().keyReleased(Game.LEFT);
        waitUntil(race, "wrecked", 60000);
        assertTrue(Game.getInt(race, "hitCount") >= 10);
        assertTrue(Game.getBoolean(race, "paused"));
        // One DOWN lands on row 2 of the wrecked car's pause menu, the options row, and FIRE then
        // leaves for the menu.
        game.press(Game.DOWN);
        assertEquals("a wrecked quick race offers only the options", 2, Game.getInt(race, "menuSelection"));
        game.press(Game.FIRE);
        game.waitFor("MenuCanvas", 2000);
    }

    @Test
    public void pauseStopsTheClockAndItsRowsAct() throws Exception {
        Game game = Game.atMainMenu();
        Object race = quickRace(game);
        while (Game.getInt(race, "startCounter") <= 40) Thread.sleep(20);
        game.press(Game.SOFT_LEFT);
        assertTrue("pause in the countdown", Game.getBoolean(race, "paused"));
        int lights = Game.getInt(race, "startCounter");
        Thread.sleep(1200);
        assertEquals("the lights hold", lights, Game.getInt(race, "startCounter"));
        game.press(Game.SOFT_LEFT);
        assertFalse("the countdown goes on", Game.getBoolean(race, "racing"));
        waitUntil(race, "racing", 20000);
        Thread.sleep(200);
        int started = Game.getInt(race, "raceTime");
        // Under 1000 just after racing begins, so the race time is counted from the green light,
        // not from when the screen opened.
        assertTrue("the clock starts at the green light: " + started, started >= 0 && started < 1000);

        game.press(Game.UP);
        Thread.sleep(500);
        game.press(Game.SOFT_LEFT);
        assertTrue(Game.getBoolean(race, "paused"));
        int time = Game.getInt(race, "raceTime");
        Thread.sleep(500);
        assertEquals("the clock stands", time, Game.getInt(race, "raceTime"));
        // Speed reads 0 while paused, even with the gas latched.
        assertEquals(0.0, number(race, "speed"), 0.0);

        // Three DOWN presses reach the vibration row, where RIGHT flips it; the next DOWN reaches
        // the row that continues the race.
        game.press(Game.DOWN, 3);
        game.press(Game.RIGHT);
        assertEquals("vibration flips", 1, Game.getInt(game.jeep, "vibrationIndex"));
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertFalse("continue", Game.getBoolean(race, "paused"));
        assertTrue(number(race, "speed") > 0);

        game.press(Game.SOFT_LEFT);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // Passing the old race makes waitFor hold out for a new RaceCanvas, since the class name
        // alone would match at once.
        Object again = game.waitFor("RaceCanvas", 10000, race);

        waitUntil(again, "racing", 20000);
        game.press(Game.SOFT_LEFT);
        // Two rows down from the top of the pause menu quits to the menu.
        game.press(Game.DOWN, 2);
        game.press(Game.FIRE);
        game.waitFor("MenuCanvas", 2000);
        // Game counts the timer tasks MicroEmulator logged as throwing since this game started,
        // such as a repaint of a screen already left.
        assertEquals("no repaint task meets a screen that was left", 0, Game.timerTaskThrows);
    }

    @Test
    public void careerRacesSaveProgressAndLeadOn() throws Exception {
        Game game = Game.atMainMenu();
        // New game leads to car select, and FIRE there starts the career with car 0.
        game.press(Game.FIRE);
        game.waitFor("CarSelectCanvas", 3000);
        game.press(Game.FIRE);
        Object reverse = game.waitFor("RaceCanvas", 10000);
        assertEquals("track 3", 2, Game.getInt(reverse, "track"));
        assertTrue("its reverse run", Game.getBoolean(game.jeep, "hasPlayer"));
        drive(reverse, 150000);
        // After the reverse run slot 8 is still 0, and a new SaveStore reads the same from the
        // record store.
        assertEquals(0, game.saved()[8]);
        Object restarted = game.gameClass("SaveStore").newInstance();
        assertEquals("progress survives a restart", 0, ((byte[]) Game.get(restarted, "savedData"))[8]);

        // FIRE after the reverse run starts the forward run; winning it unlocks car 1 (slot 3),
        // moves on to track index 1 (slot 7) and its reverse run (slot 8).
        game.press(Game.FIRE);
        Object forward = game.waitFor("RaceCanvas", 10000, reverse);
        assertFalse(Game.getBoolean(game.jeep, "hasPlayer"));
        drive(forward, 150000);
        byte[] saved = game.saved();
        assertEquals("car 1 unlocked", 1, saved[3]);
        assertEquals("track 2 next", 1, saved[7]);
        assertEquals("in its reverse run", 1, saved[8]);
        game.press(Game.FIRE);
        game.waitFor("CarSelectCanvas", 2000);
    }

    @Test
    public void onTrackOneALossSavesNoWinAndAWinKeepsTheTrack() throws Exception {
        Game game = Game.atMainMenu();
        // Slots 7 and 8 at 0 start the career on track index 0 with hasPlayer false.
        game.saved()[7] = 0;
        game.saved()[8] = 0;
        game.press(Game.FIRE);
        game.waitFor("CarSelectCanvas", 3000);
        game.press(Game.FIRE);
        Object race = game.waitFor("RaceCanvas", 10000);
        assertEquals("track 1", 0, Game.getInt(race, "track"));
        assertFalse(Game.getBoolean(game.jeep, "hasPlayer"));
        // The player starts only once the opponent has finished, so this race is lost.
        waitUntil(race, "opponentFinished", 150000);
        drive(race, 150000);
        assertFalse("the opponent came first", Game.getBoolean(race, "playerFirst"));
        game.press(Game.FIRE);
        game.waitFor("MenuCanvas", 2000);

        game.press(Game.FIRE);
        game.waitFor("CarSelectCanvas", 3000);
        game.press(Game.FIRE);
        // The second race is won, yet a win on track 0 unlocks no car and keeps slot 7 at 0, so
        // the next race is on track 0 again.
        race = game.waitFor("RaceCanvas", 10000, race);
        drive(race, 150000);
        assertTrue("a win", Game.getBoolean(race, "playerFirst"));
        byte[] saved = game.saved();
        assertEquals("no car unlocked", 0, saved[3]);
        assertEquals("track 1 stays", 0, saved[7]);
        game.press(Game.FIRE);
        game.waitFor("CarSelectCanvas", 2000);
        game.press(Game.FIRE);
        assertEquals("and loads again", 0, Game.getInt(game.waitFor("RaceCanvas", 10000, race), "track"));
    }
}
