/*
 * A launch first shows the game canvas, which then gives way to the title screen.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void launchShowsTheTitleScreen() throws Exception {
        Phone.launch();
        assertTrue(Phone.current() instanceof BubbleCanvas);
        Phone.await(TitleCanvas.class);
    }
}
