/*
 * Runs a bubble-shooting puzzle on one full-screen canvas, choosing among splash, title, options
 * and game screens by screenMode, all drawn in paint(). A worker thread executes run(): after the
 * splash it loads resources and shows the title, then while gameRunning it advances the gameState
 * machine, redraws the board into the off-screen frameBuffer through drawBubbles and repaints. Key
 * handlers on the UI thread change aimIndex, keyHeld, gameState and screenMode, which that loop
 * reads on its next tick. Game states move from 1 (aiming) to 2 when a ball is fired, then through
 * 3, 4, 5 and 6 back to 1, or end the loop when the bottom row fills. The high score and sound
 * setting persist as a single record in an RMS record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class BubbleCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final int KEY_SOFT_CLEAR = -8;

    public static final int SCREEN_SPLASH = -1;
    public static final int SCREEN_TITLE = 0;
    public static final int SCREEN_GAME = 1;
    public static final int SCREEN_OPTIONS = 2;

    public static final int ANCHOR_TOP = Graphics.TOP;
    /**
     * Screen position at which paint() copies frameBuffer, so board coordinates inside the buffer
     * are offset by this many pixels on screen.
     */
    public static final int GRID_OFFSET = 16;

    public static final int OPTION_SOUND = 0;
    public static final int OPTION_HELP = 1;
    public static final int OPTION_RETURN = 2;
    public static final int OPTION_COUNT = 3;

    public static int shotCount = 0;
    public static int bestLevel;

    /**
     * Set when the whole game background must be redrawn on the next paint, for example after
     * returning from a menu. paint() clears it once it has redrawn.
     */
    private boolean repaintPending = false;
    private int stageTicks;
    /**
     * Loop phase: 0 just started, 1 aiming, 2 shot moving, 3 match removal, 4 isolated-ball pass,
     * 5 refill and level bookkeeping, 6 bottom-row check, -1 collapse animation, -2 waiting for a
     * retry.
     */
    private int gameState;
    /**
     * Selects which of the SCREEN_* layouts paint() draws and which branch of keyPressed handles
     * keys.
     */
    private int screenMode;
    private int lastScreen;
    /**
     * Launcher direction, kept within 0 to 42 by every key path; 21 is centre. It indexes dxTable,
     * dyTable and both aim point tables.
     */
    private int aimIndex;
    /**
     * Shots since the last row was added; compared with the refillPattern threshold in drawBubbles
     * and in state 5, and reset to 0 on each refill.
     */
    private int shotsFired;
    /**
     * Holds one two-bit field per levelSlot; the field plus 3 gives the number of shots before a
     * new row is added.
     */
    private int refillPattern;
    private int level;
    /**
     * Index into refillPattern's two-bit fields, held within 0 to 9 by the level-up code in run().
     */
    private int levelSlot;
    /**
     * Balls cleared toward the next level; each 47 cleared raises the level and the excess carries
     * over.
     */
    private int bubblesCleared;
    private int animFrame;
    /**
     * Key code of the held aim key, 4 or 6, read by run() while keyHeld is true.
     */
    private int pendingKey;
    /**
     * Launcher sprite index into bubbleSprites; run() sets 1 to 3, drawAimLine shows it once and
     * resets it to 0.
     */
    private int spriteFrame;
    /**
     * Ticks counted by run() to time sprite changes, tested against 10 and 30.
     */
    private int idleTicks;
    private int highScore;
    private int score;
    private int poppedCount;
    private int comboCount;
    private boolean soundOff;
    private boolean keyHeld;
    private boolean gameRunning;
    private boolean aborted;
    private boolean centreRequested;
    private boolean nearBottom;

    private DiceBoard board;

    private Font font;
    private Font titleFont;

    /**
     * One point per aimIndex, 43 in all, so any index from 0 to 42 is valid. drawAimLine draws a
     * line from the aim tip to the entry minus 8 on each axis.
     */
    private static final int[][] aimLeftPoints = {
        {42,157},{42,156},{42,155},{43,154},{44,154},{44,152},{45,152},{45,151},{46,150},{47,150},{47,149},{48,148},{49,148},{50,147},{51,146},
        {52,146},{53,145},{54,145},{55,145},{56,146},{57,146},{58,145},{59,146},{60,146},{61,146},{62,147},{62,147},{63,148},{64,148},{65,149},{66,150},{67,150},{67,151},{67,152},{68,153},{69,154},
        {69,155},{70,155},{70,157},{71,158},{71,159},{70,160},{70,161}
    };

    /**
     * Matching table for the second side line, again 43 entries indexed by aimIndex.
     */
    private static final int[][] aimRightPoints = {
        {42,161},{42,160},{41,159},{41,158},{42,157},{42,155},{43,155},{43,154},{44,153},{45,152},{45,151},
        {45,150},{46,150},{47,149},{48,148},{49,148},{50,147},{50,147},{51,146},{52,146},{53,146},{54,145},
        {55,146},{56,146},{57,145},{58,145},{59,145},{60,146},{61,146},{62,147},{63,148},{64,148},{65,149},{65,150},{66,150},{67,151},{67,152},{68,152},{68,154},{69,154},{70,155},
        {70,156},{70,157}
    };

    private PzBb4Nokia midlet;
    private Image titleImage;
    private Image logoImage;
    private Image splashImage;
    private Image backImage;
    private Image optionImage;
    private Image exitImage;
    private Image retryImage;
    private Image titleTextImage;

    public Image bgImage;
    public Image frameBuffer;
    public Graphics bufferGraphics;
    public Image bgShadowImage;
    public Image[] bombImages;
    public Image[] ballImages;
    public Image[] bubbleSprites;
    public Image[] digitImages;
    private Image goImage;

    private int cellSize;
    /**
     * Slot 0 plays when a game starts, slot 1 when a group is removed, slot 2 when a ball is
     * fired. A slot stays null if its file failed to load, so every play site checks for null
     * first.
     */
    private Sound[] sounds;

    private RecordStore recordStore = null;
    private int menuIndex;
    private Form helpForm;
    private StringItem[] helpItems;
    private Command backCommand;

    /**
     * Each entry becomes one StringItem on the help form built in initResources.
     */
    private String[] helpTexts = {
        "\u5c06\u6e38\u620f\u6746\u5411\u5de6\u6216\u53f3\u79fb\u52a8\uff0c\u6765\u6539\u53d8\u53d1\u5c04\u5668\u7684\u65b9\u5411\u3002\n\n\u6309\u6e38\u620f\u6746\u53d1\u5c04\u51fa\u6ce1\u6ce1\u8fdb\u5165\u6ce1\u6ce1\u7f6e\u653e\u533a\u57df\u4e2d\uff0c\u5c3d\u91cf\u5c06\u4e09\u4e2a\u6216\u66f4\u591a\u540c\u6837\u989c\u8272\u7684\u6ce1\u6ce1\u8fde\u5728\u4e00\u8d77\uff0c\u8ba9\u5b83\u4eec\u4ea7\u751f\u7834\u88c2\u5e76\u6d88\u5931\u3002\n\n\u5f53\u53d1\u5c04\u4e00\u5b9a\u6570\u91cf\u7684\u6ce1\u6ce1\u4e4b\u540e\uff0c\u4e0a\u65b9\u7684\u6ce1\u6ce1\u4f1a\u5f80\u4e0b\u79fb\u52a8\uff0c\u5e76\u5728\u4e0a\u65b9\u7684\u6e38\u620f\u533a\u57df\u52a0\u4e0a\u66f4\u591a\u6ce1\u6ce1\u6240\u51fa\u73b0\u7684\u6ce1\u6ce1\u989c\u8272\u79cd\u7c7b\u4f1a\u6839\u636e\u6e38\u620f\u7b49\u7ea7\u800c\u53d8\u3002\u8bf7\u5728\u6ce1\u6ce1\u6389\u843d\u5230\u53d1\u5c04\u5668\u5e95\u90e8\u4e4b\u524d\u5c06\u5b83\u4eec\u7206\u7834\uff0c\u5f53\u6ce1\u6ce1\u6389\u843d\u5230\u5e95\u90e8\u7684\u65f6\u5019\u6e38\u620f\u5c31\u7ed3\u675f\u4e86\u3002"
    };

    /**
     * While true, run() spins in 100 ms sleeps and the game does not advance. hideNotify sets it
     * and showNotify clears it.
     */
    private boolean suspended;
    /**
     * Set when the pause screen has already been shown or is not wanted, so the next showNotify
     * skips showing it again.
     */
    private boolean pausedByMenu;
    /**
     * Started in the constructor; startGame replaces it with a new thread if it has ended.
     */
    private Thread gameThread = new Thread(this);

    /**
     * The constructor starts the worker thread and resets the sound flag. recordStore is still
     * null at this point, so saveRecord inside enableSound returns without writing; the stored
     * value is read later by loadRecord.
     */
    public BubbleCanvas(PzBb4Nokia midlet) {
        this.midlet = midlet;
        gameThread.start();
        enableSound();
    }

    private void loadSound(String name, int slot) {
        try {
            // The file is read twice: the first pass gets the chunk size from the header, and the
            // second reads exactly that many bytes from the beginning.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + name));
            // Skips the four-byte chunk tag so that the next four reads are the size bytes.
            dis.readInt();
            int byte0 = dis.read();
            int byte1 = dis.read();
            int byte2 = dis.read();
            int byte3 = dis.read();
            // little-endian RIFF chunk size plus the 8-byte chunk header
            int chunkSize = (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + (byte0 << 0) + 8;
            dis.close();
            dis = new DataInputStream(getClass().getResourceAsStream("/" + name));
            byte[] buffer = new byte[chunkSize];
            dis.readFully(buffer, 0, chunkSize);
            dis.close();
            sounds[slot] = new Sound(buffer, Sound.FORMAT_WAV);
        } catch (Exception e) {}
    }

    /**
     * Returns false on the first failed image, and the arrays may then be partly filled. Ball
     * images 1 to 7 are drawn for cell colours 1 to 7, and the eighth is used by the collapse
     * animation.
     */
    private boolean loadImages() {
        try {
            ballImages = new Image[8];
            for (int i = 0; i < ballImages.length; i++) {
                ballImages[i] = Image.createImage("/awa" + (i + 1) + ".png");
            }
            digitImages = new Image[10];
            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = Image.createImage("/num" + i + ".png");
            }
            bombImages = new Image[6];
            for (int i = 0; i < bombImages.length; i++) {
                bombImages[i] = Image.createImage("/bom" + (i + 1) + ".png");
            }
            goImage = Image.createImage("/go.png");
            // Frames 0 to 3 are the launcher during play, and frame 4 is drawn once the game is
            // over.
            bubbleSprites = new Image[5];
            bubbleSprites[0] = Image.createImage("/bub1.png");
            bubbleSprites[1] = Image.createImage("/bub2.png");
            bubbleSprites[2] = Image.createImage("/bub3.png");
            bubbleSprites[3] = Image.createImage("/bub4.png");
            bubbleSprites[4] = Image.createImage("/bub5.png");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean loadBufferImages() {
        try {
            bgImage = Image.createImage("/bgH.png");
            bgShadowImage = Image.createImage("/sg.png");
            // The buffer has the same size as the shadow background, so the full copy at the start
            // of drawBubbles repaints every buffer pixel each frame.
            frameBuffer = Image.createImage(bgShadowImage.getWidth(), bgShadowImage.getHeight());
            bufferGraphics = frameBuffer.getGraphics();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The new thread enters run() with screenMode set to SCREEN_SPLASH, so it shows the splash for
     * three seconds, loads everything and then moves to the title.
     */
    public void showSplash() {
        screenMode = SCREEN_SPLASH;
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/nT.png");
            }
        } catch (Exception e) {}
        new Thread(this).start();
    }

    public void initResources() {
        try {
            // The store must be open before loadRecord, which returns at once while recordStore is
            // null. The second argument creates the store on first use.
            recordStore = RecordStore.openRecordStore("pbRS", true);
        } catch (Exception e) {}
        loadRecord();
        loadImages();
        loadBufferImages();
        // Three slots are allocated before loading, because loadSound writes into the array by
        // index.
        sounds = new Sound[3];
        loadSound("pyonpa.wav", 0);
        loadSound("erase.wav", 1);
        loadSound("shot.wav", 2);
        helpItems = new StringItem[helpTexts.length];
        for (int i = 0; i < helpTexts.length; i++) {
            helpItems[i] = new StringItem("", helpTexts[i]);
        }
        // The back command is handled by commandAction, which returns from the help form to this
        // canvas.
        backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
        helpForm = new Form("\u8bf4\u660e");
        for (int i = 0; i < helpTexts.length; i++) {
            helpForm.append(helpItems[i]);
        }
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
    }

    /**
     * Each image loads only while its field is null, so repeat visits reuse them. A failed load
     * skips the images after it, and font is set outside the try so paint always has one.
     */
    public void loadTitleScreen() {
        screenMode = SCREEN_TITLE;
        lastScreen = SCREEN_TITLE;
        try {
            if (titleImage == null) {
                titleImage = Image.createImage("/pbTitle.png");
            }
            if (logoImage == null) {
                logoImage = Image.createImage("/taito.png");
            }
            if (backImage == null) {
                backImage = Image.createImage("/backW.png");
            }
            if (optionImage == null) {
                optionImage = Image.createImage("/optionW.png");
            }
            if (exitImage == null) {
                exitImage = Image.createImage("/exitW.png");
            }
            if (retryImage == null) {
                retryImage = Image.createImage("/retryW.png");
            }
            if (titleTextImage == null) {
                titleTextImage = Image.createImage("/titleW.png");
            }
            // The bold title font is created here, but paint() always draws with font.
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } catch (Exception e) {}
        font = Font.getDefaultFont();
        midlet.showTitle();
    }

    /**
     * Resets every per-game counter, then prepares the board and the first frame. Must run before
     * the game screen is painted, since paint and run use board and cellSize.
     */
    public void startGame(int highScore, boolean soundOff) {
        stageTicks = 0;
        gameState = 0;
        level = 0;
        levelSlot = 0;
        bubblesCleared = 0;
        shotsFired = 0;
        animFrame = 0;
        // Fixed refill schedule for ten level slots, read two bits at a time.
        refillPattern = 768865;
        aimIndex = 21;
        keyHeld = false;
        aborted = false;
        score = 0;
        poppedCount = 0;
        comboCount = 0;
        spriteFrame = 0;
        idleTicks = 0;
        centreRequested = false;
        nearBottom = false;
        this.highScore = highScore;
        this.soundOff = soundOff;
        // Every ball image is assumed to be this width; all grid positions are multiples of it.
        cellSize = ballImages[0].getWidth();
        // The board object is created once and reused; setup and start reset it for each game.
        if (board == null) {
            board = new DiceBoard();
        }
        board.setup();
        board.start();
        // Drawn while gameRunning is still false and gameState is 0, so drawAimLine also draws the
        // ball waiting to be shot.
        drawBubbles(bufferGraphics, 0);
        // Set before the liveness check so that a replacement thread finds the loop condition
        // true.
        gameRunning = true;
        if (!gameThread.isAlive()) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Redraws the whole board into the given buffer graphics from board.cells, a 6 by 10 grid
     * indexed col + 6 * row. dropRow matters only in the collapse state -1, where it darkens that
     * row and every row below it.
     */
    private void drawBubbles(Graphics graphics, int dropRow) {
        int bobOffset = 0;
        int shots = shotsFired;
        // The frame counter advances only while the refill warning is active and wraps back to 0
        // once it reaches 240.
        int frame = animFrame & 255;
        // The board bobs one pixel as a warning before a refill. The refill threshold is the two
        // refillPattern bits for levelSlot plus 3, so 3 to 6 shots, and bobbing starts two shots
        // earlier. For bits of 2 the threshold is 5: at shot 3 the board bobs every fourth frame,
        // at shot 4 every other frame, and shot 5 triggers the refill.
        if (shots >= (refillPattern >> levelSlot * 2 & 3) + 3 - 2) {
            if (shots == (refillPattern >> levelSlot * 2 & 3) + 3 - 2) {
                if ((frame & 3) == 3) {
                    bobOffset = 1;
                }
            } else if ((frame & 1) == 1) {
                bobOffset = 1;
            }
            if (frame >= 240) {
                animFrame = 0;
            } else {
                animFrame++;
            }
        }
        graphics.drawImage(bgShadowImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        nearBottom = false;
        // Rows are drawn from the bottom up, so balls in higher rows are painted over lower ones
        // where they overlap.
        for (int row = 9; row >= 0; row--) {
            int xShift = 0;
            // rows whose last cell is -1 are drawn shifted by half a cell
            if (board.cells[5 + 6 * row] == -1) {
                xShift = cellSize / 2;
            }
            for (int col = 0; col < 6; col++) {
                int index = col + 6 * row;
                int cell = board.cells[index];
                if (cell > 0) {
                    // Cells with bit 16 set are drawn for exactly one frame and then cleared. In
                    // state 4 they use the bomb image, moved up and left by a quarter cell;
                    // otherwise they are drawn half a cell lower.
                    if ((cell & 16) == 16) {
                        if (gameState == 4) {
                            graphics.drawImage(bombImages[(cell & 15) - 1], col * cellSize + xShift - cellSize / 4, row * cellSize - cellSize / 4, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(ballImages[(cell & 15) - 1], col * cellSize + xShift, row * cellSize + cellSize / 2, Graphics.TOP | Graphics.LEFT);
                        }
                        board.clearCell(index);
                    } else {
                        int color = cell & 15;
                        if (gameState == -1) {
                            // With dropRow 5, rows 5 to 9 use the eighth image and rows 0 to 4
                            // keep their colours. run() passes 8 down to 0, so the darkening
                            // climbs one row per frame.
                            if (row >= dropRow) {
                                graphics.drawImage(ballImages[7], col * cellSize + xShift, row * cellSize, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(ballImages[color - 1], col * cellSize + xShift, row * cellSize, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            graphics.drawImage(ballImages[color - 1], col * cellSize + xShift, row * cellSize + bobOffset, Graphics.TOP | Graphics.LEFT);
                            // nearBottom is recomputed every draw and is true whenever any ball
                            // occupies row 6 or below. It drives the sprite choice in the idle
                            // logic of run().
                            if (row > 5) {
                                nearBottom = true;
                            }
                        }
                    }
                }
            }
        }
        drawAimLine(graphics);
    }

    /**
     * Draws level, score and best score as digit images on the screen directly, outside
     * frameBuffer. Values are clamped to 99999 so that at most five digits fit.
     */
    private void drawHud(Graphics graphics) {
        int displayLevel = level + 1;
        int displayScore = score;
        if (displayScore > 99999) {
            displayScore = 99999;
        }
        // A new best is saved as soon as the score passes it, so it survives even if the game is
        // never finished.
        if (score > highScore) {
            highScore = score;
            setSettings(highScore, soundOff);
            saveRecord();
        }
        int best = highScore;
        if (best > 99999) {
            best = 99999;
        }
        try {
            char[] chars = Integer.toString(displayLevel).toCharArray();
            int len = chars.length;
            for (int idx = 0; idx < len; idx++) {
                // Digits are right-aligned: the last one always lands at x 164. For a score of 250
                // the digits go at x 148, 156 and 164.
                graphics.drawImage(digitImages[Character.digit(chars[idx], 10)], 132 + (5 - (len - idx)) * 8, 36, Graphics.TOP | Graphics.LEFT);
            }
            chars = Integer.toString(displayScore).toCharArray();
            len = chars.length;
            for (int idx = 0; idx < len; idx++) {
                graphics.drawImage(digitImages[Character.digit(chars[idx], 10)], 132 + (5 - (len - idx)) * 8, 84, Graphics.TOP | Graphics.LEFT);
            }
            chars = Integer.toString(best).toCharArray();
            len = chars.length;
            for (int idx = 0; idx < len; idx++) {
                graphics.drawImage(digitImages[Character.digit(chars[idx], 10)], 132 + (5 - (len - idx)) * 8, 132, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {}
    }

    private void drawGameOver(Graphics graphics) {
        // Drawn into the buffer after the final collapse frame, and again by refreshScreen.
        graphics.drawImage(goImage, 10, 40, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the next ball, the launcher sprite, the aim lines and the moving ball on top of the
     * board. It also carries out pending centre requests and resets a shown sprite frame to 0.
     */
    public void drawAimLine(Graphics graphics) {
        int nextIdx = board.nextDie - 1;
        // The next ball sits in the bottom-right cell of the buffer.
        graphics.drawImage(ballImages[nextIdx], frameBuffer.getWidth() - cellSize, frameBuffer.getHeight() - cellSize, Graphics.TOP | Graphics.LEFT);
        if (gameState >= 0) {
            graphics.drawImage(bubbleSprites[spriteFrame], 0, frameBuffer.getHeight() - bubbleSprites[spriteFrame].getHeight(), Graphics.TOP | Graphics.LEFT);
            if (spriteFrame > 0) {
                spriteFrame = 0;
            }
        } else {
            graphics.drawImage(bubbleSprites[4], 0, frameBuffer.getHeight() - bubbleSprites[4].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // A centre request recentres the aim on index 21, the middle of the 0 to 42 range, on the
        // next draw.
        if (centreRequested) {
            aimIndex = 21;
            centreRequested = false;
        }
        // The aim tip is the table entry for aimIndex scaled by 24/1000 around the point (56,
        // 160). The second end uses the mirrored index 42 - aimIndex, scaled by 16/1000 with y
        // negated. At aimIndex 0 it reads entry 42; at 21 both ends read entry 21.
        int x1 = 56 + board.dxTable[aimIndex] * 24 / 1000 - 8;
        int y1 = 160 + board.dyTable[aimIndex] * 24 / 1000 - 8;
        int x2 = 56 + board.dxTable[21 - aimIndex + 21] * 16 / 1000 - 8;
        int y2 = 160 + board.dyTable[21 - aimIndex + 21] * -16 / 1000 - 8;
        graphics.setColor(255, 255, 0);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1, aimLeftPoints[aimIndex][0] - 8, aimLeftPoints[aimIndex][1] - 8);
        graphics.drawLine(x1, y1, aimRightPoints[aimIndex][0] - 8, aimRightPoints[aimIndex][1] - 8);
        // The moving ball is drawn while the loop runs in states 1 and 2. When the loop is not
        // running it is drawn only in state 0, the first frame drawn by startGame.
        if (!gameRunning || gameState >= 3) {
            if (gameState == 0) {
                Image image = ballImages[board.fillValue - 1];
                graphics.drawImage(image, board.posX - cellSize / 2, board.posY - cellSize / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            Image image = ballImages[board.fillValue - 1];
            graphics.drawImage(image, board.posX - cellSize / 2, board.posY - cellSize / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the layout selected by screenMode. The game layout relies on the board already drawn
     * into frameBuffer by the worker thread.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(font);
        if (screenMode == SCREEN_SPLASH) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else if (screenMode == SCREEN_TITLE) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(logoImage, (getWidth() - logoImage.getWidth()) / 2, getHeight() - exitImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(exitImage, getWidth() - exitImage.getWidth(), getHeight() - exitImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(optionImage, 0, getHeight() - optionImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            // Puts the centre line of the gap between the title image and the logo-and-exit strip
            // at the bottom edge of the title image. The two prompt lines sit just above and below
            // it.
            int titleY = (getHeight() - exitImage.getHeight() - logoImage.getHeight() - titleImage.getHeight()) / 2 + titleImage.getHeight();
            graphics.setColor(16777215);
            graphics.drawString("\u6309\u6e38\u620f\u6746", (getWidth() - font.stringWidth("\u6309\u6e38\u620f\u6746")) / 2, titleY - 2, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("\u5f00\u59cb\u6e38\u620f", (getWidth() - font.stringWidth("\u5f00\u59cb\u6e38\u620f")) / 2, titleY + 2, Graphics.TOP | Graphics.LEFT);
        } else if (screenMode == SCREEN_OPTIONS) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(backImage, getWidth() - backImage.getWidth(), getHeight() - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            // OPTION_RETURN means the help form is showing, so nothing is drawn behind it.
            if (menuIndex < OPTION_RETURN) {
                graphics.setColor(16711680);
                if (menuIndex == OPTION_SOUND) {
                    // The highlight bar lies behind the selected row, at four or six font heights
                    // down. Both rows are one font height tall, so the fill runs from one pixel
                    // above the text.
                    graphics.fillRect((getWidth() - font.stringWidth("\u97f3\u6548\u5173\u95ed")) / 2, font.getHeight() * 4 - 1, font.stringWidth("\u97f3\u6548\u5173\u95ed"), font.getHeight());
                } else if (menuIndex == OPTION_HELP) {
                    graphics.fillRect((getWidth() - font.stringWidth("\u8bf4\u660e")) / 2, font.getHeight() * 6 - 1, font.stringWidth("\u8bf4\u660e"), font.getHeight());
                }
                graphics.setColor(16777215);
                graphics.drawString("== \u9009\u62e9 ==", (getWidth() - font.stringWidth("== \u9009\u62e9 ==")) / 2, font.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
                if (!soundOff) {
                    graphics.drawString("\u97f3\u6548\u5f00\u542f", (getWidth() - font.stringWidth("\u97f3\u6548\u5f00\u542f")) / 2, font.getHeight() * 4, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString("\u97f3\u6548\u5173\u95ed", (getWidth() - font.stringWidth("\u97f3\u6548\u5173\u95ed")) / 2, font.getHeight() * 4, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawString("\u8bf4\u660e", (getWidth() - font.stringWidth("\u8bf4\u660e")) / 2, font.getHeight() * 6, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // The background is drawn in full only on the first game paint or when a redraw was
            // requested; other frames redraw only the buffer, the HUD and the corner images over
            // what is already there.
            if (gameState == 0 || repaintPending) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (gameState == 0) {
                    // Aiming starts here: keyPressed accepts a shot only in state 1, so the first
                    // shot waits until the first game paint.
                    gameState = 1;
                }
                repaintPending = false;
            }
            graphics.drawImage(titleTextImage, getWidth() - titleTextImage.getWidth(), getHeight() - titleTextImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            // A negative state means the game is over, so the retry image replaces the options
            // image, matching keyPressed's restart on key -6 in state -2.
            if (gameState < 0) {
                graphics.drawImage(retryImage, 0, getHeight() - retryImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(optionImage, 0, getHeight() - optionImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(frameBuffer, GRID_OFFSET, GRID_OFFSET, Graphics.TOP | Graphics.LEFT);
            drawHud(graphics);
        }
    }

    /**
     * Body of every worker thread. The splash thread first loads resources; any thread then ticks
     * the game while gameRunning holds, and after the loop plays the collapse animation or returns
     * to the title.
     */
    public void run() {
        // Launcher sprite cycle local to this thread: 0 idle, 1 first frame shown, 2 second frame
        // being held.
        int phase = 0;
        if (screenMode == SCREEN_SPLASH) {
            try {
                Thread.sleep(3000);
            } catch (Exception e) {}
            initResources();
            loadTitleScreen();
            repaint();
        }
        while (gameRunning) {
            while (suspended) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
            }
            try {
                // The removal and refill passes run on slower ticks of 100 and 200 ms, so each
                // pass stays on screen a little longer than the 10 ms tick of aiming and flight.
                if (gameState == 4) {
                    Thread.sleep(100);
                } else if (gameState == 5) {
                    Thread.sleep(200);
                } else {
                    Thread.sleep(10);
                }
            } catch (Exception e) {}
            if (gameState == 2) {
                // Up to eight board steps per tick. A result of 2 or more keeps stepping; 1 ends
                // the tick while staying in state 2; 0 ends the tick and moves on to removal.
                for (int idx = 0; idx < 8; idx++) {
                    int stepResult = board.step();
                    if (stepResult < 2) {
                        if (stepResult == 0) {
                            gameState = 3;
                        }
                        break;
                    }
                }
            } else if (gameState == 3) {
                // Each removed ball scores 10, so a group of 4 adds 40. Finding none skips
                // straight to refill bookkeeping.
                int removed = board.removeGroup();
                if (removed > 0) {
                    poppedCount += removed;
                    bubblesCleared += removed;
                    score += removed * 10;
                    gameState = 4;
                    if (sounds[1] != null && !soundOff) {
                        if (sounds[1].getState() == 0) {
                            sounds[1].stop();
                        }
                        sounds[1].play(1);
                    }
                } else {
                    gameState = 5;
                }
            } else if (gameState == 4) {
                // The flagged-ball bonus doubles with each extra ball: 3 balls give 20 << 2 = 80.
                // The count is capped at 12, so the most one pass adds is 20 << 11 = 40960, which
                // keeps the shift well within int range.
                int flagged = board.flagIsolated();
                if (flagged > 0) {
                    comboCount += flagged;
                    bubblesCleared += flagged;
                    if (flagged > 12) {
                        flagged = 12;
                    }
                    score += 20 << flagged - 1;
                }
                gameState = 5;
            } else if (gameState == 5) {
                // The same threshold that drawBubbles uses for its warning, here triggering the
                // new row and restarting the shot count.
                if (shotsFired >= (refillPattern >> levelSlot * 2 & 3) + 3) {
                    shotsFired = 0;
                    board.addRow(levelSlot);
                }
                // Clearing the board adds a bonus that grows with the level: 5000 at level 0,
                // 10000 at level 1.
                if (board.remaining == 0) {
                    score += 5000 * (level + 1);
                }
                // Level-up happens only on the tick when shotsFired is 0, which is right after a
                // refill.
                if (bubblesCleared >= 47 && shotsFired == 0) {
                    level++;
                    levelSlot++;
                    if (levelSlot > 9) {
                        // Once past 9, levelSlot follows level mod 10, so level 10 reuses slot 0.
                        // This keeps the shift on refillPattern within its ten two-bit fields (at
                        // most 18 bits).
                        levelSlot = level - level / 10 * 10;
                    }
                    bubblesCleared -= 47;
                }
                gameState = 6;
            } else if (gameState == 6) {
                // Indices 54 to 59 are the six cells of row 9, the bottom row. Any ball there ends
                // the loop after this tick, though the board is still restarted first.
                for (int idx = 59; idx >= 54; idx--) {
                    if (board.cells[idx] > 0) {
                        gameRunning = false;
                    }
                }
                board.start();
                gameState = 1;
            }
            // While a 4 or 6 key is held, the aim moves one step on every tick until keyReleased
            // clears keyHeld.
            if (keyHeld) {
                if (pendingKey == Canvas.KEY_NUM4 && aimIndex > 0) {
                    aimIndex--;
                } else if (pendingKey == Canvas.KEY_NUM6 && aimIndex < 42) {
                    aimIndex++;
                }
            }
            // The board is redrawn and painted synchronously each tick once play has started.
            // serviceRepaints makes the paint finish before the next buffer update.
            if (gameState > 0) {
                drawBubbles(bufferGraphics, 0);
                repaint();
                serviceRepaints();
            }
            // Every 10 ticks the launcher sprite changes. It stays on frame 3 while nearBottom
            // holds, otherwise it alternates between frames 1 and 2, and frame 2 is held for up
            // to 30 ticks. continue skips the idleTicks increment below.
            if (idleTicks >= 10) {
                repaintPending = true;
                if (nearBottom) {
                    spriteFrame = 3;
                    if (idleTicks >= 30) {
                        idleTicks = 0;
                        continue;
                    }
                    idleTicks++;
                    continue;
                }
                if (phase == 1) {
                    phase = 2;
                    spriteFrame = 2;
                    idleTicks = 0;
                } else if (phase == 2) {
                    if (idleTicks >= 30) {
                        phase = 0;
                        idleTicks = 0;
                        continue;
                    }
                    spriteFrame = 2;
                    idleTicks++;
                    continue;
                } else {
                    phase = 1;
                    spriteFrame = 1;
                    idleTicks = 0;
                }
            } else {
                // Counts ticks between sprite changes. While the cycle is in phase 2, frame 2 is
                // set again each tick, because drawAimLine resets spriteFrame after each draw.
                idleTicks++;
                if (phase == 2) {
                    spriteFrame = 2;
                }
            }
        }
        // Only a game that was on the game screen plays the collapse animation. A player quit
        // (aborted) skips it and returns to the title once -2 is set.
        if (screenMode == SCREEN_GAME) {
            gameState = -1;
            if (!aborted) {
                // Nine frames darken the board from row 8 up to row 0, 10 ms apart, and the last
                // frame adds the game-over image.
                for (int idx = 8; idx >= 0; idx--) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {}
                    drawBubbles(bufferGraphics, idx);
                    if (idx == 0) {
                        drawGameOver(bufferGraphics);
                    }
                    repaint();
                    serviceRepaints();
                }
            }
            // State -2 lets keyPressed handle a retry on key -6 and a direct return to the title
            // on key -7.
            gameState = -2;
            if (aborted) {
                loadTitleScreen();
                screenMode = SCREEN_TITLE;
                repaint();
            }
        }
    }

    /**
     * Handles keys for whichever screen is active. Game keys mostly set flags that run() acts on;
     * firing moves gameState from 1 to 2 only if the loop is running and aiming.
     */
    protected void keyPressed(int key) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(key);
        } catch (Exception e) {}
        if (screenMode == SCREEN_TITLE) {
            // Key -6 suspends the loop and hands over to the midlet's pause screen; key -7 asks
            // the midlet to exit.
            if (key == -6) {
                suspended = true;
                midlet.showPauseScreen();
                repaint();
            } else if (key == -7) {
                midlet.exitGame();
            } else if (key == Canvas.KEY_NUM1 || gameAction == Canvas.FIRE) {
                // startGame resets the board before screenMode changes, so the first game paint
                // finds a prepared board and buffer.
                startGame(highScore, soundOff);
                screenMode = SCREEN_GAME;
                repaint();
                if (sounds[0] != null && !soundOff) {
                    if (sounds[0].getState() == 0) {
                        sounds[0].stop();
                    }
                    sounds[0].play(1);
                }
            }
        } else if (screenMode == SCREEN_OPTIONS) {
            if (key == -7) {
                // While the help form is up, menuIndex is OPTION_RETURN, so this key only returns
                // the selection to the sound row. Otherwise it leaves the options screen for
                // lastScreen.
                if (menuIndex == OPTION_RETURN) {
                    menuIndex = OPTION_SOUND;
                } else {
                    screenMode = lastScreen;
                }
                // Going back into a game resumes the loop and forces a full background redraw,
                // since the options screen painted over it.
                if (screenMode == SCREEN_GAME) {
                    suspended = false;
                    repaintPending = true;
                }
                repaint();
                serviceRepaints();
            } else if (key == -2) {
                if (menuIndex == OPTION_SOUND) {
                    menuIndex = OPTION_HELP;
                }
                repaint();
            } else if (key == -1) {
                if (menuIndex == OPTION_HELP) {
                    menuIndex = OPTION_SOUND;
                }
                repaint();
            } else if (gameAction == Canvas.FIRE) {
                // Toggling sound is saved at once. Selecting help sets menuIndex to OPTION_RETURN,
                // which leaves the options screen blank behind the form.
                if (menuIndex == OPTION_SOUND) {
                    soundOff = !soundOff;
                    setSettings(highScore, soundOff);
                    saveRecord();
                    repaint();
                } else if (menuIndex == OPTION_HELP) {
                    menuIndex = OPTION_RETURN;
                    Display.getDisplay(midlet).setCurrent(helpForm);
                }
            }
        } else if (screenMode == SCREEN_GAME) {
            // Key -6 restarts a finished game, and during play it opens the pause screen. In both
            // cases the checks below still run for the same key, but none of them matches -6.
            if (gameState == -2) {
                if (key == -6) {
                    restartGame();
                }
            } else if (key == -6) {
                pausedByMenu = true;
                midlet.showPauseScreen();
            }
            if (key == Canvas.KEY_NUM2 || key == -1) {
                if (gameRunning) {
                    // drawAimLine applies the request on the worker thread, so the key handler
                    // does not write aimIndex directly here.
                    synchronized (this) {
                        centreRequested = true;
                    }
                }
            } else if (key == -3 || key == -4) {
                if (gameRunning) {
                    if (key == -3 && aimIndex > 0) {
                        aimIndex--;
                    } else if (key == -4 && aimIndex < 42) {
                        aimIndex++;
                    }
                }
            } else if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                // Only the first press is recorded while a key is held, so pressing 6 while 4 is
                // held keeps aiming with 4.
                if (gameRunning && !keyHeld) {
                    pendingKey = key;
                    keyHeld = true;
                }
            } else if (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                if (gameRunning && gameState == 1) {
                    // The aim is copied into the board when the ball is fired, so later aim
                    // changes do not affect the ball already in flight. The shot count feeds the
                    // refill threshold.
                    System.gc();
                    keyHeld = false;
                    synchronized (this) {
                        gameState = 2;
                    }
                    board.angleIndex = aimIndex;
                    shotsFired++;
                    if (sounds[2] != null && !soundOff) {
                        if (sounds[2].getState() == 0) {
                            sounds[2].stop();
                        }
                        sounds[2].play(1);
                    }
                }
            } else if (key == -7) {
                // Settings are saved before leaving, whether the game is running or already over.
                setSettings(highScore, soundOff);
                saveRecord();
                if (gameState != -2) {
                    // run() brings up the title once the game loop has ended, so the title screen
                    // never shares the board with a running game loop.
                    aborted = true;
                    gameRunning = false;
                } else {
                    loadTitleScreen();
                    screenMode = SCREEN_TITLE;
                    repaint();
                }
            }
        }
    }

    /**
     * Releasing either aim key stops continuous aiming, whichever of the two started it.
     */
    protected void keyReleased(int key) {
        if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
            keyHeld = false;
        }
    }

    /**
     * Auto-repeat of keys -3 and -4 steps the aim once per repeat, within the same 0 to 42 limits
     * as keyPressed.
     */
    protected void keyRepeated(int key) {
        if (key == -3 || key == -4) {
            if (key == -3 && aimIndex > 0) {
                aimIndex--;
            } else if (key == -4 && aimIndex < 42) {
                aimIndex++;
            }
        }
    }

    public void onIdle() {}

    /**
     * Restarts with the current best score and sound setting; used for a retry after game over.
     */
    public void restartGame() {
        startGame(highScore, soundOff);
        repaint();
    }

    /**
     * Restores the picture after the canvas becomes visible again. For a finished game it rebuilds
     * the final board and the game-over overlay in the buffer before painting.
     */
    public void refreshScreen() {
        if (screenMode == SCREEN_GAME) {
            repaintPending = true;
            if (gameState < 0) {
                drawBubbles(bufferGraphics, 0);
                drawGameOver(bufferGraphics);
            }
            repaint();
            serviceRepaints();
        } else {
            repaint();
        }
    }

    /**
     * Updates only the in-memory values; saveRecord must follow for them to persist.
     */
    public void setSettings(int highScore, boolean soundOff) {
        this.highScore = highScore;
        this.soundOff = soundOff;
    }

    /**
     * Writes the best score as an int followed by the sound flag as a boolean, five bytes in all.
     * It overwrites record 1, which loadRecord creates when the store is empty; any store error is
     * ignored.
     */
    public void saveRecord() {
        if (recordStore == null) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(highScore);
            dos.writeBoolean(soundOff);
        } catch (IOException e) {}
        byte[] record = baos.toByteArray();
        try {
            recordStore.setRecord(1, record, 0, record.length);
        } catch (RecordStoreException e) {}
    }

    /**
     * On an empty store, writes the default record of score 0 with sound on, which becomes record
     * 1 in a new store. Otherwise reads both values from record 1 in the order saveRecord writes
     * them.
     */
    private void loadRecord() {
        if (recordStore == null) {
            return;
        }
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeInt(0);
                    dos.writeBoolean(false);
                } catch (IOException e) {}
                byte[] record = baos.toByteArray();
                recordStore.addRecord(record, 0, record.length);
            } else {
                byte[] record = recordStore.getRecord(1);
                if (record != null) {
                    bais = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bais);
                    highScore = dis.readInt();
                    soundOff = dis.readBoolean();
                } else {
                    highScore = 0;
                    soundOff = false;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Back from the help form resets the options selection and shows this canvas again with a full
     * redraw.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand && displayable == helpForm) {
            menuIndex = OPTION_SOUND;
            repaintPending = true;
            Display.getDisplay(midlet).setCurrent(this);
            repaint();
        }
    }

    /**
     * Any time the canvas is hidden, the game loop is paused through the suspended flag.
     */
    protected void hideNotify() {
        suspended = true;
    }

    /**
     * Resumes the loop and redraws. On the game screen it first shows the pause screen unless
     * pausedByMenu says this return was expected.
     */
    protected void showNotify() {
        // pausedByMenu skips the pause screen once after startNewGame or the pause screen. Any
        // other return to the game screen, as after the phone covered it, shows the pause screen.
        if (screenMode == SCREEN_GAME && !pausedByMenu) {
            pausedByMenu = true;
            midlet.showPauseScreen();
        } else {
            pausedByMenu = false;
        }
        suspended = false;
        refreshScreen();
    }

    /**
     * Starts a game on request from outside the canvas. Setting pausedByMenu prevents the next
     * showNotify from covering the new game with the pause screen.
     */
    public void startNewGame() {
        startGame(highScore, soundOff);
        pausedByMenu = true;
        screenMode = SCREEN_GAME;
        repaint();
        if (sounds[0] != null && !soundOff) {
            if (sounds[0].getState() == 0) {
                sounds[0].stop();
            }
            sounds[0].play(1);
        }
    }

    public boolean isSoundOff() {
        return soundOff;
    }

    /**
     * Both sound toggles update the flag, save it if the store is open, and repaint so the options
     * text shows the new state.
     */
    public void enableSound() {
        soundOff = false;
        setSettings(highScore, soundOff);
        saveRecord();
        repaint();
    }

    public void disableSound() {
        soundOff = true;
        setSettings(highScore, soundOff);
        saveRecord();
        repaint();
    }
}
