/*
 * Harness for every emulator test. Its static initializer starts the local notification server
 * once per JVM and points the JVM's HTTP proxy at it. start builds a fresh headless MicroEmulator
 * for each launch, and the other helpers press keys, choose commands, poll for conditions and
 * reach the game's private fields by reflection. The record store manager of the last launch is
 * kept so that relaunch can hand it to the next emulator, which is how tests check what a launch
 * persisted.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts PzBb4Nokia the way the phone does, in MicroEmulator's headless mode, and drives it by
 * its keys and commands. The notification stand-in runs on a free port of this machine and the
 * JVM's HTTP proxy points at it, as ./run does.
 */
class Phone {
    /**
     * This is static and never cleared, so it collects the requests of every test in the JVM;
     * tests compare its length or suffix before and after.
     */
    static final ByteArrayOutputStream notifications = new ByteArrayOutputStream();
    private static RecordStoreManager stores;

    static {
        try {
            // Port 0 lets the system choose a free port, which is read back from the server's
            // bound address.
            int port = NotificationServer.start(0, new PrintStream(notifications, true)).getAddress().getPort();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        } catch (Exception e) {
            // A failure here fails class initialization, so every later use of Phone in the JVM
            // throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Launches the MIDlet on a phone with new, empty record stores. */
    static PzBb4Nokia launch() throws Exception {
        return start(null);
    }

    /** Launches the MIDlet again in the record stores of the previous launch. */
    static PzBb4Nokia relaunch() throws Exception {
        return start(stores);
    }

    /** Does what Headless.main does, but can hand the emulator the record stores of a launch before. */
    private static PzBb4Nokia start(RecordStoreManager kept) throws Exception {
        Common emulator = (Common) get(new Headless(), "emulator");
        // The memory record store option keeps stores in memory, so a launch without a kept
        // manager starts with none.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "PzBb4Nokia")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (kept != null) {
            // The kept manager must be set before initMIDlet, which starts the MIDlet against it.
            emulator.setRecordStoreManager(kept);
        }
        stores = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
        return (PzBb4Nokia) MIDletBridge.getCurrentMIDlet();
    }

    /** Launches the MIDlet and waits for the title screen. */
    static PzBb4Nokia title() throws Exception {
        PzBb4Nokia midlet = launch();
        await(TitleCanvas.class);
        return midlet;
    }

    /** Launches the MIDlet, chooses 新游戏 and waits until the game takes aim. */
    static BubbleCanvas game() throws Exception {
        title();
        command("新游戏");
        BubbleCanvas game = await(BubbleCanvas.class);
        until(() -> number(game, "gameState") == 1, "aiming");
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to six seconds for the condition. */
    static void until(Callable<Boolean> condition, String what) throws Exception {
        // 600 polls 10 ms apart give six seconds; the condition is checked once more after the
        // loop, so the failure message reflects the final state.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        if (!condition.call()) {
            throw new AssertionError("waited for " + what + ", current screen " + current());
        }
    }

    /** Waits for a screen of this class to become current. */
    static <T> T await(Class<T> screen) throws Exception {
        until(() -> screen.isInstance(current()), screen.getName());
        return screen.cast(current());
    }

    static int number(Object owner, String name) throws Exception {
        return (Integer) get(owner, name);
    }

    /** Puts these dice (cell, colour pairs) on an empty board with its wall slots. */
    static int[] board(int... dice) {
        int[] cells = new int[60];
        // Slots 11, 23, 35, 47 and 59 are walls, one at the end of every second six-slot row.
        for (int wall = 11; wall < 60; wall += 12) {
            cells[wall] = -1;
        }
        for (int i = 0; i < dice.length; i += 2) {
            // Arguments come in cell, colour pairs; an odd count throws
            // ArrayIndexOutOfBoundsException on the last cell.
            cells[dice[i]] = dice[i + 1];
        }
        DiceBoard.remaining = dice.length / 2;
        // The new array replaces the game's board and is returned, so the caller reads the live
        // cells.
        DiceBoard.cells = cells;
        return cells;
    }

    /** The board's colours, without the link and flag bits; walls stay -1. */
    static int[] colours(int[] cells) {
        // Walls are kept as -1 because masking would turn them into 15.
        return Arrays.stream(cells).map(cell -> cell < 0 ? cell : cell & 15).toArray();
    }

    /** Loads a bubble of this colour, fires it with 5 and waits for the next aim or game over. */
    static void shoot(BubbleCanvas game, int colour) throws Exception {
        DiceBoard.fillValue = colour;
        int before = number(game, "shotsFired");
        key(Canvas.KEY_NUM5);
        // before is read ahead of the key press, so a state of 1 left from the previous aim cannot
        // end the wait; a negative state covers game over.
        until(() -> number(game, "shotsFired") != before
                && (number(game, "gameState") == 1 || number(game, "gameState") < 0), "the turn to end");
    }

    /** Presses and releases a key, as the phone's keypad delivers it. */
    static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(50);
    }

    /** Chooses the command with this label on the current screen. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is not public on Displayable, so it is called by reflection; labels match
        // after trimming.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            if (((Command) command).getLabel().trim().equals(label)) {
                display().commandAction((Command) command, screen);
                Thread.sleep(50);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the class itself, so get and set, which use the owner's
        // runtime class, do not find fields declared in a superclass.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }
}
