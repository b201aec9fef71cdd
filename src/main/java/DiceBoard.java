/*
 * Simulates a board of dice held in 60 ints: 10 rows of 6, where every second row is offset by
 * half a cell and ends in a -1 wall slot, so each cell has six neighbours. setup fills the top
 * rows and draws the first die. start launches the preview die, and step is called repeatedly to
 * move it in fixed point until it returns 0 with the die placed. removeGroup then counts the
 * same-valued group around the placed cell, and flagIsolated marks dice no longer linked to row 0.
 * All state is static and shared. computeLinks writes the link bits that the group, edge and
 * clearing methods read and clear.
 */
import java.util.Random;

public final class DiceBoard {
    // === Ball and dice state ===
    public static int posX, posY; 
    /**
     * Die value carried by the ball in flight; step writes it into the cell where the ball sticks.
     */
    public static int fillValue;
    /**
     * Preview value drawn by rollDie; start moves it into fillValue and draws the next one.
     */
    public static int nextDie;
    /**
     * Count of dice on the board: each placement and each new-row cell adds one, and removeGroup
     * and flagIsolated subtract the dice they mark.
     */
    public static int remaining;
    /**
     * Index into dxTable and dyTable, 0 to 42, where 21 is straight up; set from outside before
     * step, and step mirrors it on a side-wall bounce.
     */
    public static int angleIndex;

    // === Board cells ===
    public static int[] cells;

    // === Current ball cell and traversal state ===
    private static int column, row;
    /**
     * One bit per die value v at 1 << (v - 1), filled by traverse with the values met on its walk;
     * rollDie draws only values whose bit is set.
     */
    private static int usedMask;         
    /**
     * Neighbour direction used by traverse: 0 upper-left, 1 upper-right, 2 right, 3 lower-right, 4
     * lower-left, 5 left, the same order as the link bits.
     */
    private static int direction;       
    /**
     * Created in setup, so rollDie and addRow need setup to have run first.
     */
    private static Random random;

    // === Movement tables ===
    public static final int[] dxTable = {-994, -984, -970, -951, -927, -898, -866, -829, -788, -743, -694, -642, -587,
            -529, -469, -406, -342, -275, -207, -139, -69, 0, 69, 139, 207, 275, 342, 406, 469, 529, 587, 642, 694, 743,
            788, 829, 866, 898, 927, 951, 970, 984, 994};
    /**
     * Paired with dxTable, each (dx, dy) has a length of about 1000, so adding it to the scaled
     * position moves the ball about one pixel. dy is negative at every index, so the ball only
     * rises. dx[42 - i] = -dx[i] and dy[42 - i] = dy[i], which is why 42 - angleIndex mirrors a
     * bounce.
     */
    public static final int[] dyTable = {-104, -173, -241, -309, -374, -438, -499, -559, -615, -669, -719, -766, -809, -848,
            -882, -913, -939, -961, -978, -990, -997, -1000, -997, -990, -978, -961, -939, -913, -882, -848, -809, -766,
            -719, -669, -615, -559, -499, -438, -374, -309, -241, -173, -104};

    /**
     * Rebuilds usedMask from a walk over the board, then draws a value from 1 to 6 whose bit is
     * set; for example, a mask of 0x05 yields only 1 or 3.
     */
    private static int rollDie() {
        updateUsedMask();
        // A mask holding only sixes, or no value from 1 to 6 (a walk that met only sevens), is
        // replaced by ones.
        if (usedMask == 0x20 || (usedMask & 0x3F) == 0) usedMask = 0x01;
        int nextnumber;
        // Redraws until the drawn value's bit is set in usedMask, which by now holds a value from
        // 1 to 6, so the loop ends. Dropping the sign bit keeps r non-negative, so r % 6 + 1 stays
        // in 1..6.
        do {
            int r = (random.nextInt() >>> 1);
            nextnumber = r % 6 + 1;
        } while ((usedMask & (1 << (nextnumber - 1))) == 0);
        return nextnumber;
    }

