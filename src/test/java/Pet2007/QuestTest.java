package Pet2007;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The town hall (level 8): the quest board (object 2, mode 15) and the pet storage (object 3, mode 16). */
public class QuestTest extends GameHarness {

    @BeforeClass
    public static void toTownHall() throws Exception {
        newGame();
        paused(() -> state.reset());
        enterLevel(8, 2, 2, 2);
    }

    /**
     * Runs the touch script of the map object with script index script, as a bump does, while
     * the game thread idles; keys answer its dialogue, then the game thread runs on.
     */
    private static void use(int script, int... keys) throws Exception {
        PetSprite obj = null;
        for (int i = 0; i < state.queue.size(); i++) {
            Object o = state.queue.elementAt(i);
            if (o instanceof PetAvatar && ((PetSprite) o).state[8] == script) {
                obj = (PetSprite) o;
            }
        }
        final PetSprite target = obj;
        canvas.hideNotify();
        waitFor(GameHarness::idles, 3000);
        Thread t = new Thread(() -> target.handleTrigger(4, 0));
        t.start();
        for (int key : keys) {
            answer(key);
        }
        t.join(5000);
        assertFalse(t.isAlive());
        canvas.showNotify();
    }

    /** Presses key once the game waits for it in a dialog box or a menu. */
    private static void answer(int key) throws Exception {
        assertTrue(waitFor(() -> canvasField("messageLines") != null || canvasField("menuItems") != null, 5000));
        Thread.sleep(100);
        press(key);
    }

    /** Presses confirm until the screen is back on the map with cond true. */
    private static boolean confirmUntil(java.util.function.BooleanSupplier cond) throws Exception {
        return pressUntil(-5, () -> state.action == 4 && cond.getAsBoolean(), 60000);
    }

    private static void setQuest(int type, int target, int count, int status, int reward) {
        int[] slots = {type, 0, target, count, 600, status, reward, 0};
        for (int i = 0; i < slots.length; i++) {
            state.player.changeStat(i, slots[i], false);
        }
    }

    // Job 33: take a quest from the board, and settle it there for its reward once done.
    @Test
    public void questBoardTakesAQuestAndPaysItsReward() throws Exception {
        Pet p = state.player;
        // a cancel leaves the board and takes its box down
        use(2, -5);
        assertTrue(waitFor(() -> state.action == 15 && state.state[0] == 1, 5000));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 5000));
        assertNull(canvasField("messageLines"));
        use(2, -5);
        assertTrue(waitFor(() -> state.action == 15 && state.state[0] == 1, 5000));
        // A delivery (type 0) needs a neighbour in town; take another type.
        int row = state.boardQuestTypes[0] != 0 ? 0 : 1;
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
        assertTrue(confirmUntil(() -> p.getStat(0) >= 0));
        assertEquals(state.boardQuestTypes[row], p.getStat(0));
        assertEquals(2, p.getStat(5));
        int money = p.getMoney(0);
        int reward = p.getStat(6);
        assertTrue(reward > 0);

        p.changeStat(5, 1, false);
        use(2, -5);
        assertTrue(confirmUntil(() -> p.getStat(0) == -1));
        assertEquals(money + reward, p.getMoney(0));
    }

    // The board settles an item quest by the items carried, abandons on request, clears a failed one.
    @Test
    public void questBoardSettlesItemQuestsAbandonsAndClearsFailures() throws Exception {
        Pet p = state.player;
        setQuest(1, 15, 2, 2, 120);
        p.changeItemCount(15, 2, true);
        int money = p.getMoney(0);
        use(2, -5);
        assertTrue(confirmUntil(() -> p.getStat(0) == -1));
        assertEquals(money + 120, p.getMoney(0));
        assertEquals(0, p.getItemCount(15));

        setQuest(2, 0, 1, 2, 200);
        use(2, -5);
        assertTrue(waitFor(() -> state.action == 15, 3000));
        answer(-2);
        answer(-5);
        assertTrue(confirmUntil(() -> p.getStat(0) == -1));

        setQuest(3, 0, 1, 0, 200);
        use(2, -5);
        assertTrue(confirmUntil(() -> p.getStat(0) == -1));
        assertEquals(money + 120, p.getMoney(0));
    }

    // A type 3 quest is done by knocking out the special pets of its area (area 5, stage 16).
    @Test
    public void areaQuestIsDoneByBeatingTheAreasSpecialPet() throws Exception {
        Pet p = state.player;
        PetInfo strong = state.createEntry(14, 60, p.getText(0), p.idNumber, false);
        paused(() -> {
            p.carriedPets.insertElementAt(strong, 0);
            setQuest(3, 5, 1, 2, 200);
        });
        enterLevel(16, 3, 3, 0);
        assertTrue(waitFor(() -> state.action == 10, 60000));
        // area menu: explore, then confirm through the battles until the area's menu is back
        press(-2);
        press(-2);
        press(-5);
        assertTrue(waitFor(() -> state.stage == 17, 60000));
        long end = System.currentTimeMillis() + 60000;
        while (state.stage == 17 && System.currentTimeMillis() < end) {
            press(-5);
        }
        assertEquals(1, p.getStat(5));
        // back (to stage 18, where this game began), then paid at the board
        press(-1);
        press(-5);
        assertTrue(confirmUntil(() -> state.stage == 18));
        enterLevel(8, 2, 2, 2);
        int money = p.getMoney(0);
        use(2, -5);
        assertTrue(confirmUntil(() -> p.getStat(0) == -1));
        assertEquals(money + 200, p.getMoney(0));
        paused(() -> p.carriedPets.removeElement(strong));
    }

    // Job 34: board a carried pet, take it out again, and discard one.
    @Test
    public void storageBoardsTakesOutAndDiscards() throws Exception {
        Pet p = state.player;
        PetInfo a = state.createEntry(0, 5, p.getText(0), p.idNumber, false);
        PetInfo b = state.createEntry(1, 5, p.getText(0), p.idNumber, false);
        paused(() -> {
            p.carriedPets.removeAllElements();
            p.boardedPets.removeAllElements();
            p.carriedPets.addElement(a);
            p.carriedPets.addElement(b);
        });
        enterLevel(8, 5, 2, 2);
        use(3, -5);
        assertTrue(waitFor(() -> state.action == 16 && state.state[0] == 2, 5000));
        press(-5);
        answer(-5);
        assertTrue(waitFor(() -> p.boardedPets.contains(a) && !p.carriedPets.contains(a), 3000));

        press(-4);
        press(-5);
        answer(-5);
        assertTrue(waitFor(() -> p.carriedPets.contains(a) && p.boardedPets.isEmpty(), 3000));

        press(-3);
        press(-5);
        answer(-2);
        answer(-5);
        answer(-5);
        assertTrue(waitFor(() -> p.carriedPets.size() == 1, 3000));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 3000));
        enterLevel(8, 2, 2, 2);
    }
}
