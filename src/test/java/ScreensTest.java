import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScreensTest {

    private static int shots(BubbleCanvas game) throws Exception {
        return (Integer) Phone.get(game, "shotsFired");
    }

    /** Fires and waits until the shot has settled and the game aims again. */
    static void fire(BubbleCanvas game) throws Exception {
        int before = shots(game);
        Phone.key(Canvas.KEY_NUM5);
        Phone.until(() -> shots(game) != before && (Integer) Phone.get(game, "gameState") == 1, "the shot to settle");
    }

    /** Back on the game canvas, it stays current and takes the next shot. */
    private static void goesOn(BubbleCanvas game) throws Exception {
        Phone.await(BubbleCanvas.class);
        Thread.sleep(300);
        assertSame(game, Phone.current());
        int before = shots(game);
        fire(game);
        assertEquals(before + 1, shots(game));
    }

    @Test
    public void pauseScreenReturnsToTheSameGame() throws Exception {
        BubbleCanvas game = Phone.game();
        fire(game);
        Phone.key(-6);
        Phone.await(BubbleGameCanvas.class);
        Phone.command("继续");
        goesOn(game);

        Phone.key(-6);
        Phone.await(BubbleGameCanvas.class);
        Phone.command("设置");
        Phone.await(SettingsList.class);
        Phone.command("返回");
        Phone.await(BubbleGameCanvas.class);
        Phone.command("继续");
        goesOn(game);
        assertEquals(3, shots(game));
    }

    @Test
    public void rightSoftKeyQuitsToTheTitleAndANewGameStarts() throws Exception {
        BubbleCanvas game = Phone.game();
        fire(game);
        Phone.key(-7);
        long start = System.currentTimeMillis();
        Phone.await(TitleCanvas.class);
        assertTrue(System.currentTimeMillis() - start < 2000);
        Phone.command("新游戏");
        goesOn(game);
        assertEquals(1, shots(game));
    }
}