    // === Cell links for connectivity (bit masking) ===
    // Low 4 bits hold the die value; 0x100..0x2000 mark same-valued neighbours and
    // 0x10000..0x200000 mark occupied neighbours (upper-left, upper-right, right,
    // lower-right, lower-left, left).
    private static void computeLinks() {
        // Links are only ORed in here; clearing them is left to countGroup, flagIsolated,
        // clearCell or to overwriting a cell.
        for (int j = 0; j < 10; j++) {
            int shiftedRow = 0;
            // A -1 in a row's last slot marks an offset row, whose neighbours above and below sit
            // one index higher than an unshifted row's, e.g. upper-left is pos - 6 instead of pos
            // - 7.
            if (cells[5 + j * 6] == -1) shiftedRow = 1;
            for (int i = 0; i < 6; i++) {
                int pos = i + j * 6;
                int value = cells[pos] & 15;
                // cells[pos] > 0 skips empty cells and -1 wall slots; neighbour values are read
                // with & 15, which strips flag and link bits.
                if (cells[pos] > 0 && value > 0) {
                    // First column has no left neighbour; only an offset row's first cell also has
                    // lower-left and upper-left neighbours, at pos + 6 and pos - 6.
                    if (i == 0) {
                        int right = cells[pos + 1] & 15;
                        if (right > 0) cells[pos] |= 0x40000;
                        if (right == value) cells[pos] |= 0x400;
                        // Row 9 has no row below it, and row 0 below has no row above it.
                        if (j != 9) {
                            int lowerRight = cells[pos + 6 + shiftedRow] & 15;
                            if (lowerRight > 0) cells[pos] |= 0x80000;
                            if (lowerRight == value) cells[pos] |= 0x800;
                            if (shiftedRow > 0) {
                                int lowerLeft = cells[pos + 6] & 15;
                                if (lowerLeft > 0) cells[pos] |= 0x100000;
                                if (lowerLeft == value) cells[pos] |= 0x1000;
                            }
                        }
                        if (j > 0) {
                            int upperRight = cells[pos - 6 + shiftedRow] & 15;
                            if (upperRight > 0) cells[pos] |= 0x20000;
                            if (upperRight == value) cells[pos] |= 0x200;
                            if (shiftedRow > 0) {
                                int upperLeft = cells[pos - 6] & 15;
                                if (upperLeft > 0) cells[pos] |= 0x10000;
                                if (upperLeft == value) cells[pos] |= 0x100;
                            }
                        }
                    } else if (shiftedRow > 0 && i == 4 || shiftedRow == 0 && i == 5) {
                        int left = cells[pos - 1] & 15;
                        if (left > 0) cells[pos] |= 0x200000;
                        if (left == value) cells[pos] |= 0x2000;
                        if (j != 9) {
                            int lowerLeft = cells[pos + 5 + shiftedRow] & 15;
                            if (lowerLeft > 0) cells[pos] |= 0x100000;
                            if (lowerLeft == value) cells[pos] |= 0x1000;
                            if (shiftedRow > 0) {
                                int lowerRight = cells[pos + 6 + shiftedRow] & 15;
                                if (lowerRight > 0) cells[pos] |= 0x80000;
                                if (lowerRight == value) cells[pos] |= 0x800;
                            }
                        }
                        if (j > 0) {
                            int upperLeft = cells[pos - 7 + shiftedRow] & 15;
                            if (upperLeft > 0) cells[pos] |= 0x10000;
                            if (upperLeft == value) cells[pos] |= 0x100;
                            if (shiftedRow > 0) {
                                int upperRight = cells[pos - 6 + shiftedRow] & 15;
                                if (upperRight > 0) cells[pos] |= 0x20000;
                                if (upperRight == value) cells[pos] |= 0x200;
                            }
                        }
                    } else {
                        // Inner columns have all six neighbours; for example, pos 14 in unshifted
                        // row 2 gets right 15, left 13, lower-right 20, lower-left 19, upper-right
                        // 8 and upper-left 7.
                        int right = cells[pos + 1] & 15;
                        if (right > 0) cells[pos] |= 0x40000;
                        if (right == value) cells[pos] |= 0x400;
                        int left = cells[pos - 1] & 15;
                        if (left > 0) cells[pos] |= 0x200000;
                        if (left == value) cells[pos] |= 0x2000;
                        if (j != 9) {
                            int lowerRight = cells[pos + 6 + shiftedRow] & 15;
                            if (lowerRight > 0) cells[pos] |= 0x80000;
                            if (lowerRight == value) cells[pos] |= 0x800;
                            int lowerLeft = cells[pos + 5 + shiftedRow] & 15;
                            if (lowerLeft > 0) cells[pos] |= 0x100000;
                            if (lowerLeft == value) cells[pos] |= 0x1000;
                        }
                        if (j > 0) {
                            int upperRight = cells[pos - 6 + shiftedRow] & 15;
                            if (upperRight > 0) cells[pos] |= 0x20000;
                            if (upperRight == value) cells[pos] |= 0x200;
                            int upperLeft = cells[pos - 7 + shiftedRow] & 15;
                            if (upperLeft > 0) cells[pos] |= 0x10000;
                            if (upperLeft == value) cells[pos] |= 0x100;
                        }
                    }
                }
            }
        }
    }

