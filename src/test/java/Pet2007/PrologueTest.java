package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Jobs 5 and 9: a new game runs the intro pages, the professor fetches the player to the lab, the
 * player picks a starter and names himself, fights the rival, sleeps and wakes to the village.
 */
public class PrologueTest extends GameHarness {

    /** Types the name into the name form and gives it its own OK command. */
    private static void enterName(NameInputForm form, String name) throws Exception {
        ((TextField) form.get(0)).setString(name);
        Field c = NameInputForm.class.getDeclaredField("confirmCommand");
        c.setAccessible(true);
        ((CommandListener) form).commandAction((Command) c.get(form), form);
    }

    /**
     * The starter pick (mode 12): the panel shows the professor's three pets with the cursor on
     * the first; right moves the cursor to the second, and that one is the player's.
     */
    private static boolean pickTheSecondStarter(Pet professor) throws Exception {
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((PetInfo) professor.carriedPets.elementAt(i)).getName(0);
        }
        assertTrue(waitFor(() -> Arrays.equals(names, state.itemNames) && Arrays.equals(names, state.options)
                && state.sizes[2] > 0 && state.sizes[3] > 0 && state.panelSelection[0] == 0, 60000));
        PetInfo second = (PetInfo) professor.carriedPets.elementAt(1);
        press(-4);
        assertTrue(waitFor(() -> state.panelSelection[0] == 1 && Arrays.equals(names, state.itemNames), 60000));
        press(-5);
        assertTrue(waitFor(() -> state.player.carriedPets.contains(second), 60000));
        return true;
    }

    @Test
    public void newGamePlaysThePrologueIntoTheVillage() throws Exception {
        newGame();
        // a fresh player: no pets yet, the starting cash, and the three starters with the professor
        assertTrue(state.boxVisible);
        assertEquals(0, state.player.carriedPets.size());
        assertEquals(2000, state.player.getMoney(0));
        // the right soft key skips each intro page
        assertTrue(pressUntil(-7, () -> !state.boxVisible, 60000));
        assertTrue(waitFor(() -> state.stage == 18 && state.action == 4, 20000));
        Pet professor = character(2);
        Pet rival = character(1);
        assertNotNull(professor);
        assertNotNull(rival);
        assertEquals(3, professor.carriedPets.size());
        // the professor walks up, speaks and takes the player to the lab; there he offers the
        // starters (mode 12), the name form follows, then the rival battle (stage 17), the night in
        // the room (20) and the morning (21), where the professor brings food and sends the player
        // to the village
        boolean named = false;
        boolean picked = false;
        boolean fought = false;
        long end = System.currentTimeMillis() + 120000;
        while (state.stage > 1 && System.currentTimeMillis() < end) {
            Displayable d = Display.getDisplay(canvas.midlet).getCurrent();
            if (d instanceof NameInputForm) {
                enterName((NameInputForm) d, "Tom");
                named = true;
                waitFor(() -> Display.getDisplay(canvas.midlet).getCurrent() == canvas, 5000);
                continue;
            }
            if (!picked && state.action == 12) {
                picked = pickTheSecondStarter(professor);
            }
            fought |= state.stage == 17 && state.action == 8;
            press(-5);
        }
        assertTrue(picked && named && fought);
        // the village, or its snowy map 1 when the new day's weather is snow (3)
        assertTrue(waitFor(() -> state.stage <= 1 && state.action == 4, 20000));
        assertTrue(state.player.active);
        assertEquals("Tom", state.player.getText(0));
        assertEquals(1, state.player.carriedPets.size());
        PetInfo starter = (PetInfo) state.player.carriedPets.elementAt(0);
        assertEquals("Tom", starter.getName(1));
        assertEquals(1, professor.carriedPets.size());
        assertEquals(1, rival.carriedPets.size());
        assertFalse(rival.carriedPets.contains(starter));
        assertEquals(4, state.player.getItemCount(0));
        // the night passed: the morning clock
        assertTrue(state.clock[3] >= 7 && state.clock[3] < 12);
    }
}
