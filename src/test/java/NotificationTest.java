/*
 * Runs the one-time install notification end to end against the local server that Phone starts,
 * and counts requests in Phone.notifications. The store MAS7210280 is present after a successful
 * notification and absent after a failed one. Clearing the static _isMasOTAStarted flag lets a
 * relaunch in the same JVM act as a new program start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brabetix.instrumentation.midp.InstallNotify;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first test here is the first launch of this test run, the one that notifies. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotificationTest {

    @Test
    public void firstLaunchNotifiesOnceAndLaterLaunchesSendNothing() throws Exception {
        Phone.title();
        String[] lines = Phone.notifications.toString().split("\n");
        // The server logs three lines per request (request line, X-Online-Host, body), so three
        // lines mean exactly one notification.
        assertEquals(3, lines.length);
        assertArrayEquals(new String[] {"POST", "900 Success"}, new String[] {lines[0].substring(0, 4), lines[2]});
        RecordStore.openRecordStore("MAS7210280", false).closeRecordStore();

        // a new run of the program in the same record stores
        Phone.field(InstallNotify.class, "_isMasOTAStarted").set(null, false);
        Phone.relaunch();
        Phone.await(TitleCanvas.class);
        assertEquals(lines.length, Phone.notifications.toString().split("\n").length);
    }

    @Test(timeout = 30000)
    public void firstLaunchWithNoServerStartsTheGameAndTheNextLaunchNotifies() throws Exception {
        String before = Phone.notifications.toString();
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 and then closing it gives a port nothing listens on, so the notification
        // connection fails; the finally restores the proxy port for the tests that follow.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            Phone.field(InstallNotify.class, "_isMasOTAStarted").set(null, false);
            Phone.title();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(before, Phone.notifications.toString());
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when the suite has no stores at all.
        assertFalse(stores != null && Arrays.asList(stores).contains("MAS7210280"));

        Phone.field(InstallNotify.class, "_isMasOTAStarted").set(null, false);
        Phone.relaunch();
        Phone.await(TitleCanvas.class);
        assertTrue(Phone.notifications.toString().substring(before.length()).endsWith("900 Success\n"));
    }
}
