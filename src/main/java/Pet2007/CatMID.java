package Pet2007;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; keeps a static handle to itself so other classes can end the application
 * through exit().
 */
public class CatMID extends MIDlet {

    private static CatMID instance;
    private PetCanvas screen;

    public CatMID() {
        screen = null;
        instance = this;
    }

    public final void destroyApp(boolean unconditional) { }

    public final void pauseApp() { }

    /**
     * After notifyDestroyed the static handle is cleared, so a second call throws a
     * NullPointerException.
     */
    public static void exit() {
        ((MIDlet)instance).notifyDestroyed();
        instance = null;
    }

    public final void startApp() {
        // The canvas is built only on the first start; a resume after pauseApp reuses the same
        // screen and its state.
        if(screen == null) {
            screen = new PetCanvas(this);
        }
        // A screen still current is not set again: MicroEmulator would show it and then hide it.
        if(Display.getDisplay(this).getCurrent() != screen) {
            Display.getDisplay(this).setCurrent(screen);
        }
    }
}
