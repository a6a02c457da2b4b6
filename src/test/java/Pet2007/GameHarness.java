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
