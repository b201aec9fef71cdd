/*
 * Draws the title screen and turns its menu commands into calls on the owning MIDlet: new game,
 * settings, help, about and exit.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TitleCanvas extends Canvas implements CommandListener {    private final PzBb4Nokia owner;
    private final Command exitCommand = new Command("退出", Command.CANCEL, 1);
    private final Command continueCommand = new Command("继续", Command.OK, 1);
    private final Command newGameCommand = new Command("新游戏", Command.OK, 1);
    private final Command settingsCommand = new Command("设置", Command.OK, 1);
    private final Command helpCommand = new Command("说明", Command.OK, 1);
    private final Command aboutCommand = new Command("关于", Command.OK, 1);
    /**
     * Index 0 is the title art and index 1 the logo. A failed load only prints a message and
     * leaves that slot null.
     */
    private Image[] images;

        /**
         * Fixed bounds for the black background fill, not taken from the canvas size. paint
         * centres both images at clipWidth/2, which is 88 for a width of 176.
         */
        private static int clipX=0;
        private static int clipY=0;
        private static int clipWidth=176;
        private static int clipHeight=208;

    public TitleCanvas(PzBb4Nokia owner) {
        this.owner = owner;
        setCommandListener(this);
        addCommand(exitCommand);
        addCommand(newGameCommand);
        addCommand(settingsCommand);
        addCommand(helpCommand);
        addCommand(aboutCommand);

        images = new Image[2];

        try {
        images[0] = Image.createImage("/pbTitle.png");
      } catch (IOException e) {
        System.out.println("Cannot read pbTitle.png");
      }

        try {
        images[1] = Image.createImage("/taito.png");
      } catch (IOException e) {
        System.out.println("Cannot read taito.png");
      }

    }

    public void paint(Graphics g) {

        g.setColor(0x000000);
        g.fillRect(clipX, clipY, clipWidth, clipHeight);

        g.setColor(0xFFFFFF);

        // The title art hangs from the top edge, while the logo's bottom edge sits at y=140.
        g.drawImage(images[0], clipWidth/2, 0, Graphics.HCENTER | Graphics.TOP);


        g.drawImage(images[1], clipWidth/2, 140, Graphics.HCENTER | Graphics.BOTTOM);

    }

    public void commandAction(Command command, Displayable displayable){
         if (command == exitCommand) {
                owner.exitGame();
            }else if(command == continueCommand) {
                owner.showGame();
            } else if(command == newGameCommand){
                owner.startGame();
            }  else if(command == settingsCommand){
                // Passing false makes the settings, help and about screens return to the title
                // rather than to pauseScreen.
                owner.showSettings(false);
            }else if(command == helpCommand){
                owner.showHelp(false);
            }else if(command == aboutCommand){
                owner.showAbout(false);
            }
    }
    protected void hideNotify() {
    }
    /**
     * serviceRepaints makes the pending paint finish before returning, so the title is drawn as
     * soon as the canvas becomes visible.
     */
    protected void showNotify() {
        repaint();
        serviceRepaints();
    }
  }
