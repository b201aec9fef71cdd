/*
 * Gameplay tests. Each starts a game in the emulator, replaces the board through Phone.board once
 * the game takes aim, fires shots and checks DiceBoard's statics and BubbleCanvas's private fields
 * by name. saved reads the persisted high score and sound flag from pbRS, so the running game can
 * be compared with what is stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {
    /** Top row full of alternating colours: straight-up shots of 3 and 4 stack below it without a group. */
    private static final int[] TOP_ROW = {0, 1, 1, 2, 2, 1, 3, 2, 4, 1, 5, 2};

    /**
     * The high score and sound flag in record 1 of pbRS, as saveRecord writes them. The store is
     * left open: the emulator hands out the game's own open store, and closing it would close it
     * for the game too.
     */
    static Object[] saved() throws Exception {
        // With createIfNecessary false, the store must already exist or the open throws.
        RecordStore store = RecordStore.openRecordStore("pbRS", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The int must be read before the boolean, in the order they are stored.
        return new Object[] {in.readInt(), in.readBoolean()};
    }

    private static void assertNewGame(BubbleCanvas game) throws Exception {
        assertEquals(1, Phone.number(game, "screenMode"));
        for (int i = 0; i < 60; i++) {
            int cell = DiceBoard.cells[i];
            // A new board has colours 1 to 3 in the first 18 slots except wall 11, walls wherever
            // i % 12 == 11, and nothing else, hence 17 dice.
            assertTrue(i + ": " + cell, i % 12 == 11 ? cell == -1 : i < 18 ? (cell & 15) >= 1 && (cell & 15) <= 3 : cell == 0);
        }
        assertEquals(17, DiceBoard.remaining);
        assertEquals(0, Phone.number(game, "level"));
        assertEquals(0, Phone.number(game, "score"));
        assertEquals(saved()[0], Phone.get(game, "highScore"));
    }

    @Test
    public void newGameFromTheTitleAndFromThePauseScreen() throws Exception {
        BubbleCanvas game = Phone.game();
        assertNewGame(game);
        Phone.shoot(game, 4);
        Phone.key(-6);
        Phone.await(BubbleGameCanvas.class);
        Phone.command("新游戏");
        Phone.await(BubbleCanvas.class);
        // The same canvas object carries the new game, so the wait is for its shot count to reset.
        Phone.until(() -> Phone.number(game, "shotsFired") == 0, "a new game");
        assertNewGame(game);
    }

    @Test
    public void aimMovesWithinItsRangeAndRecentres() throws Exception {
        BubbleCanvas game = Phone.game();
        Phone.key(-3);
        Phone.key(-3);
        // Each -3 lowers aimIndex by one from the centre 21, so two give 19; the three repeats of
        // -4 below raise it to 22.
        assertEquals(19, Phone.number(game, "aimIndex"));
        Phone.display().keyRepeated(-4);
        Phone.display().keyRepeated(-4);
        Phone.display().keyRepeated(-4);
        // keyRepeated has no pause of its own, so one wait follows all three.
        Thread.sleep(50);
        assertEquals(22, Phone.number(game, "aimIndex"));
        Phone.key(-1);
        Phone.until(() -> Phone.number(game, "aimIndex") == 21, "aim back to the middle");

        Phone.display().keyPressed(Canvas.KEY_NUM4);
        Phone.until(() -> Phone.number(game, "aimIndex") == 0, "aim held left");
        Thread.sleep(100);
        Phone.key(-3);
        // Held left, the aim stops at 0 and a further -3 leaves it there; held right, it stops at
        // 42.
        assertEquals(0, Phone.number(game, "aimIndex"));
        Phone.display().keyReleased(Canvas.KEY_NUM4);
        Phone.display().keyPressed(Canvas.KEY_NUM6);
        Phone.until(() -> Phone.number(game, "aimIndex") == 42, "aim held right");
        Thread.sleep(100);
        Phone.display().keyReleased(Canvas.KEY_NUM6);
        assertEquals(42, Phone.number(game, "aimIndex"));
        Phone.key(Canvas.KEY_NUM2);
        Phone.until(() -> Phone.number(game, "aimIndex") == 21, "aim back to the middle");
    }

    @Test
    public void shotBouncesOffTheSideWallAndSettlesAtTheTop() throws Exception {
        BubbleCanvas game = Phone.game();
        int[] cells = Phone.board();
        for (int i = 0; i < 11; i++) {
            // Eleven presses take the aim from 21 to 10.
            Phone.key(-3);
        }
        DiceBoard.fillValue = 5;
        Phone.key(-5);
        // The board is empty, so remaining reaches 1 when the one shot settles.
        Phone.until(() -> Phone.number(game, "gameState") == 1 && DiceBoard.remaining == 1, "the shot to settle");
        // aimed left, it comes to rest at the right of the top row
        assertEquals(5, cells[4] & 15);
    }

    @Test
    public void groupPopsAndWhatHangsFromItDrops() throws Exception {
        BubbleCanvas game = Phone.game();
        // the shot settles in cell 8 below 2 and 3; 7 hangs from them, 5 is held by the top
        int[] cells = Phone.board(2, 1, 3, 1, 7, 2, 5, 3);
        Phone.shoot(game, 1);
        // Three popped dice at 10 each plus 20 for die 7, the one die that dropped; die 5 stays,
        // held by the top row.
        assertEquals(3 * 10 + 20, Phone.number(game, "score"));
        assertEquals(1, DiceBoard.remaining);
        int[] expected = Phone.board(5, 3);
        Phone.until(() -> Arrays.equals(expected, Phone.colours(cells)), "the board");
    }

    @Test
    public void dropBonusIsCappedAtTwelveBubbles() throws Exception {
        BubbleCanvas game = Phone.game();
        Phone.board(2, 1, 3, 1, 5, 3, 6, 2, 7, 2, 12, 2, 13, 2, 18, 2, 19, 2, 24, 2, 25, 2, 30, 2, 31, 2, 36, 2, 37, 2, 42, 2);
        Phone.shoot(game, 1);
        assertEquals(1, DiceBoard.remaining);
        // Sixteen placed dice and the shot make 17; the group of 3 and the 13 hanging dice leave
        // only die 5. One dropped die scored 20 above, and here the bonus is 20 << 11 = 40960, the
        // figure the test name puts at twelve dice, although 13 drop.
        assertEquals(3 * 10 + (20 << 11), Phone.number(game, "score"));
    }

    @Test
    public void clearingTheBoardEarnsTheBonus() throws Exception {
        BubbleCanvas game = Phone.game();
        Phone.board(2, 1, 3, 1);
        Phone.shoot(game, 1);
        assertEquals(0, DiceBoard.remaining);
        // 3 × 10 for the group plus 5000 for an empty board gives 5030 in all.
        assertEquals(3 * 10 + 5000, Phone.number(game, "score"));
    }

    /**
     * Fires the level-0 refill's four shots, straight up, in colours that make no group, and
     * samples the game after each, by the shot count it shows then.
     */
    private static int[] fourShots(BubbleCanvas game, Callable<Integer> sample) throws Exception {
        int[] samples = new int[5];
        for (int shot = 1; shot <= 4; shot++) {
            // Colours alternate 4, 3, 4, 3, and neither is on the top row, so no group forms.
            Phone.shoot(game, 3 + shot % 2);
            // After the fourth shot the count reads 0 again, so that sample lands in index 0 and
            // index 4 is never written.
            samples[Phone.number(game, "shotsFired")] = sample.call();
        }
        return samples;
    }

    @Test
    public void rowComesInAfterTheLevelsShotsAndTheBoardBobsBefore() throws Exception {
        BubbleCanvas game = Phone.game();
        int[] cells = Phone.board(TOP_ROW);
        int[] bobbing = fourShots(game, () -> {
            Thread.sleep(100);
            return Phone.number(game, "animFrame");
        });
        assertEquals(0, bobbing[1]);
        assertTrue(bobbing[2] > 0);
        // the new top row is shifted, the old full one is one row down
        assertEquals(-1, cells[5]);
        for (int i = 0; i < 5; i++) {
            assertTrue((cells[i] & 15) >= 1 && (cells[i] & 15) <= 3);
        }
        for (int i = 0; i < 6; i++) {
            assertEquals(TOP_ROW[2 * i + 1], cells[6 + i] & 15);
        }
        // 6 from the old top row, 4 from the shots and 5 in the new shifted row.
        assertEquals(6 + 4 + 5, DiceBoard.remaining);
    }

    @Test
    public void levelGoesUpOnTheRefillTurnAfterFortySevenBubbles() throws Exception {
        BubbleCanvas game = Phone.game();
        Phone.board(TOP_ROW);
        Phone.set(game, "bubblesCleared", 50);
        int[] levels = fourShots(game, () -> Phone.number(game, "level"));
        assertArrayEquals(new int[] {1, 0, 0, 0, 0}, levels);
        // 50 cleared bubbles less the 47 that the level costs leave 3; the level rises on the
        // refill turn, whose sample sits at index 0.
        assertEquals(3, Phone.number(game, "bubblesCleared"));
    }

    @Test
    public void bubbleInTheBottomRowEndsTheGame() throws Exception {
        BubbleCanvas game = Phone.game();
        // Cell 54 lies in the bottom row, slots 54 to 59.
        Phone.board(2, 1, 54, 2);
        Phone.shoot(game, 3);
        Phone.until(() -> Phone.number(game, "gameState") == -2, "game over");
        // At game over, key -6 starts a new game on the same canvas and key -7 returns to the
        // title.
        Phone.key(-6);
        Phone.until(() -> Phone.number(game, "gameState") == 1 && DiceBoard.remaining == 17, "a new game");

        Phone.board(2, 1, 54, 2);
        Phone.shoot(game, 3);
        Phone.until(() -> Phone.number(game, "gameState") == -2, "game over");
        Phone.key(-7);
        Phone.await(TitleCanvas.class);
    }

    @Test
    public void highScoreIsSavedAtOnceAndKeptForTheNextLaunch() throws Exception {
        BubbleCanvas game = Phone.game();
        Phone.board(2, 1, 3, 1, 5, 3);
        Phone.shoot(game, 1);
        // The high score reaches pbRS while the game is still running; the wait allows for the
        // write to lag behind the pop.
        Phone.until(() -> Integer.valueOf(30).equals(saved()[0]), "the high score in pbRS");
        assertEquals(30, Phone.number(game, "highScore"));

        // relaunch keeps the record stores, so the new game canvas starts with 30.
        Phone.relaunch();
        Phone.await(TitleCanvas.class);
        Phone.command("新游戏");
        BubbleCanvas next = Phone.await(BubbleCanvas.class);
        assertEquals(30, Phone.number(next, "highScore"));
    }
}
