/*
 * Shared helpers for the screen tests, and tests of the pet list, the records screen and item use.
 * home builds a known game state, menu opens an in-game menu entry, and dismiss clears waiting
 * dialogs; PetScreenItemTest reuses all three. get and preview read private fields by reflection
 * so assertions can see state the game does not expose.
 */
package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Pet list (mode 11), records (mode 12) and the item rules the inventory rests on. */
public class PetScreenTest extends GameHarness {

    @Before
    public void atHome() throws Exception {
        home(3);
    }

    /** A fresh game at home (stage 2) in walk mode, with the given number of team pets. */
    static void home(int pets) throws Exception {
        // The game is entered once per run; later calls reuse it and only reset its state.
        if (state == null) {
            enterGame();
        }
        // a test that failed may have left a screen open
        for (int i = 0; i < 4 && state.stage != 26 && state.action != 4; i++) {
            dismiss();
            press(-7);
        }
        paused(() -> {
            // All changes run inside paused, so the game thread never sees a half-built state.
            state.reset();
            state.boxVisible = false;
            state.player.active = true;
            state.startBattle(2, 4, 4, 0, false, true);
            Pet p = state.player;
            for (int i = 0; i < pets; i++) {
                // Pet i gets first argument i*3, so three pets get 0, 3 and 6, each with the
                // player's name and id.
                p.carriedPets.addElement(state.createEntry(i * 3, 5, p.getText(0), p.idNumber, false));
            }
        });
        assertTrue(waitFor(() -> state.stage == 2 && state.action == 4, 5000));
    }

    /** Opens the in-game menu and picks its entry; waits for the handler's screen. */
    static void menu(int entry, int mode) throws Exception {
        // Pressing -6 opens the menu, -2 once per entry steps down, and -5 confirms. The wait
        // requires both the mode and state[0] equal to 2.
        press(-6);
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
        assertTrue(waitFor(() -> state.action == mode && state.state[0] == 2, 5000));
    }

    /** Closes the dialog boxes that wait for a key. */
    static void dismiss() throws Exception {
        // The cap of ten presses keeps a box that keeps reopening from hanging the test.
        for (int i = 0; i < 10 && get(canvas, "messageLines") != null; i++) {
            press(-5);
        }
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField searches only o's own class, not its superclasses, and throws if the
        // field is not found there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void petListMovesMarkedPet() throws Exception {
        PetInfo first = (PetInfo) state.player.carriedPets.elementAt(0);
        PetInfo second = (PetInfo) state.player.carriedPets.elementAt(1);
        menu(0, 11);
        // The first confirm marks the first pet, -2 moves down one, and the second confirm drops
        // it there, swapping the two.
        press(-5);
        press(-2);
        press(-5);
        assertTrue(waitFor(() -> state.player.carriedPets.elementAt(0) == second, 3000));
        assertSame(first, state.player.carriedPets.elementAt(1));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
    }

    @Test
    public void effortTabSpendsPoint() throws Exception {
        PetInfo pet = (PetInfo) state.player.carriedPets.elementAt(0);
        // Value (2,2) is set to 2, so spending one point should leave 1 and raise effort 0 by one.
        pet.changeValue(2, 2, 2, false, 0, 32767);
        int effort = pet.getEffort(0);
        menu(0, 11);
        // Four right presses reach the effort tab from the first tab.
        for (int i = 0; i < 4; i++) {
            press(-4);
        }
        press(-5);
        assertTrue(waitFor(() -> pet.getEffort(0) == effort + 1, 3000));
        assertEquals(1, pet.getValue(2, 2));
    }

    @Test
    public void foodTabFeedsShownPet() throws Exception {
        PetInfo pet = (PetInfo) state.player.carriedPets.elementAt(0);
        state.player.changeItemCount(0, 2, false);
        pet.changeValue(2, 0, 1, false, 0, 32767);
        menu(0, 11);
        for (int i = 0; i < 5; i++) {
            press(-4);
        }
        press(-5);
        press(-5);
        dismiss();
        assertTrue(waitFor(() -> state.player.getItemCount(0) == 1, 3000));
        assertEquals(Math.min(1 + GameData.getCost(0, 0), GameState.calcStatValue(pet, 0)), pet.getValue(2, 0));
        assertEquals("体力增加[" + GameData.getCost(0, 0) + "]\n失去[" + PetCanvas.getLine(canvas.strings[10], 0) + "]", state.message);
    }

    @Test
    public void recordsCountFoundSpeciesAndPreviewPhotos() throws Exception {
        state.player.setAchieved(0, true);
        state.player.setAchieved(2, true);
        menu(1, 12);
        String[] details = (String[]) get(state, "details");
        assertTrue(details[0].startsWith("2"));
        assertTrue(details[2].startsWith("3"));
        // -4 switches to the photo tab, which has one option per stat.
        press(-4);
        assertEquals(GameData.statCount, state.options.length);
        assertTrue(waitFor(() -> preview() != null, 2000));
        press(-2);
        assertTrue(waitFor(() -> preview() == null, 2000));
        press(-2);
        // The third entry previews a pet whose value (3,0) is 2.
        assertEquals(2, preview().getValue(3, 0));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
    }

    @Test
    public void dyingPetRefusesFoodButTakesEffortFeed() throws Exception {
        PetInfo pet = (PetInfo) state.player.carriedPets.elementAt(0);
        int effort = pet.getEffort(1);
        paused(() -> {
            state.player.changeItemCount(0, 1, false);
            state.player.changeItemCount(7, 1, false);
            // Value (2,0) is set to 0, so the food must be refused while the other item still adds
            // its cost to effort 1.
            pet.changeValue(2, 0, 0, false, 0, 32767);
        });
        PetScreenItemTest.inventory(0);
        press(-5);
        press(-5);
        PetScreenTest.dismiss();
        assertEquals(1, state.player.getItemCount(0));
        // Item 0 is still in stock and the value is still 0.
        assertEquals(0, pet.getValue(2, 0));
        press(-4);
        press(-5);
        press(-5);
        assertTrue(waitFor(() -> state.player.getItemCount(7) == 0, 3000));
        assertEquals(effort + GameData.getCost(7, 0), pet.getEffort(1));
    }

    static PetInfo preview() {
        try {
            return (PetInfo) get(state, "selectedItem");
        } catch (Exception e) {
            // Wrapping the checked exception lets preview be called inside the lambdas passed to
            // waitFor.
            throw new RuntimeException(e);
        }
    }
}
