import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brabetix.instrumentation.midp.InstallNotify;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NotificationTest {

    @Test
    public void firstLaunchNotifiesOnceAndLaterLaunchesSendNothing() throws Exception {
        Phone.title();
        String[] lines = Phone.notifications.toString().split("\n");
        assertEquals(3, lines.length);
        assertArrayEquals(new String[] {"POST", "900 Success"}, new String[] {lines[0].substring(0, 4), lines[2]});
        RecordStore.openRecordStore("MAS7210280", false).closeRecordStore();

        // a new run of the program in the same record stores
        Phone.field(InstallNotify.class, "_isMasOTAStarted").set(null, false);
        Phone.relaunch();
        Phone.await(TitleCanvas.class);
        assertEquals(lines.length, Phone.notifications.toString().split("\n").length);
    }
}
