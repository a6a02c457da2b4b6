package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The award events at home (stages 22, 23) and the last event with the ending (24, 25). */
public class TownEventsTest extends GameHarness {

    /** A fresh game on map level at (x, y) facing dir with one pet of the given level. */
    private static void start(int level, int x, int y, int dir, int petLevel) throws Exception {
        if (state == null) {
            newGame();
            assertTrue(pressUntil(-7, () -> !state.boxVisible, 60000));
        }
        paused(() -> {
            state.reset();
            state.player.active = true;
            state.player.carriedPets.addElement(state.createEntry(0, petLevel, "x", 0, false));
            state.startBattle(level, x, y, dir, false, true);
        });
    }

    /** Confirms dialog boxes (and first choices) until the game runs on, or stop holds. */
    private static void closeDialogs(java.util.function.BooleanSupplier stop) throws Exception {
        for (int i = 0; i < 12 && !stop.getAsBoolean() && waitForGameIn(20, "runDialog", "runMenu"); i++) {
            press(-5);
        }
    }

    @Test
    public void sleepingAtHomeBringsTheAwardEventsAndBackHome() throws Exception {
        start(2, 1, 2, 2, 10);
        // the top furniture brings the home to level 7
        paused(() -> state.player.changeItemCount(41, 1, false));
        PetScreenItemTest.inventory(4);
        press(-5);
        assertTrue(waitFor(() -> state.player.level == 7, 3000));
        PetScreenTest.dismiss();
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
        // the bed: sleep until morning; the day change starts award 0
        press(-1);
        closeDialogs(() -> state.stage == 22);
        assertTrue(waitFor(() -> state.stage == 22, 3000));
        closeDialogs(() -> false);
        assertEquals(2, state.stage);
        assertTrue(state.player.bathed);
        assertTrue(state.player.unlocks[0]);
        // the next night, back at the bed: award 3 for the home level
        paused(() -> state.startBattle(2, 1, 2, 2, false, true));
        press(-1);
        closeDialogs(() -> state.stage == 23);
        assertTrue(waitFor(() -> state.stage == 23, 3000));
        closeDialogs(() -> false);
        assertEquals(2, state.stage);
        assertTrue(state.player.unlocks[3]);
        // the home draws at level 7: ready is set once drawMapRegion has drawn the map's tiles
        assertTrue(waitFor(() -> state.ready, 3000));
    }

    @Test
    public void theHallOfFameLeadsThroughTheEndingBackToTheTitle() throws Exception {
        start(10, 5, 2, 2, 5);
        press(-1);
        closeDialogs(() -> state.stage == 24);
        assertTrue(waitFor(() -> state.stage == 24, 3000));
        closeDialogs(() -> state.stage == 25);
        assertTrue(waitFor(() -> state.stage == 25, 3000));
        assertTrue(waitFor(() -> state.stage == 26, 60000));
        assertEquals(101, screenState());
        // the credit lines fade in on the black page: drawn in the fade's grey, not black
        assertTrue(waitFor(() -> state.state[0] == 1 && ((short[]) stateField("creditsFade"))[0] >= 60, 60000));
        int width = PetCanvas.screenWidth, height = PetCanvas.screenHeight;
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(width, height);
        state.drawPet(screen.getGraphics());
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, 0, 0, width, height);
        boolean lit = false;
        for (int pixel : pixels) {
            lit |= (pixel & 0xffffff) != 0;
        }
        assertTrue(lit);
    }
}
