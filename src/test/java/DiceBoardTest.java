/*
 * Tests the board rules on DiceBoard's static state directly, with no emulator. Each test resets
 * that state, lays out cells through Phone.board and fires a die with start, fillValue, angleIndex
 * and repeated step calls. Assertions read a die's colour as cell & 15 and a mark as cell & 16,
 * which removeGroup and flagIsolated set on dice that are to leave the board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class DiceBoardTest {

    @Before
    public void newBoard() {
        // The board and counters are shared statics, so without this reset one test's state would
        // carry into the next.
        DiceBoard.setup();
    }

    /** Shoots a die of this colour from the launcher at this angle until it settles. */
    private static void shoot(int colour, int angle) {
        // fillValue and angleIndex are assigned after start, so they hold this shot's values
        // whatever start leaves in them; the step loop has no bound of its own.
        DiceBoard.start();
        DiceBoard.fillValue = colour;
        DiceBoard.angleIndex = angle;
        while (DiceBoard.step() != 0) {
        }
    }

    @Test
    public void threeOfAColourGoAndTwoStay() {
        int[] cells = Phone.board(2, 1, 3, 1);
        shoot(1, 21);
        assertEquals(1, cells[8] & 15);
        // Phone.board set remaining to 2 and the settled shot made it 3, so removing the group of
        // three leaves 0.
        assertEquals(3, DiceBoard.removeGroup());
        assertEquals(0, DiceBoard.remaining);
        for (int cell : new int[] {2, 3, 8}) {
            // The group is only marked here; emptying the cells is clearCell's job, as the next
            // test shows.
            assertEquals(16, cells[cell] & 16);
        }

        cells = Phone.board(2, 2, 3, 1);
        shoot(1, 21);
        int[] before = cells.clone();
        // With cell 3 of colour 2, only two dice of colour 1 touch, so nothing is removed and no
        // cell may change, mark bits included.
        assertEquals(0, DiceBoard.removeGroup());
        assertArrayEquals(before, cells);
        assertEquals(3, DiceBoard.remaining);
    }

    @Test
    public void diceHangingFromARemovedGroupDropAndHeldOnesStay() {
        // 7 hangs from 2 and the shot, 13 from 7; 10 is held by 5 in the top row
        int[] cells = Phone.board(2, 1, 3, 1, 7, 2, 13, 2, 5, 3, 10, 3);
        shoot(1, 21);
        DiceBoard.removeGroup();
        for (int cell : new int[] {2, 3, 8}) {
            DiceBoard.clearCell(cell);
        }
        // Six placed dice plus the shot make 7; the group takes 3, and flagging the hanging dice 7
        // and 13 leaves 2.
        assertEquals(2, DiceBoard.flagIsolated());
        assertEquals(2, DiceBoard.remaining);
        assertEquals(16, cells[7] & 16);
        assertEquals(16, cells[13] & 16);
        assertEquals(0, cells[5] & 16);
        assertEquals(0, cells[10] & 16);
    }

    @Test
    public void addedRowsAlternateShiftedAndFullAndPushTheBoardDown() {
        int[] old = Phone.colours(DiceBoard.cells);
        // Everything moves down six slots, so old cells 0 to 53 reappear at 6 to 59 and the bottom
        // row falls off; setup's 17 dice gain 5 from this shifted row and 6 from the full one
        // after it.
        DiceBoard.addRow(0);
        assertEquals(-1, DiceBoard.cells[5]);
        assertArrayEquals(Arrays.copyOfRange(old, 0, 54), Arrays.copyOfRange(Phone.colours(DiceBoard.cells), 6, 60));
        assertEquals(17 + 5, DiceBoard.remaining);

        old = Phone.colours(DiceBoard.cells);
        DiceBoard.addRow(0);
        for (int i = 0; i < 6; i++) {
            assertTrue((DiceBoard.cells[i] & 15) >= 1 && (DiceBoard.cells[i] & 15) <= 3);
        }
        assertArrayEquals(Arrays.copyOfRange(old, 0, 54), Arrays.copyOfRange(Phone.colours(DiceBoard.cells), 6, 60));
        assertEquals(17 + 5 + 6, DiceBoard.remaining);
    }

    @Test
    public void shotAlongTheRightEdgeSettlesBesideTheShiftedTopRowsWall() {
        // walls in slots 5, 17, 29, 41 and 53: the top row is the shifted one
        int[] cells = Phone.board();
        for (int slot = 5; slot < 60; slot += 6) {
            // Slots 5, 17, 29, 41 and 53 are 5 mod 12 and become walls, while the default walls at
            // 11, 23, 35, 47 and 59 are cleared to 0.
            cells[slot] = slot % 12 == 5 ? -1 : 0;
        }
        shoot(2, 1);
        assertEquals(-1, cells[5]);
        assertEquals(2, cells[4] & 15);
    }

    @Test(timeout = 5000)
    public void outlineOfASingleSevenLoadsAOne() {
        Phone.board(0, 7);
        DiceBoard.start();
        // The timeout fails the test rather than letting it hang if start never returns.
        assertEquals(1, DiceBoard.nextDie);
    }
}
