/*
 * One mutable static host name; it is not final, so any code can reassign it at run time.
 */
package com.sincetimes.common;

public class Constants {
    /** Host of the notification URL in MasUrl, sent as the X-Online-Host header. */
    public static String OTA_IP = "mbox.monternet.com";
}
