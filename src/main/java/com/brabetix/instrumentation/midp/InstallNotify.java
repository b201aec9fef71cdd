/*
 * Sends a one-time install notification by HTTP POST and records success in a record store so
 * later launches skip it. sendNotification is the entry point: a static flag limits it to one run
 * per class load, isFirstLaunch checks whether the store exists, and createRecord creates the
 * store after an HTTP 200 response.
 */
package com.brabetix.instrumentation.midp;

import com.brabetix.billing.midp.MasUrl;
import com.sincetimes.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class InstallNotify
{
    /**
     * Copied from MasUrl when this class initializes, so later changes to MasUrl's fields are not
     * seen here.
     */
    public static String OTA_NOTIFICATION_URL = MasUrl.OTA_NOTIFICATION_URL;
    public static String OTA_NOTIFICATION_RECORD_STORE = MasUrl.OTA_NOTIFICATION_RECORD_STORE;
    private static boolean _isMasOTAStarted = false;

    private static void createRecord()
    {
	RecordStore rs = null;
	try
	{
	    // Holds a single 4-byte int; isFirstLaunch tests only that the store exists, never the
	    // stored value.
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
	    DataOutputStream dos = new DataOutputStream(bos);
	    rs = RecordStore.openRecordStore(OTA_NOTIFICATION_RECORD_STORE, true);
	    dos.writeInt(1);
	    byte[] b = bos.toByteArray();
	    rs.addRecord(b, 0, b.length);
	    rs.closeRecordStore();
	}
	catch (Exception e)
	{
	    // If opening succeeded before the failure, the store remains, and isFirstLaunch then
	    // treats the notice as sent.
	    try { if (rs != null) rs.closeRecordStore(); } catch (Exception x) { }
	}
    }

    private static boolean isFirstLaunch()
    {

	RecordStore rs;
	try
	{
	    rs = RecordStore.openRecordStore(OTA_NOTIFICATION_RECORD_STORE, false);
	    rs.closeRecordStore();
	    return false;
	}
	catch (RecordStoreNotFoundException e)
	{
	    return true;
	}
	catch (Exception e)
	{
	    // Any other error opening the store also counts as a first launch, so the notification is
	    // attempted.
	    return true;
	}
    }

    public static void sendNotification()
    {
	// Set before the launch check, so a second call in the same run returns at once even when the
	// first found nothing to send.
	if (_isMasOTAStarted) return;
	_isMasOTAStarted = true;
	if (!isFirstLaunch()) return;
	// Exceptions and non-200 responses both lead to another attempt, three in all. The record is
	// written only after HTTP 200, so a launch that gets none notifies again on the next one.
	for (int i = 0; i < 3; i++)
	{
	    HttpConnection c = null;
	    OutputStream os = null;
	    try
	    {
		c = (HttpConnection) Connector.open(OTA_NOTIFICATION_URL, Connector.WRITE);
		c.setRequestMethod(HttpConnection.POST);

		// The X-Online-Host header is added only when OTA_IP is non-null and non-empty.
		if (Constants.OTA_IP != null && Constants.OTA_IP.length() > 0)
		    c.setRequestProperty("X-Online-Host", Constants.OTA_IP);
		os = c.openOutputStream();
		// The body is fixed text; only the response code is read back.
		os.write("900 Success".getBytes());
		os.close();
		int respCode = c.getResponseCode();
		c.close();
		if (respCode == HttpConnection.HTTP_OK)
		{
		    createRecord();
		    return;
		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
		try { if (os != null) os.close(); } catch (Exception x) { }
		try { if (c != null) c.close(); } catch (Exception x) { }
		continue;
	    }
	}

    }
}
