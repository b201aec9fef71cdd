/*
 * Holds static, publicly writable settings for billing and install notification. Every value
 * starts unset, as null or -1, except the notification URL and record store name, which
 * InstallNotify copies when it initializes.
 */
package com.brabetix.billing.midp;

public class MasUrl
{
    public static String MAS_PACKET_BASE_BILLING_URL = null;
    public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
    public static String MAS_PERMITRUN_URL = null;
    public static String DISPLAY_MESSAGE = null;
    /**
     * -1 marks the expiration date and the launch limit as unset.
     */
    public static long MAS_EXPIRATION_DATE = -1;
    public static int MAS_EXPIRATION_LAUNCHES = -1;
    public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
    public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
    public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
    public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
    public static String OTA_NOTIFICATION_URL =
	"http://mbox.monternet.com/4g/w?d=NOKIA7650&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DInstallNotify%26cat%3D5003%26appID%3DYOUR_APP_ID"; 
    /**
     * Name of the record store whose presence marks the install notice as already sent.
     */
    public static String OTA_NOTIFICATION_RECORD_STORE = "MAS7210280";

}
