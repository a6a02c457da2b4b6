/*
 * Tests the care room and cooking by walking into their doors and pressing keys as a player would.
 * Before each test, PetScreenTest.home(1) builds the home scene, and the first carried pet is kept
 * in pet. The pet's values are read as getValue(group, index) pairs before and after each action.
 * careRoom enters the care room from the snowy village, and leave cancels out and checks that the
 * team and the player's tile come back. kitchen gives apples and walks into the kitchen. The
 * cooking tests fill slots, dismiss the result and leave with -7.
 */
package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Care room (stage 3, mode 9) and cooking (mode 17), both reached by walking into their doors. */
public class PetScreenCareTest extends GameHarness {

    /**
     * Kept by identity, so contains can tell whether this very pet is in the team.
     */
    PetInfo pet;

    @Before
    public void atHome() throws Exception {
        PetScreenTest.home(1);
        pet = (PetInfo) state.player.carriedPets.elementAt(0);
    }

    /** From the snowy village (stage 1), walks up into the care-room door. */
    private static void careRoom() throws Exception {
        // Tile (6, 11) in stage 1 is also where leave expects the player to be put back.
        paused(() -> state.startBattle(1, 6, 11, 2, false, true));
        // Each -1 walks a step up until the door changes the stage to 3.
        assertTrue(pressUntil(-1, () -> state.stage == 3, 60000));
        assertTrue(waitFor(() -> state.stage == 3 && state.action == 9 && state.state[0] == 1, 5000));
    }

    /** Leaves the care room with cancel: the pet goes back to the team and the map is the one left. */
    private void leave() throws Exception {
        PetScreenTest.dismiss();
        press(-7);
        assertTrue(waitFor(() -> state.stage == 1 && state.action == 4, 5000));
        assertTrue(state.player.carriedPets.contains(pet));
        // Player state[0] and state[1] are the tile coordinates, joined as "x,y".
        assertEquals("6,11", state.player.state[0] + "," + state.player.state[1]);
    }

    @Test
    public void careRoomFeed() throws Exception {
        // Two items of 2 are given, so feeding one leaves exactly 1.
        paused(() -> state.player.changeItemCount(2, 2, false));
        int close = pet.getValue(2, 1);
        careRoom();
        press(-5);
        press(-5);
        PetScreenTest.dismiss();
        assertTrue(waitFor(() -> state.player.getItemCount(2) == 1, 3000));
        // The gain is column 0 of item 2's cost: a cost of 5 on a value of 10 expects 15.
        assertEquals(close + GameData.getCost(2, 0), pet.getValue(2, 1));
        assertEquals(2, pet.getValue(3, 3));
        leave();
    }

    @Test
    public void careRoomTrainingLevelsUpAndGivesEffortPoints() throws Exception {
        // getExpNeeded is private, so it is reached by reflection.
        Method needed = GameState.class.getDeclaredMethod("getExpNeeded", PetInfo.class);
        needed.setAccessible(true);
        int level = pet.getValue(3, 2);
        int points = pet.getValue(2, 2);
        // Experience is set one short of the next level: needing 100 gives 99, so a single
        // training levels up.
        int exp = (Integer) needed.invoke(state, pet) - 1;
        paused(() -> {
            // The last two arguments bound the value. Training is expected to take (2, 1) from 10
            // to 8.
            pet.changeValue(2, 1, 10, false, 0, 255);
            pet.changeValue(1, 0, exp, false, 0, Integer.MAX_VALUE);
        });
        careRoom();
        // Menu rows are reached with -4: one press selects training, two select play and three
        // reach the swap.
        press(-4);
        press(-5);
        press(-5);
        PetScreenTest.dismiss();
        assertTrue(waitFor(() -> pet.getValue(3, 2) == level + 1, 3000));
        assertEquals(points + 4, pet.getValue(2, 2));
        assertEquals(8, pet.getValue(2, 1));
        assertEquals(2, pet.getValue(3, 3));
        leave();
    }

    @Test
    public void careRoomPlayNeedsEnergy() throws Exception {
        // With (3, 3) at 0, play is refused with a message and (2, 1) stays as it was.
        paused(() -> pet.changeValue(3, 3, 0, false, 0, 3));
        int close = pet.getValue(2, 1);
        careRoom();
        press(-4);
        press(-4);
        press(-5);
        assertTrue(waitFor(() -> state.message != null && state.message.length() > 0, 3000));
        PetScreenTest.dismiss();
        assertTrue(waitFor(() -> state.state[0] == 1, 3000));
        assertEquals(close, pet.getValue(2, 1));
        leave();
    }

