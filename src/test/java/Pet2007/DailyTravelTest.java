package Pet2007;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 25 and 26: the travel menu, the wild areas (mode 10) and fishing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DailyTravelTest extends GameHarness {

    @BeforeClass
    public static void intoGame() throws Exception {
        continueIntoNewGame();
    }

    /** A fresh game with one pet, on level at tile (x, y) facing dir. */
    private static void start(int level, int x, int y, int dir) throws Exception {
        paused(() -> {
            state.reset();
            state.player.carriedPets.addElement(state.createEntry(0, 5, "x", 0, false));
            state.player.active = true;
            state.startBattle(level, x, y, dir, false, true);
        });
    }

    /** Waits until the game thread runs inside the named method and reads keys there. */
    private static boolean waitIn(String method, long ms) throws InterruptedException {
        boolean in = waitFor(() -> gameIn(method), ms);
        Thread.sleep(300);
        return in;
    }

    /** Confirms the dialogs the game shows until done holds. */
    private static boolean closeDialogsUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (waitIn("runDialog", 1000)) {
                press(-5);
            }
        }
        return done.getAsBoolean();
    }

    private static java.util.Vector enemies() {
        return ((java.util.Vector[]) stateField("lists"))[1];
    }

    private static int minutes() {
        return state.clock[2] * 1440 + state.clock[3] * 60 + state.clock[4];
    }

    private static int count(int... items) {
        int n = 0;
        for (int item : items) {
            n += state.player.getItemCount(item);
        }
        return n;
    }

    /** In the area's menu: picks row (0 fish, 1 rod, 2 explore, 3 back). */
    private static void areaMenu(int row) throws InterruptedException {
        assertTrue(waitFor(() -> gameIn("explore") && gameIn("runMenu"), 10000));
        Thread.sleep(300);
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Closes dialogs until the area's menu is back, then leaves the area. */
    private static void leaveArea() throws InterruptedException {
        closeDialogsUntil(() -> gameIn("explore") && gameIn("runMenu"));
        areaMenu(3);
        assertTrue(waitFor(() -> state.action != 10, 5000));
    }

    @Test
    public void fishingCatchesFromTheAreaTable() throws Exception {
        start(11, 2, 2, 0);
        int before = minutes();
        areaMenu(0);
        // Plain fishing in the meadow always lands an item of its table (items 15, 19, 20).
        assertTrue(closeDialogsUntil(() -> count(15, 19, 20) == 1));
        assertEquals(15, minutes() - before);
        leaveArea();
    }

    @Test
    public void fishingWithTheRodNeedsRodAndWater() throws Exception {
        // The meadow has no water: nothing caught, even with the rod.
        start(11, 2, 2, 0);
        paused(() -> state.player.changeItemCount(33, 1, true));
        areaMenu(1);
        leaveArea();
        assertEquals(0, count(15, 16, 19, 20, 21));
        // By the river without a rod: nothing either.
        start(12, 2, 2, 0);
        int before = minutes();
        areaMenu(1);
        leaveArea();
        assertTrue(minutes() - before >= 20);
        assertEquals(0, count(15, 16, 19, 20, 21));
        // By the river with the rod: an item of the rod's table (16, 15, 21).
        start(12, 2, 2, 0);
        paused(() -> state.player.changeItemCount(33, 1, true));
        areaMenu(1);
        assertTrue(closeDialogsUntil(() -> count(15, 16, 21) == 1));
        leaveArea();
    }

    /** At the village's signpost: bump, confirm the greeting, pick row of the places. */
    private static void travel(int row) throws InterruptedException {
        press(-1);
        assertTrue(waitIn("showDialog", 5000));
        press(-5);
        assertTrue(waitIn("askChoice", 5000));
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void travelOpensTheRiverWithTheRod() throws Exception {
        start(0, 7, 13, 2);
        int village = state.stage;
        travel(1);
        assertTrue(closeDialogsUntil(GameHarness::inMainLoop));
        assertEquals(village, state.stage);
        paused(() -> state.player.changeItemCount(33, 1, true));
        travel(1);
        assertTrue(closeDialogsUntil(() -> state.stage == 12 && state.action == 10));
        leaveArea();
    }

    @Test
    public void travelToWildAreaAndBack() throws Exception {
        start(0, 7, 13, 2);
        int village = state.stage;
        travel(0);              // the meadow, the only open place
        assertTrue(waitFor(() -> state.stage == 11 && state.action == 10, 5000));
        leaveArea();
        assertEquals(village, state.stage);
        assertEquals(4, state.action);
    }

    @Test
    public void wildAreaExploreStartsWildBattle() throws Exception {
        start(12, 2, 2, 0);
        areaMenu(2);
        assertTrue(waitFor(() -> state.action == 8 && enemies().size() > 0, 5000));
        // The river's first wild pet, from its encounter table.
        assertEquals(((byte[][]) stateField("battleSlots"))[1][0], ((PetInfo) enemies().elementAt(0)).getValue(3, 0));
    }
}