    // === Setup and randomization ===
    public static void setup() {
        // Resets all shared state; cells and random are created here, so every other method
        // depends on this running first.
        usedMask = 0x00;
        direction = 0;
        random = new Random();
        cells = new int[60];
        remaining = 0;

        // Wall slots are column 5 of every odd row: 11, 23, 35, 47 and 59.
        int wall = 11;
        for (int i = 0; i < 60; i++) {
            // Cells 0 to 17 (rows 0 to 2) start with dice valued 1 to 3, and the rest are empty.
            if (i < 18) {
                int r = (random.nextInt() >>> 1);
                cells[i] = r % 3 + 1;
                remaining++;
            } else {
                cells[i] = 0;
            }
            if (i == wall) {
                // Cell 11 was counted as a die above, so that count is taken back before it
                // becomes a wall.
                if (cells[i] != 0) remaining--;
                cells[i] = -1;
                wall += 12;
            }
        }

        computeLinks();
        nextDie = rollDie();
    }

    // === Launch a ball ===
    public static void start() {
        // Launch point at pixel (48, 152), which is in row 9; scaledX and scaledY hold the same
        // point times 1000 so step can add sub-pixel velocity.
        posX = 48;
        posY = 152;
        scaledX = posX * 1000;
        scaledY = posY * 1000;
        fillValue = nextDie;
        nextDie = rollDie();
    }

    // === Ball movement and collision logic ===
    private static int scaledX, scaledY;

