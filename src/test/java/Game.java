import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Test helper: starts Jeep in MicroEmulator the way its launcher does, presses the device's keys
 * and reads the game's state. The game's classes come from MicroEmulator's MIDlet class loader,
 * so they are reached by reflection.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The game started last; the next start ends it, so that its timers stop repainting. */
    private static Game last;

    /** How often a timer task of the game started last threw: MicroEmulator logs and drops it. */
    static volatile int timerTaskThrows;

    static {
        // Counts by the exact log text, so a reworded message leaves the count at 0. The static
        // block adds the appender once per class load, not once per start.
        Logger.addAppender(event -> {
            if ("MIDletTimerTask throws".equals(event.getMessage())) timerTaskThrows++;
        });
    }

    final Object jeep;

    private Game(Object jeep) {
        this.jeep = jeep;
    }

    /** Starts Jeep and waits until the splash has given way to the menu screen. */
    static Game start() throws Exception {
        // exitApp runs only while the previous game still holds its instance; a test that already
        // exited has cleared it.
        if (last != null && getStatic(last.jeep.getClass(), "instance") != null) last.jeep.getClass().getMethod("exitApp").invoke(null);
        // Reset before the start so the count covers only this game.
        timerTaskThrows = 0;
        Headless.main(new String[] {"--resizableDevice", "240", "320", "Jeep"});
        Game game = last = new Game(MIDletBridge.getMIDletAccess().midlet);
        game.waitFor("MenuCanvas", 15000);
        return game;
    }

    /** Starts Jeep and answers the first questions: English, sound off; the main menu is active. */
    static Game atMainMenu() throws Exception {
        Game game = start();
        game.press(FIRE);
        game.press(DOWN);
        game.press(FIRE);
        return game;
    }

    /**
     * MicroEmulator 2.0.4's MIDletTimer can lose the wake-up of a task scheduled just as its
     * thread starts, and then waits for ever (see README): the game's screens each make a timer
     * and schedule their repaint at once. Waking the current timer lets it run what is due.
     */
    static void wakeTimer() throws Exception {
        Object timer = getStatic(MIDletBridge.getMIDletAccess().midlet.getClass(), "timer");
        if (timer == null) return;
        Object tasks = field(timer.getClass(), "tasks").get(timer);
        // notifyAll needs the monitor of the same object the timer waits on.
        synchronized (tasks) {
            tasks.notifyAll();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Object current() {
        return display().getCurrent();
    }

    String screen() {
        Object current = current();
        return current == null ? null : current.getClass().getName();
    }

    /** Waits until the named screen class is current; fails after the timeout. */
    Object waitFor(String screen, long millis) throws Exception {
        return waitFor(screen, millis, null);
    }

    /** Waits until a new screen of the named class, not the old one, is current. */
    Object waitFor(String screen, long millis, Object old) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // With old given, a screen of the right class that is still the old object keeps the wait
        // going.
        while (!screen.equals(screen()) || current() == old) {
            if (System.currentTimeMillis() > end) throw new AssertionError("expected " + screen + " but was " + screen());
            // Waking on every poll keeps a lost timer wake-up from stalling the screen change.
            wakeTimer();
            Thread.sleep(20);
        }
        return current();
    }

    /** Presses and releases a key, then lets a few frames pass. */
    void press(int key) throws InterruptedException {
        press(key, 1);
    }

    void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            display().keyPressed(key);
            display().keyReleased(key);
        }
        // One pause after all the presses, so repeated presses land before anything is checked.
        Thread.sleep(120);
    }

    Class<?> gameClass(String name) throws ClassNotFoundException {
        // The jeep's loader is needed: the test's own loader would give a different class.
        return Class.forName(name, true, jeep.getClass().getClassLoader());
    }

    /** The save store's slots, as the game sees them. */
    byte[] saved() throws Exception {
        Object store = gameClass("SaveStore").getMethod("getInstance").invoke(null);
        return (byte[]) get(store, "savedData");
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static Object getStatic(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static boolean getBoolean(Object o, String name) throws Exception {
        return ((Boolean) get(o, name)).booleanValue();
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class's own fields, so superclasses are walked;
        // setAccessible opens private ones.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
