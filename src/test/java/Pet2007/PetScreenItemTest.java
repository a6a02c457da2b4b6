/*
 * Tests using items from the inventory screen. Each test starts from a fresh game at home with one
 * carried pet, and sets item counts or pet values inside paused so the game thread does not race
 * the setup. It then opens the inventory on a tab through the in-game menu, presses keys, and
 * polls until the effect shows or the time runs out. The furniture and fireworks tests re-enter
 * the map with startBattle given 0 instead of home's 2, so the same item is tried both at home and
 * away.
 */
package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Inventory (mode 13): food, furniture, fireworks (mode 19), skill and breeding books. */
public class PetScreenItemTest extends GameHarness {

    /**
     * The one carried pet from home(1); each test reads or sets its values through this field.
     */
    PetInfo pet;

    @Before
    public void atHome() throws Exception {
        PetScreenTest.home(1);
        pet = (PetInfo) state.player.carriedPets.elementAt(0);
    }

    /** Opens the inventory on the given tab. */
    static void inventory(int tab) throws Exception {
        PetScreenTest.menu(2, 13);
        // Each press of -4 moves to the next tab until selection[0] equals tab. A tab number the
        // screen never reaches fails the assertion after 5 seconds.
        assertTrue(pressUntil(-4, () -> state.selection[0] == tab, 5000));
    }

    @Test
    public void foodGoesToChosenPet() throws Exception {
        paused(() -> {
            state.player.changeItemCount(0, 2, false);
            pet.changeValue(2, 0, 1, false, 0, 32767);
        });
        inventory(0);
        press(-5);
        press(-5);
        assertTrue(waitFor(() -> state.player.getItemCount(0) == 1, 3000));
        // The expected value is 1 plus item 0's cost, capped by calcStatValue. With a cost of 30
        // and a cap of 20, the pet ends at 20, not 31.
        assertEquals(Math.min(1 + GameData.getCost(0, 0), GameState.calcStatValue(pet, 0)), pet.getValue(2, 0));
        // Feeding leaves the game in inventory mode 13 rather than returning to the map.
        assertEquals(13, state.action);
    }

    @Test
    public void furnitureSetsHomeLevelOnlyAtHome() throws Exception {
        paused(() -> state.player.changeItemCount(39, 2, false));
        inventory(4);
        assertTrue(pressUntil(-5, () -> state.player.getItemCount(39) == 1, 5000));
        // The first use at home takes one of the two pieces and sets the home level to the item's
        // cost plus one.
        assertEquals(GameData.getCost(39, 0) + 1, state.player.level);
        PetScreenTest.dismiss();
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
        // Leaves home; the wait below confirms walk mode again before the inventory is reopened
        // away from home.
        paused(() -> state.startBattle(0, 6, 12, 0, false, true));
        assertTrue(waitFor(() -> state.action == 4, 3000));
        inventory(4);
        press(-5);
        PetScreenTest.dismiss();
        // Away from home the second piece is not taken, so the count stays at 1.
        assertEquals(1, state.player.getItemCount(39));
    }

    @Test
    public void fireworksOnlyOutdoors() throws Exception {
        paused(() -> state.player.changeItemCount(45, 2, false));
        inventory(3);
        press(-5);
        PetScreenTest.dismiss();
        // At home the fireworks are refused and both stay in stock.
        assertEquals(2, state.player.getItemCount(45));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
        paused(() -> state.startBattle(0, 6, 12, 0, false, true));
        assertTrue(waitFor(() -> state.action == 4, 3000));
        inventory(3);
        press(-5);
        PetScreenTest.dismiss();
        assertTrue(waitFor(() -> state.action == 19, 3000));
        assertEquals(1, state.player.getItemCount(45));
        // Mode 19 runs on its own and ends by itself; the long wait covers the whole show.
        assertTrue(waitFor(() -> state.action != 19, 20000));
    }

    @Test
    public void skillBookTeachesMatchingPetOnly() throws Exception {
        paused(() -> {
            // Pet skill 0 is unlearned, and one point is granted for event 0 and one for event 12,
            // so each book can be used once.
            pet.setLearned(0, false, false);
            state.player.changeSkillPoints(0, 1, false);
            state.player.changeSkillPoints(12, 1, false);
        });
        inventory(6);
        press(-2);
        press(-5);
        press(-5);
        PetScreenTest.dismiss();
        // The book for 12 is refused for this pet and its point is kept.
        assertFalse(pet.getLearned(12));
        assertEquals(1, state.player.getSkillPoints(12));
        press(-1);
        press(-5);
        press(-5);
        assertTrue(waitFor(() -> pet.getLearned(0), 3000));
        assertTrue(waitFor(() -> canvasField("messageLines") != null
                && String.join("", (String[]) canvasField("messageLines")).startsWith("习得"), 3000));
        assertEquals(0, state.player.getSkillPoints(0));
    }

    @Test
    public void breedingBookRevealsSkillAndSaves() throws Exception {
        paused(() -> state.player.changeBookLevel(0, 1, false));
        inventory(5);
        press(-5);
        press(-5);
        PetScreenTest.dismiss();
        assertTrue(waitFor(() -> state.player.getBookLevel(0) == 0, 3000));
        int points = 0;
        for (int i = 0; i < GameData.eventCount; i++) {
            points += state.player.getSkillPoints(i);
        }
        // The sum covers every event up to eventCount and relies on reset leaving no other points,
        // so exactly one came from the book.
        assertEquals(1, points);
        // The test passes if either the intro flag is set or at least one record has been saved.
        assertTrue(waitFor(() -> state.introChosen || savedRecords() > 0, 3000));
    }

    private static int savedRecords() {
        try {
            // The false argument opens the "p7" store without creating it. A missing store throws,
            // and the catch then reports 0 records.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("p7", false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n;
        } catch (Exception e) {
            return 0;
        }
    }
}