    /**
     * Advances the ball one tick. Returns 0 if the die was placed, 1 if it bounced off a side wall
     * this tick, or 2 if it only moved. Requires start first; after a 0, row and column name the
     * placed cell, which removeGroup reads.
     */
    public static int step() {
        int retCode = 2;
        int tempx = dxTable[angleIndex];
        int tempy = dyTable[angleIndex];

        // Position is kept in thousandths of a pixel; for example, 48000 plus dx 694 gives 48694,
        // so posX stays 48.
        scaledX += tempx;
        scaledY += tempy;
        posX = scaledX / 1000;
        posY = scaledY / 1000;

        // Rows are 16 pixels tall and cells 16 wide, and an offset row starts 8 pixels in; posX 48
        // gives column 3 in a plain row and (48 - 8) / 16 = 2 in an offset row.
        row = posY / 16;
        int shifted = 0;
        if (cells[5 + 6 * row] == -1) {
            shifted = 1;
            column = (posX - 8) / 16;
        } else {
            shifted = 0;
            column = posX / 16;
        }

        int position = column + 6 * row;
        // Unless going straight up, the ball sticks at once when both side neighbours hold dice,
        // or at an unshifted row's edge column when its one inner neighbour does.
        if (angleIndex != 21 && (column > 0 && column < 5 - shifted && cells[position - 1] > 0 && cells[position + 1] > 0
                || shifted == 0 && column == 0 && cells[position + 1] > 0
                || shifted == 0 && column == 5 && cells[position - 1] > 0)) {
            cells[position] = fillValue;
            computeLinks();
            remaining++;
            return 0;
        }

        // Side walls are at x 7 and 89. A ball whose next pixel crosses one is pulled back and its
        // angle mirrored, e.g. index 10 becomes 32. tempx and tempy take the new direction for the
        // look-ahead below; scaledX is not changed here.
        int rightX = posX + 1, leftX = posX - 1;
        int rightWall = 89, leftWall = 7;
        if (rightX > rightWall || leftX < leftWall) {
            if (rightX > rightWall) posX = rightWall;
            if (leftX < leftWall) posX = leftWall + 1;
            angleIndex = 42 - angleIndex;
            tempx = dxTable[angleIndex];
            tempy = dyTable[angleIndex];
            retCode = 1;
        }

        // Reaching row 0 (posY under 16) places the die there, at the row's middle height of 8.
        if (posY - 1 < 15) {
            posY = 8;
            row = posY / 16;
            if (cells[5 + 6 * row] == -1) {
                // A shifted row's last cell is column 4; x 88 and 89 would reach its wall slot.
                column = Math.min((posX - 8) / 16, 4);
            } else {
                column = posX / 16;
            }
            position = column + 6 * row;
            cells[position] = fillValue;
            computeLinks();
            remaining++;
            return 0;
        }

        position = column + 6 * row;
        // Look-ahead: the cell the ball will be in after one more tick at the current velocity,
        // using the same offset-row rule as above.
        int aheadY = (scaledY + tempy) / 1000;
        int aheadRow = aheadY / 16;
        int aheadColumn;
        if (cells[5 + 6 * aheadRow] == -1) {
            aheadColumn = ((scaledX + tempx) / 1000 - 8) / 16;
        } else {
            aheadColumn = (scaledX + tempx) / 1000 / 16;
        }
        int poscheck = aheadColumn + 6 * aheadRow;

        // The next cell already holds a die, so the ball stops in its current cell.
        if (cells[poscheck] > 0) {
            // The current slot is a wall (column 5 of an offset row), so the die goes into the
            // cell below when the left cell is taken, otherwise into the left cell; row or column
            // is moved to match for removeGroup.
            if (cells[(position)] == -1) {
                if (cells[(position) - 1] > 0) {
                    row += 1;
                    cells[(position) + 6] = fillValue;
                } else {
                    column -= 1;
                    cells[(position) - 1] = fillValue;
                }
            } else {
                cells[(position)] = fillValue;
            }
            computeLinks();
            remaining++;
            return 0;
        }
        // The bounds keep poscheck - 1 and poscheck + 1 inside the array. The branches below stop
        // the ball only when the look-ahead cell is the diagonal neighbour above it, on its side
        // of travel.
        if (poscheck > 0 && poscheck < 59) {
            if (((position + 1) % 6 == 0) || (position % 6 == 0))
                return retCode;
            // Only the first branch whose outer test passes is tried. If its cell test then fails,
            // the later branches are skipped and the side checks further down run instead.
            if (angleIndex == 21 && (cells[poscheck - 1] > 0 || cells[poscheck] > 0)) {
                if (cells[5 + 6 * row] == -1 && poscheck == (position - 6) + 1
                        || cells[5 + 6 * row] != -1 && poscheck == (position - 6)) {
                    cells[(position)] = fillValue;
                    computeLinks();
                    remaining++;
                    return 0;
                }
            } else if (angleIndex > 21 && cells[poscheck] > 0) {
                if (cells[5 + 6 * row] == -1 && poscheck == (position - 6) + 1
                        || cells[5 + 6 * row] != -1 && poscheck == (position - 6)) {
                    cells[(position)] = fillValue;
                    computeLinks();
                    remaining++;
                    return 0;
                }
            } else if (angleIndex > 21 && cells[poscheck - 1] > 0 && cells[(position) + 1] > 0) {
                if (cells[5 + 6 * row] == -1 && poscheck == (position - 6) + 1
                        || cells[5 + 6 * row] != -1 && poscheck == (position - 6)) {
                    cells[(position)] = fillValue;
                    computeLinks();
                    remaining++;
                    return 0;
                }
            } else if (angleIndex > 21 && cells[poscheck - 1] > 0 && cells[poscheck + 1] > 0) {
                if (cells[5 + 6 * row] == -1 && poscheck == (position - 6) + 1
                        || cells[5 + 6 * row] != -1 && poscheck == (position - 6)) {
                    // This branch fills the look-ahead cell itself, which sits between two dice,
                    // and moves row and column there so removeGroup starts from it.
                    cells[poscheck] = fillValue;
                    row = aheadRow;
                    column = aheadColumn;
                    computeLinks();
                    remaining++;
                    return 0;
                }
            } else if (angleIndex < 21 && cells[poscheck] > 0) {
                // Moving left, the target is the upper-left neighbour: position - 6 in an offset
                // row, position - 7 otherwise.
                if (cells[5 + 6 * row] == -1 && poscheck == (position - 6)
                        || cells[5 + 6 * row] != -1 && poscheck == (position - 6) - 1) {
                    cells[(position)] = fillValue;
                    computeLinks();
                    remaining++;
                    return 0;
                }
            } else if (angleIndex < 21 && cells[poscheck + 1] > 0 && cells[(position) - 1] > 0) {
                if (cells[5 + 6 * row] == -1 && poscheck == (position - 6)
                        || cells[5 + 6 * row] != -1 && poscheck == (position - 6) - 1) {
                    cells[(position)] = fillValue;
                    computeLinks();
                    remaining++;
                    return 0;
                }
            } else if (angleIndex < 21 && cells[poscheck + 1] > 0 && cells[poscheck - 1] > 0) {
                if (cells[5 + 6 * row] == -1 && poscheck == (position - 6)
                        || cells[5 + 6 * row] != -1 && poscheck == (position - 6) - 1) {
                    // As in the rightward case, the look-ahead cell is filled and row and column
                    // move to it.
                    cells[poscheck] = fillValue;
                    row = aheadRow;
                    column = aheadColumn;
                    computeLinks();
                    remaining++;
                    return 0;
                }
            }
        }
        // Last chance to stick: the ball is within 3 pixels of its cell's side in the direction of
        // travel, and the neighbour on that side holds a die. For example, posX 61 in a plain row
        // is column 3 with 61 % 16 = 13, so a rightward ball stops if position + 1 is occupied.
        if (column > 0 && column < 5 - shifted && angleIndex > 21) {
            int rowX;
            if (cells[5 + 6 * row] == -1) {
                rowX = posX - 8;
            } else {
                rowX = posX;
            }
            if (rowX % 16 >= 13 && rowX % 16 <= 15 && cells[position + 1] > 0) {
                cells[(position)] = fillValue;
                computeLinks();
                remaining++;
                return 0;
            }
        } else if (column > 0 && column < 5 - shifted && angleIndex < 21) {
            int rowX;
            if (cells[5 + 6 * row] == -1) {
                rowX = posX - 8;
            } else {
                rowX = posX;
            }
            if (rowX % 16 >= 0 && rowX % 16 <= 2 && cells[position - 1] > 0) {
                cells[(position)] = fillValue;
                computeLinks();
                remaining++;
                return 0;
            }
        }
        // No contact this tick: 2, or 1 if the side-wall bounce happened.
        return retCode;
    }

