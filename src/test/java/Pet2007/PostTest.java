package Pet2007;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The post office (level 7): its clerk (object 2) opens option menu 5, which sets mode 18. */
public class PostTest extends GameHarness {

    private static final String FRIEND = "12345678";

    @BeforeClass
    public static void toPostOffice() throws Exception {
        newGame();
        paused(() -> state.reset());
        enterLevel(7, 3, 2, 2);
    }

    /** Talks to the clerk while the game thread idles: past the greeting, then entry choice of the post menu. */
    private static void clerk(int choice) throws Exception {
        PetSprite clerk = null;
        for (int i = 0; i < state.queue.size(); i++) {
            Object o = state.queue.elementAt(i);
            if (o instanceof PetAvatar && ((PetSprite) o).state[8] == 2) {
                clerk = (PetSprite) o;
            }
        }
        final PetSprite target = clerk;
        canvas.hideNotify();
        waitFor(GameHarness::idles, 3000);
        Thread t = new Thread(() -> target.handleTrigger(4, 0));
        t.start();
        answer(-5);
        for (int i = 0; i < choice; i++) {
            answer(-2);
        }
        answer(-5);
        t.join(5000);
        assertFalse(t.isAlive());
        canvas.showNotify();
        assertTrue(waitFor(() -> state.action == 18 && state.menuIndex == choice, 3000));
    }

    /** Presses key once the game waits for it in a dialog box or a menu. */
    private static void answer(int key) throws Exception {
        assertTrue(waitFor(() -> canvasField("messageLines") != null || canvasField("menuItems") != null, 5000));
        Thread.sleep(100);
        press(key);
    }

    private static Form form() {
        Displayable d = Display.getDisplay(canvas.midlet).getCurrent();
        return d instanceof Form ? (Form) d : null;
    }

    /** Fills the form's fields (when given) and gives it the command held in field command. */
    private static void submit(Class<?> kind, String command, String... fields) throws Exception {
        assertTrue(waitFor(() -> kind.isInstance(form()), 5000));
        Form f = form();
        for (int i = 0; i < fields.length; i++) {
            ((TextField) f.get(i)).setString(fields[i]);
        }
        Field c = kind.getDeclaredField(command);
        c.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) f).commandAction((Command) c.get(f), f);
    }

    /** Receives a parcel: menu entry 1, confirm the autosave, type the code into the form; returns the first box's text. */
    private static String receive(String code) throws Exception {
        clerk(1);
        answer(-5);
        submit(TrackingNumberForm.class, "confirmCommand", code);
        assertTrue(waitFor(() -> canvasField("messageLines") != null, 5000));
        String shown = state.message;
        confirmUntil(() -> state.action == 4);
        return shown;
    }

    /** Presses confirm through the dialogs until cond holds. */
    private static void confirmUntil(java.util.function.BooleanSupplier cond) throws Exception {
        assertTrue(pressUntil(-5, cond, 60000));
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameState.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(state, args);
    }

    /** The express code of a parcel from sender to recipient, as the sending phone builds it. */
    private static String code(long sender, long recipient, int kind, int id, PetInfo pet) throws Exception {
        return (String) call("generateCode", new Class<?>[]{long.class, long.class, int.class, int.class, PetInfo.class},
                sender, recipient, kind, id, pet);
    }

    // Job 35: send an item to a friend for the fee; the form shows the parcel's code.
    @Test
    public void sendParcelShowsItsCode() throws Exception {
        Pet p = state.player;
        p.friendIds = new String[]{FRIEND};
        p.friendNames = new String[]{"Bob"};
        p.changeItemCount(0, 2, true);
        int money = p.getMoney(0);
        clerk(0);
        assertTrue(waitFor(() -> state.state[0] == 2, 3000));
        confirmUntil(() -> form() instanceof TrackingNumberForm);
        String code = ((TextField) form().get(0)).getString();
        assertEquals(state.trackingNumber, code);
        assertTrue(code.length() > 0);
        assertEquals(1, p.getItemCount(0));
        assertEquals(money - 200, p.getMoney(0));
        submit(TrackingNumberForm.class, "confirmCommand");
        assertTrue(waitFor(() -> Display.getDisplay(canvas.midlet).getCurrent() == canvas, 3000));
        confirmUntil(() -> state.state[0] != 3);
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
    }

    // Job 36: receive a parcel by typing its code; the item arrives and the code is kept.
    @Test
    public void receiveParcelFromTypedCode() throws Exception {
        Pet p = state.player;
        int before = p.getItemCount(15);
        String code = code(87654321L, p.idNumber, 0, 15, null);
        assertEquals("得到[" + PetCanvas.getLine(canvas.strings[10], 15) + "]", receive(code));
        assertEquals(before + 1, p.getItemCount(15));
        assertEquals(code, p.notes[p.notes.length - 1]);
    }

    // The code carries sender, recipient, kind and id; a pet parcel rebuilds the pet in boarding;
    // a code used twice, addressed to someone else or garbled brings nothing.
    @Test
    public void expressCodesRoundTripAndRefusals() throws Exception {
        Pet p = state.player;
        long[] v = (long[]) call("decodeValues", new Class<?>[]{String.class}, code(87654321L, p.idNumber, 1, 4, null));
        assertArrayEquals(new long[]{87654321L, p.idNumber, 1, 4}, new long[]{v[0], v[1], v[2], v[3]});

        PetInfo sent = state.createEntry(3, 6, "x", 87654321L, false);
        int boarded = p.boardedPets.size();
        receive(code(87654321L, p.idNumber, 3, sent.getValue(3, 0), sent));
        assertEquals(boarded + 1, p.boardedPets.size());
        PetInfo got = (PetInfo) p.boardedPets.lastElement();
        assertEquals(sent.getValue(3, 0), got.getValue(3, 0));

        String item = code(87654321L, p.idNumber, 0, 16, null);
        receive(item);
        int count = p.getItemCount(16);
        int notes = p.notes.length;
        receive(item);
        receive(code(87654321L, p.idNumber + 1, 0, 16, null));
        receive("garbled");
        assertEquals(count, p.getItemCount(16));
        assertEquals(notes, p.notes.length);
    }

    // Job 37: add a friend through the form, then delete it; own and known ids are refused.
    @Test
    public void friendsListAddsRefusesAndDeletes() throws Exception {
        Pet p = state.player;
        p.friendIds = null;
        p.friendNames = null;
        clerk(2);
        assertTrue(waitFor(() -> state.state[0] == 2, 3000));
        press(-5);
        submit(AddFriendForm.class, "confirmCommand", "87654321", "Ann");
        assertTrue(waitFor(() -> p.friendIds != null, 3000));
        assertArrayEquals(new String[]{"87654321"}, p.friendIds);
        assertArrayEquals(new String[]{"Ann"}, p.friendNames);
        confirmUntil(() -> state.state[0] == 2);

        press(-2);
        for (String id : new String[]{"87654321", String.valueOf(p.idNumber)}) {
            press(-5);
            submit(AddFriendForm.class, "confirmCommand", id, "Dup");
            confirmUntil(() -> state.state[0] == 2);
            assertEquals(1, p.friendIds.length);
        }

        press(-1);
        press(-5);
        answer(-5);
        assertTrue(waitFor(() -> p.friendIds == null, 3000));
        assertNull(p.friendNames);
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
    }
}
