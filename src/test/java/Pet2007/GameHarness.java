package Pet2007;

import java.lang.reflect.Field;

import org.junit.BeforeClass;

/**
 * Starts the game as its host does: CatMID in MicroEmulator without a window and with an
 * in-memory record store, then reaches the PetCanvas that CatMID created. Keys go through the
 * canvas's own keyPressed and keyReleased.
 */
public abstract class GameHarness {

    static PetCanvas canvas;
    static GameState state;

    @BeforeClass
    public static void startGame() throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Pet2007.CatMID"});
        Field instance = CatMID.class.getDeclaredField("instance");
        Field screen = CatMID.class.getDeclaredField("screen");
        instance.setAccessible(true);
        screen.setAccessible(true);
        for (int i = 0; i < 200 && canvas == null; i++) {
            Object midlet = instance.get(null);
            if (midlet != null) {
                canvas = (PetCanvas) screen.get(midlet);
            }
            Thread.sleep(50);
        }
    }

    /** Passes the splash and the title screen; the game then shows its title scene. */
    static void enterGame() throws Exception {
        while (canvas.state == null) {
            canvas.keyPressed(-5);
            Thread.sleep(100);
        }
        canvas.keyReleased(-5);
        state = canvas.state;
    }

    /** From the title scene's menu: New game, then waits for the intro pages of stage 18. */
    static void newGame() throws Exception {
        enterGame();
        waitFor(() -> state.stage == 26 && state.state[0] == 4, 20000);
        Thread.sleep(1000);
        press(-2);
        press(-5);
        waitFor(() -> state.stage == 18, 20000);
    }

    /**
     * Runs a setup step through the game's own calls while the game thread idles, as it does
     * when the phone suspends the canvas (hideNotify), then lets it run on.
     */
    static void paused(Runnable step) throws InterruptedException {
        canvas.hideNotify();
        Thread.sleep(300);
        step.run();
        canvas.showNotify();
        Thread.sleep(300);
    }

    /** Enters a level at tile (x, y) facing dir, as a change-map command does. */
    static void enterLevel(int level, int x, int y, int dir) throws InterruptedException {
        paused(() -> state.startBattle(level, x, y, dir, false, true));
    }

    static boolean waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Whether the game thread runs inside the named method of the game. */
    static boolean gameIn(String method) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            boolean game = false, in = false;
            for (StackTraceElement el : e.getValue()) {
                game |= el.getMethodName().equals("run") && el.getClassName().equals("Pet2007.PetCanvas");
                in |= el.getMethodName().equals(method) && el.getClassName().startsWith("Pet2007.");
            }
            if (game) {
                return in;
            }
        }
        return false;
    }

    /** Holds a key for one poll of the game thread, then lets it go. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(250);
    }

    static int screenState() throws Exception {
        Field f = PetCanvas.class.getDeclaredField("screenState");
        f.setAccessible(true);
        return ((Byte) f.get(canvas)).intValue();
    }
}