    // === Board filling (levels) ===
    public static final void addRow(int level) {
        int colours;
        // Snapshot of the board before the shift; both the new row's 7 checks and the copy-down
        // read it.
        int[] temp = new int[60];
        for (int i = 0; i < 60; i++) {
            temp[i] = cells[i];
        }

        // Values allowed in the new row grow with the level: level 0 or 1 gives 1 to 3, level 4
        // gives 1 to 5, and level 8 and up is capped at 1 to 7.
        colours = level / 2 + 3;
        if (colours > 7) colours = 7;

        int previous = 0;
        for (int i = 0; i < 6; i++) {
            int value = -1;
            while (true) {
                int r = (random.nextInt() >>> 1);
                value = r % colours + 1;
                // No value repeats its left neighbour in the new row; with at least three values
                // this redraw ends.
                if (value == previous) {
                    continue;
                }
                // A 7 is never placed touching a 7 in the row below. The lower neighbours of new
                // cell i are old cells i and i - 1 when the old top row is offset, and i and i + 1
                // otherwise. A blocked 7 is replaced by a value from 1 to 6.
                if (value == 7 && (temp[i] & 15) == value) {
                    r = (random.nextInt() >>> 1);
                    value = r % 6 + 1;
                }
                if (value == 7 && temp[5] == -1 && i > 0 && (temp[i - 1] & 15) == value) {
                    r = (random.nextInt() >>> 1);
                    value = r % 6 + 1;
                }
                if (value == 7 && temp[5] != -1 && (temp[i + 1] & 15) == value) {
                    r = (random.nextInt() >>> 1);
                    value = r % 6 + 1;
                }
                break;
            }
            previous = value;
            cells[i] = value;
            remaining++;
        }

        // Old rows 0 to 8 move down to rows 1 to 9, and old row 9 is dropped.
        int row1 = 1, row2 = 0;
        for (; row1 < 10; row1++) {
            for (int z = 0; z < 6; z++) {
                cells[z + row1 * 6] = temp[z + row2 * 6];
            }
            row2++;
        }

        // Rows must alternate: if the old top row, now row 1, is not offset, the new row 0 becomes
        // offset, and its last cell turns into the wall slot, undoing that cell's count.
        if (cells[11] != -1) {
            remaining--;
            cells[5] = -1;
        }
        computeLinks();
    }

