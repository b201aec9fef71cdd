/*
 * Acts as the entry point for a bubble game. The constructor runs a time-limited trial check
 * against a record store. It then either builds the game screens or shows a single form whose Exit
 * command ends the app. The screens call back into the public show and sound methods to change the
 * current Displayable. The trial state lives in the static expiryStamps array: formatDates fills
 * it, saveExpiry writes it, loadExpiry reads it and checkTrial parses it.
 */
import com.brabetix.instrumentation.midp.InstallNotify;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class PzBb4Nokia extends MIDlet implements CommandListener {

    /**
     * Holds two 14-character yyyyMMddHHmmss stamps: index 0 is the first-run time and index 1 the
     * latest accepted run. saveExpiry stores them joined as one 28-character record.
     */
    private static String[] expiryStamps = new String[2];
    /**
     * Result of checkTrial. When it is false, only trialForm is built and every other screen field
     * stays null.
     */
    private boolean trialMode = false;
    private final Command exitCommand = new Command("Exit", Command.CANCEL, 1);
    private Form trialForm;
    private BubbleCanvas gameCanvas;
    private BubbleGameCanvas pauseScreen;
    private TitleCanvas titleScreen;
    private AboutForm aboutScreen;
    private HelpForm helpScreen;
    private Display display;
    private SettingsList settingsList;
    /**
     * Set by showHelp, showAbout and showSettings. The return methods go to pauseScreen when it
     * is true, otherwise to titleScreen.
     */
    private boolean fromPauseScreen = false;

    public void resumeScreen(){
        if(fromPauseScreen)
           display.setCurrent(pauseScreen);
        else
           display.setCurrent(titleScreen);
    }

    public void showHelp(boolean fromPauseScreen){
        this.fromPauseScreen = fromPauseScreen;
        display.setCurrent(helpScreen);
    }

    public void disableSound(){
        gameCanvas.disableSound();
    }

    public void enableSound(){
        gameCanvas.enableSound();
    }

    public boolean isSoundOn(){
        return !gameCanvas.isSoundOff();
    }

    public void restoreScreen(){
        if(fromPauseScreen)
           display.setCurrent(pauseScreen);
        else
           display.setCurrent(titleScreen);
    }

    public void showAbout(boolean fromPauseScreen){
        this.fromPauseScreen = fromPauseScreen;
        display.setCurrent(aboutScreen);
    }
    public void showResumeOrTitle(){
        if(fromPauseScreen)
           display.setCurrent(pauseScreen);
        else
           display.setCurrent(titleScreen);
    }

    public void showSettings(boolean fromPauseScreen){
        this.fromPauseScreen = fromPauseScreen;
        // A new list is built on each call so its single item label matches the current sound
        // state.
        settingsList = new SettingsList(this);
        display.setCurrent(settingsList);
    }

    public void showGame(){
        display.setCurrent(gameCanvas);
    }

    public void startGame(){
        gameCanvas.startNewGame();
        display.setCurrent(gameCanvas);
    }

    public void noop(){

    }

    public void showPauseScreen(){
        display.setCurrent(pauseScreen);
    }

    public void showTitle() {
        display.setCurrent(titleScreen);
    }

    public void exitGame(){
        // destroyApp does nothing here, so this amounts to notifyDestroyed, which tells the
        // platform the MIDlet is finished.
        destroyApp(false);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
  }

    public void pauseApp() {
  }

    public PzBb4Nokia() {

        display = Display.getDisplay(this);
        // Must run before any screen is built, because its result decides which screens exist.
        trialMode=checkTrial();
        if(trialMode){
           gameCanvas = new BubbleCanvas(this) ;
           pauseScreen = new BubbleGameCanvas(this);
           titleScreen = new TitleCanvas(this);
           aboutScreen = new AboutForm(this);
           helpScreen = new HelpForm(this);
           gameCanvas.refreshScreen();
           Display.getDisplay(this).setCurrent(gameCanvas);
        } else {

           trialForm = new Form("泡泡龙");
           trialForm.append("试玩版到此结束。");
           trialForm.addCommand(exitCommand);
           trialForm.setCommandListener(this);
           display.setCurrent(trialForm);
        }
  }

  /**
   * The platform may call startApp again after pauseApp, so the notification and
   * gameCanvas.showSplash() can run more than once.
   */
  public void startApp() {
        InstallNotify.sendNotification();
          if(trialMode){
          // Guarded because gameCanvas is null when the trial is over.
          gameCanvas.showSplash() ;
        }
  }

    /**
     * Replaces store s with one record holding both stamps joined together. The deleteStore call
     * first leaves an empty store, so addRecord creates record 1, which loadExpiry reads back.
     * Returns 0 on success, or -1 or -2 on a record store error.
     */
    private int saveExpiry(String s) {
        RecordStore recordStore = null;
        deleteStore(s);
        int r = 0;

        String sL = "";
        for(int i=0;i<2;i++){
            sL +=expiryStamps[i];
        }
        byte[] raw = sL.getBytes();

        try {
            recordStore = RecordStore.openRecordStore(s,true);

            /* add the data to the record store */
            if(recordStore.getNumRecords() == 0){
                recordStore.addRecord(raw,0,raw.length);
            }else{

                // Reached only if the delete failed and the old store still has records; record 1
                // is then overwritten in place.
                recordStore.setRecord(1,raw,0,raw.length);
            }

            recordStore.closeRecordStore();
        } catch ( RecordStoreNotOpenException rsexc ) {
            r= -1;
        } catch ( RecordStoreException serror ) {
            r= -2;
        }
        return r;
    }

    /**
     * Fills expiryStamps by cutting record 1 of store s at offsets 0 and 14. Returns 0 on success,
     * or 1 or 2 on a store error; a missing store gives 2. A record shorter than 28 characters
     * makes substring throw, which is not caught here and reaches the catch in checkTrial.
     */
    private int loadExpiry(String s) {
        RecordStore recordStore = null;
        int r = 0;
        String sL = "";

        try {
            recordStore = RecordStore.openRecordStore(s,false);

            byte[] recData = recordStore.getRecord(1);
            String sLoad = new String(recData);
            recordStore.closeRecordStore();
            for(int i=0;i<2;i++){
                expiryStamps[i] = sLoad.substring(i*14,i*14+14);
            }

        } catch ( RecordStoreNotOpenException rsexc ) {
            r= 1;
        } catch ( RecordStoreException rserr ) {
            r = 2 ;
        }
        return r;
    }

    /**
     * Swallows every exception, so deleting a store that does not exist yet, as on a first run, is
     * not an error.
     */
    private void deleteStore(String s){
        try{
           RecordStore.deleteRecordStore(s);
        }catch (RecordStoreNotFoundException rsxcpt){
        } catch (RecordStoreException rexcpt){
        } catch(Exception e){
        }
    }

    /**
     * Writes calT into stamp 0 and calE into stamp 1, padding each field below 10 to two digits:
     * hour 7 becomes 07, minute 45 stays 45. The 14-character length that loadExpiry and
     * checkTrial slice by assumes a four-digit year.
     */
    private void formatDates(Calendar calT, Calendar calE) {

        int year = calT.get(Calendar.YEAR);
        int month = calT.get(Calendar.MONTH) + 1;
        int date = calT.get(Calendar.DAY_OF_MONTH);
        int hour = calT.get(Calendar.HOUR_OF_DAY);
        int minute = calT.get(Calendar.MINUTE);
        int second = calT.get(Calendar.SECOND);
        String datestamp;
        String ystamp = ""+year;
        String mstamp;
        String dstamp;
        String hstamp;
        String mistamp;
        String sstamp;

        if ( month < 10) {
            mstamp = "0" + month;
        }else {
            mstamp = ""+month;
        }
        if ( date < 10) {
            dstamp = "0" + date;
        }else{
            dstamp = "" + date;
        }
        if (hour < 10) {
            hstamp = "0" + hour;
        }else{
            hstamp = "" + hour;
        }
        if (minute < 10) {
            mistamp = "0" + minute;
        }else{
            mistamp = "" + minute;
        }
        if (second < 10) {
            sstamp = "0" + second;
        }else{
           sstamp = "" + second;
        }

        datestamp = ystamp + mstamp + dstamp + hstamp + mistamp + sstamp;
        expiryStamps[0] = datestamp;

        year = calE.get(Calendar.YEAR);
        month = calE.get(Calendar.MONTH) + 1;
        date = calE.get(Calendar.DAY_OF_MONTH);
        hour = calE.get(Calendar.HOUR_OF_DAY) ;
        minute = calE.get(Calendar.MINUTE);
        second = calE.get(Calendar.SECOND);


        ystamp = ""+year;
       if ( month < 10) {
            mstamp = "0" + month;
        }else {
            mstamp = ""+month;
       }
       if ( date < 10) {
           dstamp = "0" + date;
       }else{
           dstamp = "" + date;
       }
       if (hour < 10) {
           hstamp = "0" + hour;
           }else{
               hstamp = "" + hour;
           }
       if (minute < 10) {
           mistamp = "0" + minute;
       }else{
           mistamp = "" + minute;
       }
       if (second < 10) {
           sstamp = "0" + second;
       }else{
           sstamp = "" + second;
       }


       datestamp = ystamp + mstamp + dstamp + hstamp + mistamp + sstamp;
       expiryStamps[1] = datestamp;

    }

      /**
       * Returns true when the game may run. A first run records the current time as both stamps.
       * Later runs are allowed while the time since stamp 0 is under the period, and each allowed
       * run moves stamp 1 to now. A clock earlier than stamp 1, an elapsed time at or past the
       * period, or any exception returns false.
       */
      private boolean checkTrial(){
       boolean isTrial;

       String sPeriod = this.getAppProperty("PuzzleBobble-ExpiryPeriod"); //Trial period from the application property, overridden below
       // The property value read above is replaced by this constant, so the period used is 4320
       // minutes.
       sPeriod = "4320";
       int period;
       if (sPeriod == null) return true;
       try{
          period = Integer.parseInt(sPeriod);
          if (period == 0){
             return true; //Period set to 0 means, there is no expiry.
          }

       String storeName="taito.pb";
       int errCode=0;

       Calendar calNow = Calendar.getInstance();
       Calendar calExpiry = Calendar.getInstance();
       Calendar calTmp = Calendar.getInstance();
       errCode = this.loadExpiry(storeName);
       // Any nonzero load code, including a missing store, counts as a first run.
       if(errCode !=0)
       {//No record exists, first time running trial, record current date
          int saveErrCode;
          this.deleteStore(storeName);
          // Passing calTmp twice makes both stamps the current time.
          this.formatDates(calTmp,calTmp);//Expiry dates = appInstall dates
          saveErrCode = this.saveExpiry(storeName);
          if(saveErrCode != 0){
             //If saving data failed for some reason.
             isTrial = true;
          }
       }

       // calNow is rebuilt from stamp 0, the first-run time. Only these six fields are set, so its
       // milliseconds keep the getInstance value.
       calNow.set(Calendar.YEAR,Integer.parseInt(expiryStamps[0].substring(0,4)));
       calNow.set(Calendar.MONTH,Integer.parseInt(expiryStamps[0].substring(4,6))-1);
       calNow.set(Calendar.DAY_OF_MONTH,Integer.parseInt(expiryStamps[0].substring(6,8)));
       calNow.set(Calendar.HOUR_OF_DAY,Integer.parseInt(expiryStamps[0].substring(8,10)));
       calNow.set(Calendar.MINUTE,Integer.parseInt(expiryStamps[0].substring(10,12)));
       calNow.set(Calendar.SECOND,Integer.parseInt(expiryStamps[0].substring(12,14)));

       calExpiry.set(Calendar.YEAR,Integer.parseInt(expiryStamps[1].substring(0,4)));
       calExpiry.set(Calendar.MONTH,Integer.parseInt(expiryStamps[1].substring(4,6))-1);
       calExpiry.set(Calendar.DAY_OF_MONTH,Integer.parseInt(expiryStamps[1].substring(6,8)));
       calExpiry.set(Calendar.HOUR_OF_DAY,Integer.parseInt(expiryStamps[1].substring(8,10)));
       calExpiry.set(Calendar.MINUTE,Integer.parseInt(expiryStamps[1].substring(10,12)));
       calExpiry.set(Calendar.SECOND,Integer.parseInt(expiryStamps[1].substring(12,14)));

       // A current time before the last recorded run means the clock moved back, which ends the
       // trial.
       if (calTmp.before(calExpiry)){
          isTrial = false;
       }else{

          Date dT = calTmp.getTime();
          Date dEd = calNow.getTime();
          long ts = dT.getTime() - dEd.getTime();

          // period is in minutes: 4320 * 60 * 1000 = 259,200,000 ms, computed in int.
          if(ts < (period * 60 * 1000)){
             isTrial = true;
             // Keeps stamp 0 and sets stamp 1 to now, so the next run's clock-back check compares
             // against this run.
             this.formatDates(calNow,calTmp); //install date and last run date
             errCode = this.saveExpiry(storeName);
             if(errCode != 0){
                //Saving data failed for some reason.
                isTrial = true;
             }
          }
          else{
             isTrial = false;
          }
       }

       }catch (Exception e){
           // Any failure, including a corrupt stamp that fails to parse, shows the trial-over
           // form.
           isTrial = false;

       }


       return isTrial;
   }

   public void commandAction(Command command, Displayable displayable) {
        // Only the Exit command on the trial-over form is handled here; the other screens set
        // their own listeners.
        if (displayable == trialForm && command == exitCommand) {
            exitGame();
        }
  }
}
