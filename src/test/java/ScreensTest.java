/*
 * Checks the navigation between the game canvas and the pause, settings, help, about and title
 * screens, and exit, by soft keys and command labels. goesOn is the shared check: the game canvas
 * is current again, does not give way to another screen within 300 ms, and still takes a shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class ScreensTest {

    /** Back on the game canvas, it stays current and takes the next shot. */
    private static void goesOn(BubbleCanvas game) throws Exception {
        Phone.await(BubbleCanvas.class);
        // The pause catches a screen that replaces the canvas shortly after it returns.
        Thread.sleep(300);
        assertSame(game, Phone.current());
        int before = Phone.number(game, "shotsFired");
        Phone.shoot(game, 1);
        assertEquals(before + 1, Phone.number(game, "shotsFired"));
    }

    @Test
    public void pauseScreenReturnsToTheSameGame() throws Exception {
        BubbleCanvas game = Phone.game();
        Phone.shoot(game, 1);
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
        // One shot before the pause and one in each goesOn.
        assertEquals(3, Phone.number(game, "shotsFired"));
    }

    @Test
    public void rightSoftKeyQuitsToTheTitleAndANewGameStarts() throws Exception {
        BubbleCanvas game = Phone.game();
        Phone.shoot(game, 1);
        Phone.key(-7);
        long start = System.currentTimeMillis();
        Phone.await(TitleCanvas.class);
        // Quitting to the title must take under two seconds.
        assertTrue(System.currentTimeMillis() - start < 2000);
        Phone.command("新游戏");
        goesOn(game);
        // The new game reuses the same canvas with its count reset, so goesOn's shot is the first.
        assertEquals(1, Phone.number(game, "shotsFired"));
    }

    @Test
    public void settingsSwitchTheSoundAndSaveIt() throws Exception {
        BubbleCanvas game = (BubbleCanvas) Phone.get(Phone.title(), "gameCanvas");
        Phone.command("设置");
        SettingsList list = Phone.await(SettingsList.class);
        assertEquals(1, list.size());
        assertEquals("音效关闭", list.getString(0));
        Phone.command("更换");
        // Switching turns the game's sound off and saves true as the flag in record 1 of pbRS at
        // once.
        assertEquals("音效开启", list.getString(0).trim());
        assertTrue(game.isSoundOff());
        assertEquals(true, PlayTest.saved()[1]);

        // The relaunch keeps pbRS, so the list opens with the switched label, and switching again
        // saves false.
        game = (BubbleCanvas) Phone.get(Phone.relaunch(), "gameCanvas");
        Phone.await(TitleCanvas.class);
        Phone.command("设置");
        list = Phone.await(SettingsList.class);
        assertEquals("音效开启", list.getString(0).trim());
        Phone.command("更换");
        assertEquals("音效关闭", list.getString(0));
        assertFalse(game.isSoundOff());
        assertEquals(false, PlayTest.saved()[1]);
        Phone.command("返回");
        Phone.await(TitleCanvas.class);
    }

    @Test
    public void helpShowsTheRulesAndReturnsToTheTitle() throws Exception {
        Phone.title();
        Phone.command("说明");
        assertTrue(((StringItem) Phone.await(HelpForm.class).get(0)).getText().startsWith("游戏规则"));
        Phone.command("返回");
        Phone.await(TitleCanvas.class);
    }

    @Test
    public void aboutShowsTheVersionAndReturnsToThePauseScreen() throws Exception {
        Phone.game();
        Phone.key(-6);
        Phone.await(BubbleGameCanvas.class);
        Phone.command("关于");
        AboutForm about = Phone.await(AboutForm.class);
        assertTrue(((StringItem) about.get(0)).getText().contains("版本 1.0.0"));
        assertTrue(((StringItem) about.get(1)).getText().contains("版权"));
        Phone.command("返回");
        Phone.await(BubbleGameCanvas.class);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        PzBb4Nokia midlet = Phone.title();
        Phone.command("退出");
        // Exiting is seen only as another MIDlet, or none, becoming current; until polls for it.
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != midlet, "the MIDlet to end");
    }

    @Test
    public void coveredGameWaitsAndShowsThePauseScreenWhenShownAgain() throws Exception {
        BubbleCanvas game = Phone.game();
        // A Form made current covers the canvas, and idleTicks must then stay the same across five
        // checks 50 ms apart.
        Phone.display().setCurrent(new Form("call"));
        Thread.sleep(200);
        int ticks = Phone.number(game, "idleTicks");
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            assertEquals(ticks, Phone.number(game, "idleTicks"));
        }
        Phone.display().setCurrent(game);
        // Shown again, the canvas gives way to the pause screen instead of resuming play.
        Phone.await(BubbleGameCanvas.class);
        Phone.command("继续");
        goesOn(game);
    }
}
