package Pet2007;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
        waitFor(() -> state.stage == 26 && state.state[0] == 4 && canvasField("menuItems") != null, 60000);
        press(-2);
        press(-5);
        waitFor(() -> state.stage == 18, 60000);
    }

    /**
     * From the title scene's menu: Continue, which finds no save and starts a new game too; then
     * the intro pages are skipped.
     */
    static void continueIntoNewGame() throws Exception {
        enterGame();
        waitFor(() -> state.stage == 26 && state.state[0] == 4, 60000);
        assertTrue(pressUntil(-5, () -> state.stage == 18, 60000));
        assertTrue(pressUntil(-7, () -> !state.boxVisible, 60000));
    }

    /**
     * Runs a setup step through the game's own calls while the game thread idles, as it does
     * when the phone suspends the canvas (hideNotify), then lets it run on.
     */
    static void paused(Runnable step) throws InterruptedException {
        canvas.hideNotify();
        waitFor(GameHarness::idles, 3000);
        step.run();
        canvas.showNotify();
        Thread.sleep(300);
    }

    /**
     * Whether the game thread idles as hidden has it do: in the main loop's sleepMillis, outside
     * handleKey (a loop inside handleKey reads keys and ignores hidden).
     */
    static boolean idles() {
        return gameIn("sleepMillis") && !gameIn("handleKey");
    }

    /**
     * Whether the game thread goes back to its main loop: handleKey counts its calls in
     * attributes[0], which no dialog or menu inside it moves on. A slow frame leaves the main
     * loop no time to sleep, so the thread is hardly ever seen outside handleKey.
     */
    static boolean inMainLoop() {
        int frame = state.attributes[0];
        try {
            return waitFor(() -> state.attributes[0] - frame >= 2, 1000);
        } catch (InterruptedException e) {
            return false;
        }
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

    /**
     * Holds a key as a player does, in the game's own time: until a loop of the game has taken it
     * (resetInput clears heldKey), or the walk has read it for three frames (attributes[0]), or
     * for 150 ms where the game waits in a loop of its own (sleepMillis), which reads keys at its
     * own pace. Then lets it go and waits until the game thread has read the release (pollKey
     * clears heldKey, and returns a key not read yet once), at most 10 s (a form may cover the
     * canvas), and gives the game a moment to act on it.
     */
    static void press(int key) throws InterruptedException {
        long start = System.currentTimeMillis();
        int frame = canvas.state == null ? 0 : canvas.state.attributes[0];
        canvas.keyPressed(key);
        waitFor(() -> (Integer) canvasField("heldKey") == 0
                || canvas.state != null && canvas.state.attributes[0] - frame >= 3
                || System.currentTimeMillis() - start >= 150 && gameIn("sleepMillis"), 10000);
        canvas.keyReleased(key);
        waitFor(() -> (Integer) canvasField("heldKey") == 0, 10000);
        Thread.sleep(250);
    }

    /** Presses key until done holds, checked before each press; false when millis pass first. */
    static boolean pressUntil(int key, java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            press(key);
        }
        return true;
    }

    /**
     * Waits until the game thread runs in one of methods, or the game has run ticks frames of its
     * own clock (attributes[0]) without it, so that a slow machine waits longer; whether it runs there.
     */
    static boolean waitForGameIn(int ticks, String... methods) throws InterruptedException {
        int start = state.attributes[0];
        java.util.function.BooleanSupplier in = () -> java.util.Arrays.stream(methods).anyMatch(GameHarness::gameIn);
        waitFor(() -> in.getAsBoolean() || state.attributes[0] - start >= ticks || state.attributes[0] < start, 120000);
        return in.getAsBoolean();
    }

    static Object canvasField(String name) {
        try {
            Field f = PetCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the game state, read as canvasField reads the canvas's. */
    static Object stateField(String name) {
        try {
            Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(state);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Puts r in place of the game's random source. */
    static void random(java.util.Random r) {
        try {
            Field f = GameState.class.getDeclaredField("random");
            f.setAccessible(true);
            f.set(state, r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Every roll of nextRandom(n) gives roll % n from now on. */
    static void rolls(int roll) {
        random(new java.util.Random() {
            @Override
            public int nextInt() {
                return roll;
            }
        });
    }

    /** A neighbour (character kind 1) that the walk has placed on the map. */
    static Pet neighbour() throws Exception {
        Pet[] found = new Pet[1];
        waitFor(() -> {
            for (int i = 0; i < state.queue.size(); i++) {
                Object o = state.queue.elementAt(i);
                if (o instanceof Pet && o != state.player && (((Pet) o).packed >> 4 & 0x3f) == 1) {
                    found[0] = (Pet) o;
                    return true;
                }
            }
            return false;
        }, 60000);
        assertNotNull("no neighbour walked in", found[0]);
        return found[0];
    }

    /** The neighbour of a type: 1 the rival, 2 the professor. */
    static Pet character(int type) {
        for (int i = 0; i < state.pets.size(); i++) {
            Pet p = (Pet) state.pets.elementAt(i);
            if (p.stage == type) {
                return p;
            }
        }
        return null;
    }

    static int screenState() throws Exception {
        return ((Byte) canvasField("screenState")).intValue();
    }
}
