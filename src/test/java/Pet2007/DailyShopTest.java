/*
 * Drives the game's market and home TV through key presses and checks money and item counts
 * against the game's own price data. Each test builds a fresh game with start, which runs a
 * caller's setup inside the pause, adds one pet and enters a level at a tile. openShop then bumps
 * the shopkeeper and picks Buy or Sell. confirmUntil keeps confirming dialogs and menus until a
 * condition holds. Expected prices come from GameData, or from private GameState methods reached
 * by reflection through call.
 */
package Pet2007;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 27, 28 and 29: the market's buy (mode 6) and sell (mode 7) menus and the TV at home. */
public class DailyShopTest extends GameHarness {

    /**
     * JUnit 4 runs the superclass's startGame first, so the canvas exists before the title screen
     * is pressed through.
     */
    @BeforeClass
    public static void intoGame() throws Exception {
        continueIntoNewGame();
    }

    /** A fresh game with one pet, on level at tile (x, y) facing dir. */
    private static void start(int level, int x, int y, int dir, Runnable setup) throws Exception {
        paused(() -> {
            // The reset comes before setup, so money or items that setup gives are not wiped.
            state.reset();
            setup.run();
            state.player.carriedPets.addElement(state.createEntry(0, 5, "x", 0, false));
            state.player.active = true;
            state.startBattle(level, x, y, dir, false, true);
        });
    }

    /** Confirms whatever the game waits on (dialog, menu, scrolling text) until done holds. */
    private static boolean confirmUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The 60-second cap ends the loop, and the final check of done is returned so that a
        // timeout fails assertTrue.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (waitFor(() -> gameIn("runDialog") || gameIn("runMenu") || gameIn("scrollText"), 1000)) {
                // The pause lets the dialog start reading keys before the confirm key arrives.
                Thread.sleep(300);
                press(-5);
            }
        }
        return done.getAsBoolean();
    }

    private static Object call(String method, Object... args) throws Exception {
        // The first declared method with a matching name and argument count wins. Arguments arrive
        // boxed and are unboxed by invoke, so callers cast to int to match int parameters.
        for (java.lang.reflect.Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(state, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** At the shopkeeper of the market: bump, confirm the greeting, pick row of Buy/Sell. */
    private static void openShop(int row, Runnable setup) throws Exception {
        // Level 9, tile (3, 2), facing direction 2 puts the player right before the shopkeeper, so
        // one press(-1) bumps him.
        start(9, 3, 2, 2, setup);
        press(-1);
        assertTrue(waitFor(() -> gameIn("showDialog"), 5000));
        press(-5);
        assertTrue(waitFor(() -> gameIn("askChoice"), 5000));
        Thread.sleep(300);
        // Each -2 moves the choice down one row: row 0 is Buy and row 1 is Sell.
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void shopBuysFirstItemOfTheStock() throws Exception {
        // Prices reach 10000, more than a new game's money.
        openShop(0, () -> state.player.changeMoney(0, 20000, false));
        assertTrue(waitFor(() -> state.action == 6, 5000));
        int item = state.shopStock[0];
        // prices runs parallel to shopStock, so index 0 is the price of the first stocked item.
        int price = ((short[]) stateField("prices"))[0];
        assertEquals(GameData.getCost(item, state.priceColumn), price);
        // Every item has a price, so the whole table can be stocked, 烟花 (first column 0) too.
        assertEquals(GameData.attributeLimit, ((byte[]) call("pickItems", (int) GameData.attributeLimit)).length);
        int money = state.player.getMoney(0);
        press(-5);
        // A count of exactly 1 relies on reset leaving none of the item.
        assertTrue(confirmUntil(() -> state.player.getItemCount(item) == 1));
        assertEquals(money - price, state.player.getMoney(0));
        assertTrue(confirmUntil(GameHarness::inMainLoop));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 5000));
        assertNull(canvasField("messageLines"));
    }

    @Test
    public void shopSellsAtHalfValue() throws Exception {
        // Two of item 0 are given, so one remains after a sale.
        openShop(1, () -> state.player.changeItemCount(0, 2, true));
        assertTrue(waitFor(() -> state.action == 7, 5000));
        int money = state.player.getMoney(0);
        // Integer division truncates, so a value of 15 gives 7.
        int half = (Short) call("lookupValue", 0, (int) state.priceColumn) / 2;
        press(-5);
        assertTrue(confirmUntil(() -> state.player.getItemCount(0) == 1));
        assertEquals(money + half, state.player.getMoney(0));
        assertTrue(confirmUntil(GameHarness::inMainLoop));
        press(-7);
        assertTrue(waitFor(() -> state.action == 4, 5000));
    }

    @Test
    public void tvSaleSellsOnceADay() throws Exception {
        // Monday 5 March 2007, 13:00: the afternoon programme is the sale.
        start(2, 3, 2, 2, () -> {
            // The clock holds year, month, day and hour at indices 0 to 3.
            state.clock[0] = 2007;
            state.clock[1] = 3;
            state.clock[2] = 5;
            state.clock[3] = 13;
            state.player.changeMoney(0, 20000, false);
        });
        // choices holds the TV sale, already made when level 2 was entered.
        byte[] sale = (byte[]) stateField("choices");
        // Multiplying before dividing keeps precision: a value of 5 gives 10 / 3 = 3, not 5 / 3 *
        // 2 = 2.
        int cost = (Short) call("lookupValue", (int) sale[0], (int) state.priceColumn) * 2 / 3;
        int money = state.player.getMoney(0);
        press(-1);
        assertTrue(confirmUntil(() -> state.player.getItemCount(sale[0]) == 1));
        assertEquals(money - cost, state.player.getMoney(0));
        assertTrue(confirmUntil(GameHarness::inMainLoop));
        // A null choices after the purchase means the sale cannot be bought again that day.
        assertNull(stateField("choices"));
    }

    @Test
    public void tvFortuneIsDrawnOnceADay() throws Exception {
        start(2, 3, 2, 2, () -> { });
        // An array lets the lambda hand both rolls out of the pause. Equal rolls show that the
        // day's fortune is fixed.
        byte[] mode = new byte[2];
        paused(() -> {
            mode[0] = state.player.rollMode();
            mode[1] = state.player.rollMode();
        });
        assertEquals(mode[0], mode[1]);
    }
}