    // === Remove cluster of dice ===
    public static int removeGroup() {
        // Backup, because countGroup consumes same-value link bits and sets bit 16 as it walks.
        int[] temp = new int[60];
        for (int i = 0; i < 60; i++) {
            temp[i] = cells[i];
        }
        // Starts from the cell step last placed into, through row and column.
        int removed = countGroup(column + 6 * row);
        // With fewer than three matching dice, the whole board is restored, links and marks
        // included, and nothing counts as removed. Otherwise the group stays marked with bit 16,
        // and no cell is zeroed here.
        if (removed < 3) {
            for (int i = 0; i < 60; i++) {
                cells[i] = temp[i];
            }
            return 0;
        }
        remaining -= removed;
        return removed;
    }

    /**
     * Marks with bit 16 every die that has no chain of upward or sideways occupancy links to row
     * 0. It then unmarks those resting on an unmarked die below and returns how many stay marked.
     * Bit 64, set as a cache by isConnectedToEdge in the first pass, is cleared again in the
     * second.
     */
    public static int flagIsolated() {
        int lost = 0;
        for (int i = 0; i < 60; i++) {
            if (cells[i] <= 0) continue;
            // Already proven connected by an earlier search from another cell.
            if ((cells[i] & 64) == 64) continue;
            if (!isConnectedToEdge(i)) {
                cells[(i)] |= 16;
                // Keeps the value, flags, same-value links and the lower-right and lower-left
                // occupancy links, dropping the upper and side occupancy bits.
                cells[(i)] &= 0x18FFFF;
                lost++;
            }
        }
        // The bottom row goes first, so a die unmarked in a lower row can in turn hold up a marked
        // die above it. For example, index 20 lies in an offset row, so its lower-right neighbour
        // is 27; if 27 holds an unmarked die, 20 is unmarked and lost drops by one.
        for (int i = 59; i >= 0; i--) {
            if (cells[i] <= 0) continue;
            if ((cells[i] & 64) == 64) cells[i] &= ~64;
            if ((cells[i] & 16) != 16) continue;
            int shifted = 0;
            if (cells[(i / 6) * 6 + 6 - 1] == -1) shifted = 1;
            if ((cells[(i)] & 0x80000) > 0) {
                if ((cells[(i + 6 + shifted)]) > 0) {
                    if ((cells[(i + 6 + shifted)] & 16) == 0) {
                        cells[(i)] &= ~16;
                        lost--;
                    }
                }
            }
            // The bit-16 test keeps a die already unmarked through lower-right from being counted
            // down twice.
            if ((cells[(i)] & 0x100000) > 0 && (cells[(i)] & 16) == 16) {
                if ((cells[(i + 5 + shifted)]) > 0) {
                    if ((cells[(i + 5 + shifted)] & 16) == 0) {
                        cells[(i)] &= ~16;
                        lost--;
                    }
                }
            }
        }
        remaining -= lost;
        return lost;
    }

