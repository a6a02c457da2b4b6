package Pet2007;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void splashGoesToTitle() throws Exception {
        enterGame();
        for (int i = 0; i < 100 && state.stage != 26; i++) {
            Thread.sleep(100);
        }
        System.out.println("screen " + screenState() + " stage " + state.stage);
        assertEquals(26, state.stage);
    }
}