    @Test
    public void careRoomSwapsActivePet() throws Exception {
        PetInfo other = state.createEntry(3, 5, state.player.getText(0), state.player.idNumber, false);
        paused(() -> state.player.carriedPets.addElement(other));
        careRoom();
        // Entering the care room takes the active pet out of the team, so only other remains.
        assertEquals(1, state.player.carriedPets.size());
        for (int i = 0; i < 3; i++) {
            press(-4);
        }
        press(-5);
        press(-5);
        assertTrue(waitFor(() -> state.player.carriedPets.contains(pet) && !state.player.carriedPets.contains(other), 3000));
        leave();
        // Leaving puts the pet held in the room back, so other rejoins the team.
        assertTrue(state.player.carriedPets.contains(other));
    }

    /** At home, walks up into the kitchen and says yes to cooking. */
    private static void kitchen(int apples) throws Exception {
        paused(() -> {
            state.player.changeItemCount(0, apples, false);
            state.startBattle(2, 5, 2, 2, false, true);
        });
        long end = System.currentTimeMillis() + 60000;
        // Each round bumps the kitchen door and dismisses the question, with a 60-second limit,
        // until cooking mode 17 starts.
        while (state.action != 17 && System.currentTimeMillis() < end) {
            press(-1);
            PetScreenTest.dismiss();
        }
        assertTrue(waitFor(() -> state.action == 17 && state.state[0] == 1, 5000));
    }

    @Test
    public void cookingWithoutRecipeGivesBurntDish() throws Exception {
        kitchen(2);
        press(-5);
        press(-5);
        press(-2);
        press(-5);
        press(-5);
        // Both apples now sit in slots, so none remain carried.
        assertEquals(0, state.player.getItemCount(0));
        press(-2);
        press(-5);
        PetScreenTest.dismiss();
        // Item 37 is what the cooking gives when the mix matches no recipe.
        assertTrue(waitFor(() -> state.player.getItemCount(37) == 1, 5000));
        // the result's second box, then the cooking screen reads keys again
        assertTrue(waitFor(() -> canvasField("messageLines") != null || state.state[0] == 1, 60000));
        PetScreenTest.dismiss();
        // Keys are read again only once the thread has left updateCooking, so -7 is not lost.
        assertTrue(waitFor(() -> state.state[0] == 1 && !gameIn("updateCooking"), 60000));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
    }

    @Test
    public void cookingCancelReturnsIngredients() throws Exception {
        kitchen(1);
        // the bars join the first two items halfway down to the third, and run on down to it
        short[][] items = (short[][]) stateField("gridPoints");
        // The menu is drawn onto an offscreen image the size of the screen, so single pixels of
        // the bars can be sampled.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(PetCanvas.screenWidth, PetCanvas.screenHeight);
        java.lang.reflect.Method draw = GameState.class.getDeclaredMethod("drawMenu", javax.microedition.lcdui.Graphics.class);
        draw.setAccessible(true);
        draw.invoke(state, screen.getGraphics());
        // The junction lies midway between the rows of items 1 and 2: for y values of 40 and 80 it
        // is 60.
        int junction = (items[1][1] + items[2][1]) / 2;
        int[] pixel = new int[2];
        screen.getRGB(pixel, 0, 1, (items[0][0] + items[1][0]) / 2, junction, 1, 1);
        screen.getRGB(pixel, 1, 1, items[2][0], (junction + items[2][1]) / 2, 1, 1);
        // Masking drops alpha, so 0 means a black pixel.
        assertEquals(0, pixel[0] & 0xffffff);
        assertEquals(0, pixel[1] & 0xffffff);
        press(-5);
        press(-5);
        assertEquals(0, state.player.getItemCount(0));
        // the next slot finds nothing left to put in: the screen stays
        press(-2);
        press(-5);
        PetScreenTest.dismiss();
        // Cancelling returns the placed apple, so the count is 1 again once mode 4 is back.
        assertTrue(waitFor(() -> !gameIn("updateCooking"), 60000));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
        assertEquals(1, state.player.getItemCount(0));
    }
}
