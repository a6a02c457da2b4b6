package Pet2007;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 39 and 40: sleeping until morning, the calendar and the day change. */
public class DailyTimeTest extends GameHarness {

    @BeforeClass
    public static void intoGame() throws Exception {
        continueIntoNewGame();
    }

    /** A fresh game with one pet at home, at tile (x, y) facing dir, once entering it took its time. */
    private static void home(int x, int y, int dir) throws Exception {
        paused(() -> {
            state.reset();
            state.player.carriedPets.addElement(state.createEntry(0, 5, "x", 0, false));
            state.player.active = true;
            state.startBattle(2, x, y, dir, false, true);
        });
    }

    private static void setClock(int... date) throws InterruptedException {
        paused(() -> {
            for (int i = 0; i < date.length; i++) {
                state.clock[i] = (short) date[i];
            }
        });
    }

    /** Confirms whatever the game waits on (dialog, menu, scrolling text) until done holds. */
    private static boolean confirmUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (waitFor(() -> gameIn("runDialog") || gameIn("runMenu") || gameIn("scrollText"), 1000)) {
                Thread.sleep(300);
                press(-5);
            }
        }
        return done.getAsBoolean();
    }

    /** Asks for unit/amount of time on the walking map and waits until the clock shows it. */
    private static void passTime(short[] from, int unit, int amount, short[] to) throws InterruptedException {
        paused(() -> {
            System.arraycopy(from, 0, state.clock, 0, 5);
            state.setCursorPos(unit, amount);
        });
        waitFor(() -> java.util.Arrays.equals(to, state.clock), 3000);
        assertArrayEquals(to, state.clock);
    }

    @Test
    public void sleepingInBedUntilMorning() throws Exception {
        home(1, 2, 2);
        setClock(2007, 3, 5, 20, 10);
        press(-1);              // bump the bed, then its greeting and the menu's first row
        assertTrue(confirmUntil(() -> state.clock[2] == 6));
        assertEquals(7, state.clock[3]);
        assertEquals(10, state.clock[4]);
        assertTrue(confirmUntil(GameHarness::inMainLoop));
        assertEquals(4, state.action);
    }

    @Test
    public void leavingHomeAtMidnightStartsNewDay() throws Exception {
        home(4, 6, 0);
        setClock(2007, 3, 5, 23, 50);
        assertNotNull(state.shopStock);
        press(-2);              // through the door to the village
        assertTrue(waitFor(() -> state.stage <= 1 && state.clock[2] == 6, 5000));
        // A map change takes 20 or 30 minutes.
        assertEquals(0, state.clock[3]);
        assertTrue(state.clock[4] == 10 || state.clock[4] == 20);
        // The shop's stock and the TV sale are made again; the neighbours took new places and
        // those now in the village stand on it.
        assertNull(state.shopStock);
        assertNull(stateField("choices"));
        for (int i = 0; i < state.pets.size(); i++) {
            Pet pet = (Pet) state.pets.elementAt(i);
            assertTrue(pet.location[0] >= 0);
            assertEquals(pet.location[0] == state.stage, state.queue.contains(pet));
        }
    }

    @Test
    public void eachNewDayRollsTheWeather() throws Exception {
        home(3, 3, 0);
        Set<Object> weathers = new HashSet<>();
        for (int day = 1; day <= 15; day++) {
            passTime(new short[]{2007, 3, (short) day, 12, 0}, 2, 1, new short[]{2007, 3, (short) (day + 1), 12, 0});
            weathers.add(stateField("weather"));
        }
        assertTrue(weathers.size() > 1);
    }

    @Test
    public void clockCarriesIntoNextMonthAndYear() throws Exception {
        home(3, 3, 0);
        passTime(new short[]{2007, 12, 31, 23, 50}, 4, 20, new short[]{2008, 1, 1, 0, 10});
        passTime(new short[]{2007, 4, 30, 22, 0}, 3, 3, new short[]{2007, 5, 1, 1, 0});
        passTime(new short[]{2007, 2, 28, 23, 0}, 3, 1, new short[]{2007, 3, 1, 0, 0});
        passTime(new short[]{2008, 2, 28, 23, 0}, 3, 1, new short[]{2008, 2, 29, 0, 0});
        passTime(new short[]{2008, 2, 29, 23, 0}, 3, 1, new short[]{2008, 3, 1, 0, 0});
    }
}
