package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The program's first screens and the title scene's menu, played in order in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static String[] menu() throws Exception {
        return (String[]) get(canvas, "menuItems");
    }

    static boolean titleMenu() {
        try {
            return state.stage == 26 && state.state[0] == 4 && menu() != null && menu().length == 5;
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits for the title scene's menu, then picks its entry with down presses and confirm. */
    static void titleChoice(int entry) throws Exception {
        assertTrue(waitFor(TitleTest::titleMenu, 20000));
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
    }

    static boolean dialogOpen() throws Exception {
        return get(canvas, "messageLines") != null;
    }

    /** Jobs 1 and 2: a key shortens the countdown; the title screen flips the sound, then starts. */
    @Test
    public void a_splashThenTitleWithSoundToggle() throws Exception {
        assertTrue(waitFor(() -> {
            try {
                return screenState() == 0 && (Integer) get(canvas, "frameCounter") > 7;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        canvas.keyPressed(-5);
        assertTrue((Integer) get(canvas, "frameCounter") <= 6);
        canvas.keyReleased(-5);
        assertTrue(waitFor(() -> {
            try {
                return screenState() == 103;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertTrue(canvas.soundOn);
        press(-1);
        assertFalse(canvas.soundOn);
        press(56);
        assertTrue(canvas.soundOn);
        press(-5);
        assertTrue(waitFor(() -> canvas.state != null, 5000));
        state = canvas.state;
        assertEquals(101, screenState());
        assertEquals(26, state.stage);
    }

    /** Job 6 from the title: the sound entry flips the sound; the reset entry deletes the save. */
    @Test
    public void b_settingsToggleSoundAndDeleteSave() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("p7", true);
        rs.addRecord(new byte[]{1}, 0, 1);
        rs.closeRecordStore();
        titleChoice(2);
        assertTrue(waitFor(() -> {
            try {
                return menu() != null && menu().length == 2;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        press(-5);
        assertFalse(canvas.soundOn);
        press(-2);
        press(-5);
        assertTrue(waitFor(() -> {
            try {
                return dialogOpen();
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        press(-5);
        assertTrue(waitFor(() -> state.message != null && state.message.length() > 0, 5000));
        press(-5);
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("p7"));
        press(-7);
        assertTrue(waitFor(TitleTest::titleMenu, 5000));
    }

    /** Job 7: help shows screen 3, scrolls, and -5 returns to the title scene. */
    @Test
    public void c_helpScrollsAndReturns() throws Exception {
        titleChoice(3);
        assertTrue(waitFor(() -> {
            try {
                return screenState() == 3;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertNotNull(get(canvas, "helpLines"));
        press(-5);
        assertTrue(waitFor(() -> {
            try {
                return screenState() == 101;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertTrue(waitFor(TitleTest::titleMenu, 5000));
    }

    /** Job 4 without a save: the failure dialog, then a new game runs into the prologue (18). */
    @Test
    public void d_continueWithoutSaveStartsNewGame() throws Exception {
        titleChoice(0);
        assertTrue(waitFor(() -> {
            try {
                return dialogOpen();
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        press(-5);
        assertTrue(waitFor(() -> state.stage == 18, 10000));
        assertNotNull(state.player);
        assertEquals(2000, state.player.getMoney(0));
    }

    /** Job 8: exit shows the thank-you screen; a key ends it and the MIDlet is destroyed. */
    @Test
    public void e_exitThanksThenDestroyed() throws Exception {
        // out of the prologue's intro pages (-7 skips them), back to the title scene
        assertTrue(waitFor(() -> {
            try {
                press(-7);
            } catch (InterruptedException e) {
                return false;
            }
            return !state.boxVisible;
        }, 30000));
        paused(() -> state.startBattle(26, 0, 0, 0, false, true));
        titleChoice(4);
        assertTrue(waitFor(() -> {
            try {
                return screenState() == 102;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        Field instance = CatMID.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNotNull(instance.get(null));
        press(-5);
        assertTrue(waitFor(() -> {
            try {
                return instance.get(null) == null;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        assertTrue((Boolean) get(canvas, "quit"));
    }
}