    // === Helper: count group size recursively ===
    private static int countGroup(int cell) {
        int count = 0;
        int shifted = 0;
        if (cells[(cell / 6) * 6 + 6 - 1] == -1) shifted = 1;
        // A cell with no same-value link bits left counts as 0 and is not marked, so recursion
        // ends at cells whose links are used up.
        if ((cells[(cell)] & 0xff00) < 256) return count;
        else {
            // Bit 16 records that the cell is counted, so a later visit through another link adds
            // nothing.
            if ((cells[(cell)] & 16) != 16) {
                cells[(cell)] |= 16;
                count++;
            }
            int thisbit = 256;
            int link;
            // Loop over the 6 possible links (bits 256, 512, ..., 8192)
            while (thisbit < (256 << 6)) { // 256 << 6 = 16384
                // Each link bit is cleared before its neighbour is visited, so every recursive
                // call uses up one bit, which bounds the recursion. For example, three 2s at 13,
                // 14 and 15 give 14 right and left links, and the walk from 14 returns 3.
                link = (cells[(cell)] & 0xff00) & thisbit;
                cells[(cell)] = cells[(cell)] & (0xffffffff - link);
                if (link == 256)
                    count += countGroup(cell - 6 - 1 + shifted);
                else if (link == 512)
                    count += countGroup(cell - 6 + shifted);
                else if (link == 1024)
                    count += countGroup(cell + 1);
                else if (link == 2048)
                    count += countGroup(cell + 6 + shifted);
                else if (link == 4096)
                    count += countGroup(cell + 5 + shifted);
                else if (link == 8192)
                    count += countGroup(cell - 1);
                thisbit <<= 1;
            }
        }
        return count;
    }

    /**
     * Depth-first search along upper-left, upper-right, right and left occupancy links; lower
     * links are not followed. It is true once it reaches row 0, a wall slot or a cell marked with
     * bit 64, and each cell found connected gets bit 64.
     */
    private static boolean isConnectedToEdge(int cell) {
        if (cells[(cell)] == -1) return true;
        if (cell >= 0 && cell < 6) return true;
        if ((cells[(cell)] & 64) == 64) return true;

        boolean result = false;
        int shifted = 0;
        if (cells[(cell / 6) * 6 + 6 - 1] == -1) shifted = 1;

        // Check relevant bits of cell for connections
        for (int bit = 65536; bit < 4194304; bit <<= 1) {
            // The followed bit is cleared on this cell during the recursive call and restored
            // afterwards, so no chain of calls follows the same link of a cell twice.
            int bi = cells[(cell)] & 0xff0000 & bit;
            if (bi == 65536) {
                cells[(cell)] &= ~bi;
                result = isConnectedToEdge(cell - 7 + shifted);
                cells[(cell)] |= bi;
            } else if (bi == 131072) {
                cells[(cell)] &= ~bi;
                result = isConnectedToEdge(cell - 6 + shifted);
                cells[(cell)] |= bi;
            } else if (bi == 262144) {
                cells[(cell)] &= ~bi;
                result = isConnectedToEdge(cell + 1);
                cells[(cell)] |= bi;
            } else if (bi == 2097152) {
                cells[(cell)] &= ~bi;
                result = isConnectedToEdge(cell - 1);
                cells[(cell)] |= bi;
            }

            // Only success is cached, so a failed cell may be searched again from another start.
            if (result) {
                cells[(cell)] |= 64;
                break;
            }
        }
        return result;
    }

