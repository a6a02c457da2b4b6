package Pet2007;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, the in-game menu, saving and continuing from the title, suspend and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleSaveTest extends GameHarness {

    static int village;

    private static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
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

    private static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String[] menu() {
        return (String[]) get(canvas, "menuItems");
    }

    private static boolean dialogOpen() {
        return get(canvas, "messageLines") != null;
    }

    /** Opens the in-game menu with the left soft key and picks an entry (up wraps to the last). */
    private static void gameMenu(int... keys) throws Exception {
        press(-6);
        assertTrue(waitFor(() -> menu() != null && menu().length == 7, 5000));
        for (int k : keys) {
            press(k);
        }
    }

    private static void closeDialog() throws Exception {
        assertTrue(waitFor(TitleSaveTest::dialogOpen, 5000));
        press(-5);
        assertTrue(waitFor(() -> !dialogOpen(), 5000));
    }

    private static byte[] saved(Pet pet) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pet.save2(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** Job 5: title choice 1 makes a fresh player and runs into the intro pages of stage 18. */
    @Test
    public void a_newGameRunsIntoPrologue() throws Exception {
        enterGame();
        assertTrue(waitFor(() -> state.stage == 26 && state.state[0] == 4 && menu() != null, 20000));
        press(-2);
        press(-5);
        assertTrue(waitFor(() -> state.stage == 18, 10000));
        assertTrue(state.boxVisible);
        assertEquals(2000, state.player.getMoney(0));
        assertTrue(state.clock[0] >= 2006 && state.clock[0] <= 2008);
        assertFalse(state.pets.isEmpty());
        // -7 skips the intro pages; the walkable map of stage 18 follows
        assertTrue(waitFor(() -> {
            try {
                press(-7);
            } catch (InterruptedException e) {
                return false;
            }
            return !state.boxVisible;
        }, 30000));
        // into the village as the prologue's last step does (Pet.walkTo, scene 21)
        paused(() -> {
            state.startBattle(0, 5, 27, 0, true, true);
            state.player.active = true;
        });
        assertTrue(waitFor(() -> state.action == 4, 5000));
        // the village in snow (1) stands for 0 in winter
        village = state.stage;
    }

    /** Jobs 10 and 15: the in-game menu opens on -6 and -7 cancels it; entry 3 shows the status. */
    @Test
    public void b_inGameMenuAndStatus() throws Exception {
        gameMenu(-7);
        assertTrue(waitFor(() -> menu() == null, 5000));
        assertEquals(4, state.action);
        assertEquals(village, state.stage);
        gameMenu(-2, -2, -2, -5);
        assertTrue(waitFor(TitleSaveTest::dialogOpen, 5000));
        assertTrue(state.message.length() > 0);
        closeDialog();
    }

    /**
     * Jobs 16, 13 and 4: save through the menu, change the game, go back to the title (entry 6)
     * and continue: stage, position, money, pets and clock come back.
     */
    @Test
    public void c_saveBackToTitleAndContinue() throws Exception {
        press(-2);
        press(-2);
        paused(() -> state.player.carriedPets.addElement(state.createEntry(3, 5, "p", 1L, false)));
        final byte x = state.player.state[0], y = state.player.state[1];
        short[] clock = state.clock.clone();
        gameMenu(-2, -2, -2, -2, -5);
        closeDialog();
        RecordStore rs = RecordStore.openRecordStore("p7", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();

        press(-1);
        paused(() -> {
            state.player.changeMoney(0, 7, false);
            state.player.carriedPets.removeAllElements();
            state.clock[4] = (short) ((state.clock[4] + 1) % 60);
        });
        gameMenu(-1, -5);
        assertTrue(waitFor(() -> state.stage == 26 && state.state[0] == 4 && menu() != null, 20000));
        press(-5);
        assertTrue(waitFor(() -> state.stage == village && state.action == 4, 10000));
        assertEquals(x, state.player.state[0]);
        assertEquals(y, state.player.state[1]);
        assertEquals(2000, state.player.getMoney(0));
        assertEquals(1, state.player.carriedPets.size());
        assertArrayEquals(clock, state.clock);
    }

    /** Rule: saveGame then loadGame gives back every field the record holds, each in its place. */
    @Test
    public void d_saveRecordFieldOrder() throws Exception {
        String[] names = {"attributes", "cache", "timers", "ready", "priceColumn", "clockValues", "clock",
                "shopStock", "choices", "finished", "weather", "flags", "doneFlags", "buttons",
                "visible", "introChosen"};
        Object[] before = new Object[names.length];
        byte[][] pets = new byte[1 + state.pets.size()][];
        paused(() -> {
            try {
                field(state, "ready").set(state, false);
                field(state, "finished").set(state, true);
                field(state, "visible").set(state, true);
                field(state, "weather").set(state, (byte) 2);
                field(state, "priceColumn").set(state, (byte) 3);
                ((int[]) get(state, "timers"))[1] = 77;
                ((boolean[]) get(state, "flags"))[1] = true;
                ((String[]) get(state, "buttons"))[2] = "b";
                Method save = GameState.class.getDeclaredMethod("saveGame");
                save.setAccessible(true);
                assertTrue((Boolean) save.invoke(state));
                for (int i = 0; i < names.length; i++) {
                    before[i] = copy(get(state, names[i]));
                    // spoil the field so that only the load can bring it back
                    field(state, names[i]).set(state, spoil(get(state, names[i])));
                }
                pets[0] = saved(state.player);
                for (int i = 1; i < pets.length; i++) {
                    pets[i] = saved((Pet) state.pets.elementAt(i - 1));
                }
                state.player.changeMoney(0, 1, false);
                assertTrue(state.loadGame(false));
                for (int i = 0; i < names.length; i++) {
                    Object after = get(state, names[i]);
                    if (names[i].equals("attributes")) {
                        // the load reopens the level as mode 3
                        ((int[]) after)[1] = ((int[]) before[i])[1];
                    }
                    assertTrue(names[i], Arrays.deepEquals(new Object[]{before[i]}, new Object[]{after}));
                }
                assertArrayEquals(pets[0], saved(state.player));
                assertEquals(pets.length - 1, state.pets.size());
                for (int i = 1; i < pets.length; i++) {
                    assertArrayEquals(pets[i], saved((Pet) state.pets.elementAt(i - 1)));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static Object copy(Object v) throws Exception {
        if (v instanceof byte[][]) {
            byte[][] rows = ((byte[][]) v).clone();
            for (int i = 0; i < rows.length; i++) {
                rows[i] = rows[i] == null ? null : rows[i].clone();
            }
            return rows;
        }
        if (v != null && v.getClass().isArray()) {
            Object c = java.lang.reflect.Array.newInstance(v.getClass().getComponentType(), java.lang.reflect.Array.getLength(v));
            System.arraycopy(v, 0, c, 0, java.lang.reflect.Array.getLength(v));
            return c;
        }
        return v;
    }

    private static Object spoil(Object v) {
        if (v instanceof Boolean) {
            return !(Boolean) v;
        }
        if (v instanceof Byte) {
            return (byte) ((Byte) v + 1);
        }
        if (v instanceof byte[][]) {
            return new byte[((byte[][]) v).length][];
        }
        return null;
    }

    /**
     * Job 43: a minimized window pauses the MIDlet and a restored one starts it again, both through
     * the emulator's MIDlet access; afterwards the game answers keys where it was.
     */
    @Test
    public void e_suspendAndResume() throws Exception {
        assertTrue(waitFor(() -> state.action == 4, 5000));
        Field instance = CatMID.class.getDeclaredField("instance");
        instance.setAccessible(true);
        CatMID midlet = (CatMID) instance.get(null);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        access.startApp();
        // the emulator's event thread delivers the notifications startApp set off, and those they
        // queue in turn, before a call that a serial call queues
        Display display = Display.getDisplay(midlet);
        boolean[] delivered = {false};
        display.callSerially(() -> display.callSerially(() -> delivered[0] = true));
        assertTrue(waitFor(() -> delivered[0], 60000));
        assertSame(canvas, get(midlet, "screen"));
        assertSame(state, canvas.state);
        gameMenu(-7);
        assertTrue(waitFor(() -> menu() == null, 5000));
        assertEquals(4, state.action);
        assertEquals(village, state.stage);
    }
}
