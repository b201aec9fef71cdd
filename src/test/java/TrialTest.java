/*
 * Tests the trial limit kept in record 1 of taito.pb as two yyyyMMddHHmmss stamps, first run then
 * last run, 28 characters in all. A first launch must write the same moment twice. launchRefused
 * overwrites the stamps left by one launch and expects the next launch to show the trial-ended
 * form and to leave on Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TrialTest {
    private static final long MINUTE = 60 * 1000L;

    private static String stamp(long time) {
        // The stamps are fixed-width digits in local time, so comparing two of them as strings
        // orders them by time.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }

    private static String stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("taito.pb", false);
        String stamps = new String(store.getRecord(1));
        store.closeRecordStore();
        return stamps;
    }

    /** Writes the two stamps as saveExpiry does, then launches again and expects the trial-ended form. */
    private static void launchRefused(long firstRun, long lastRun) throws Exception {
        Phone.title();
        byte[] stamps = (stamp(firstRun) + stamp(lastRun)).getBytes();
        RecordStore store = RecordStore.openRecordStore("taito.pb", false);
        // The record already exists from the launch above, so it is overwritten in place.
        store.setRecord(1, stamps, 0, stamps.length);
        store.closeRecordStore();

        PzBb4Nokia midlet = Phone.relaunch();
        Form form = Phone.await(Form.class);
        assertEquals("试玩版到此结束。", ((StringItem) form.get(0)).getText());
        Phone.command("Exit");
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void firstLaunchPlaysAndRecordsBothStamps() throws Exception {
        long before = System.currentTimeMillis() - 1000;
        Phone.title();
        String stamps = stored();
        assertEquals(28, stamps.length());
        String first = stamps.substring(0, 14);
        assertEquals(first, stamps.substring(14));
        assertTrue(first, first.compareTo(stamp(before)) >= 0 && first.compareTo(stamp(System.currentTimeMillis())) <= 0);
    }

    @Test
    public void launchAfterThePeriodShowsTheTrialEndedForm() throws Exception {
        long now = System.currentTimeMillis();
        // 4321 minutes is three days and one minute before now, and the last run was a minute ago.
        launchRefused(now - 4321 * MINUTE, now - MINUTE);
    }

    @Test
    public void launchWithTheClockSetBackShowsTheTrialEndedForm() throws Exception {
        long now = System.currentTimeMillis();
        // The last run is a day ahead of the clock, as if the clock had been set back.
        launchRefused(now - MINUTE, now + 24 * 60 * MINUTE);
    }
}