    /**
     * Empties cell i and removes the matching occupancy bit from each neighbour it links to; for
     * example, its upper-left neighbour loses its lower-right bit. Same-value link bits on
     * neighbours are left as they are. On a die already processed by flagIsolated, only lower
     * neighbours are updated.
     */
    public static void clearCell(int i) {
        int shifted = 0;
        if (cells[(i / 6) * 6 + 6 - 1] == -1) shifted = 1;
        if ((cells[(i)] & 0x00010000) == 0x00010000) {
            cells[(i - 7 + shifted)] &= ~0x00080000;
        }
        if ((cells[(i)] & 0x00020000) == 0x00020000) {
            cells[(i - 6 + shifted)] &= ~0x00100000;
        }
        if ((cells[(i)] & 0x00040000) == 0x00040000) {
            cells[(i + 1)] &= ~0x00200000;
        }
        if ((cells[(i)] & 0x00080000) == 0x00080000) {
            cells[(i + 6 + shifted)] &= ~0x00010000;
        }
        if ((cells[(i)] & 0x00100000) == 0x00100000) {
            cells[(i + 5 + shifted)] &= ~0x00020000;
        }
        if ((cells[(i)] & 0x00200000) == 0x00200000) {
            cells[(i - 1)] &= ~0x00040000;
        }
        cells[(i)] = 0;
    }

    /**
     * Rebuilds usedMask by walking the outline of the dice. The first loop starts from the lowest
     * of rows 8 to 0 whose first cell is occupied; the second starts from occupied cells of row 0.
     * A walk that ends with -1 returns from the method at once, so the later code runs only when
     * no walk ended.
     */
    private static void updateUsedMask() {
        usedMask = 0;
        for (int j = 8; j >= 0; j--) {
            int pos = j * 6;
            if ((cells[(pos)] & 15) > 0) {
                direction = 0;
                // With direction 0, traverse tries the right neighbour first; an offset row's 1
                // makes it try lower-right first.
                if (cells[(pos + 5)] == -1) direction = 1;
                for (int i = 0; i < 60; i++) {
                    pos = traverse(pos);
                    if (pos < 0) return;
                }
            }
        }
        for (int j = 0; j < 6; j++) {
            if (cells[(j)] == -1) break;
            if ((cells[(j)] & 15) > 0) {
                direction = 2;
                for (int i = 0; i < 60; i++) {
                    // The walk's result is stored in j, so when the walk runs all 60 steps, the
                    // row scan continues after the cell it reached.
                    j = traverse(j);
                    if (j < 0) return;
                }
            }
        }
        if ((usedMask & 0x10) == 0) usedMask = 0x1;
    }

    /**
     * One step of an outline walk from n. The direction is reversed, then turned one step lower
     * before each try, and the first neighbour whose low four bits are non-zero becomes the next
     * cell, with direction left pointing at it. Returns -1 when none is found, when n is an offset
     * row's wall column, or past the board's end.
     */
    private static int traverse(int n) {
        int pos = n;
        direction -= 3;
        if (direction < 0) direction += 6;
        if (cells[(pos)] > 0) {
            // Only real dice add their value bit, since a wall's -1 fails > 0. The & 15 tests
            // below read -1 as 15, so a wall counts as occupied and can be stepped onto.
            usedMask |= 1 << (cells[(pos)] & 15) - 1;
        }
        int j = 5;
        // j-- >= 0 runs six times, once per direction.
        while (j-- >= 0) {
            direction--;
            if (direction < 0) direction += 6;
            int shifted = 0;
            if (cells[(n / 6) * 6 + 6 - 1] == -1) shifted = 1;
            if (direction == 0) pos = n - 6 - 1 + shifted;
            else if (direction == 1) pos = n - 6 + shifted;
            else if (direction == 2) pos = n + 1;
            else if (direction == 3) pos = n + 6 + shifted;
            else if (direction == 4) pos = n + 5 + shifted;
            else if (direction == 5) pos = n - 1;

            if (shifted == 1) {
                if (n > (n / 6) * 6 + 6 - 2) return -1;
            } else {
                if (n > (n / 6) * 6 + 6 - 1) return -1;
            }
            // Stepping above row 0 makes the walk jump right along row 0, starting two cells past
            // n, to the next occupied slot, heading right; past column 5 the walk ends.
            if (pos < 0) {
                pos = n;
                pos++;
                do {
                    if (++pos > 5) return -1;
                } while ((cells[(pos)] & 15) <= 0);
                direction = 2;
                return pos;
            }
            // Below the last row the walk ends.
            if (pos >= 60) return -1;
            if ((cells[(pos)] & 15) > 0) return pos;
        }
        return -1;
    }
}
