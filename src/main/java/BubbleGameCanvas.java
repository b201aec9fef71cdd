/*
 * Draws the pause screen and routes its menu commands back to the midlet. The constructor
 * registers six commands and calls init, which seeds twenty bubble positions and velocities and
 * loads eight bubble images. paint moves every bubble one step per call, so the animation speed
 * follows the repaint loop's rate rather than elapsed time. Back and continue both resume the
 * game, while the other items open new game, settings, help or about.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pause screen showing bubbles that bounce behind a green pause label. A background thread redraws
 * it every 100 ms while the screen is shown; showNotify starts it and hideNotify ends it.
 */
class BubbleGameCanvas extends Canvas implements CommandListener, Runnable {
    private final PzBb4Nokia midlet;
    private Font font;
    private final Command
        backCommand = new Command("返回", Command.CANCEL, 1),
        continueCommand = new Command("继续", Command.OK, 1),
        newGameCommand = new Command("新游戏", Command.OK, 1),
        settingsCommand = new Command("设置", Command.OK, 1),
        helpCommand = new Command("说明", Command.OK, 1),
        aboutCommand = new Command("关于", Command.OK, 1);
    /**
     * Eight images loaded from resources in init; paint picks one at random for each bubble on
     * every frame, so bubbles flicker between images.
     */
    public Image[] images;
    private Thread thread;
    private Random random = new Random();
    /**
     * Position and velocity for each bubble, all arrays of length n; a velocity flips sign when
     * its bubble crosses a bound.
     */
    private int[] x, y, dx,dy;
    private int n=20;
    public BubbleGameCanvas(PzBb4Nokia midlet) {
        this.midlet = midlet;
        setCommandListener(this);
        addCommand(backCommand);
        addCommand(continueCommand);
        addCommand(newGameCommand);
        addCommand(settingsCommand);
        addCommand(helpCommand);
        addCommand(aboutCommand);
        init();
    }

    public void run() {
        Thread t=Thread.currentThread();
        try {
            // Each thread checks that it is still the one stored in the field, so clearing the
            // field in hideNotify ends this loop within one 100 ms sleep.
            while (t==thread) {
                repaint();
                // Blocks until paint has finished, so frames are not queued faster than they are
                // drawn.
                serviceRepaints();
                Thread.sleep(100);
            }
        } catch (InterruptedException ie) {/*这里只要退出就有了，不用管*/}
    }

    protected void showNotify() {
        // A new thread starts only when the field is empty, which after hideNotify lets showing
        // the screen again restart the animation.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        repaint();
        serviceRepaints();
    }
    private boolean init() {
        try {
            images = new Image[8];
            x = new int[n];
            y = new int[n];
            dx= new int[n];
            dy= new int[n];
            for (int i=0;i<n;i++) {
                x[i]=0;
                // Spreads the bubbles down the 160-pixel height: 160/20 = 8, so bubble i starts at
                // y = 8*i, from 0 to 152, all at the left edge.
                y[i]=160/n*i;
                // Masking with 15 keeps values 0 to 15, so starting speeds run from 1 to 16 pixels
                // per frame and always point right and down.
                dx[i]=(random.nextInt()&15)+1;
                dy[i]=(random.nextInt()&15)+1;
            }
            for (int i = 0; i < images.length; i++) {
                // Builds resource names /awa1.png through /awa8.png from the loop index.
                images[i] = Image.createImage("/"+"awa"+(i+1)+".png");
            }
            font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD, Font.SIZE_LARGE);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    protected void hideNotify() {
        thread = null;
    }

    public void paint(Graphics g) {
        g.setColor(0,0,0);
        // Clears a fixed 176 by 208 area regardless of the canvas size.
        g.fillRect(0,0,176,208);
        for (int i=0;i<n;i++) {
            x[i]=x[i]+dx[i];
            // The bubble moves first and reverses only after crossing, so it can overshoot by up
            // to one step: x = 170 with dx = 10 moves to 180, then dx becomes -10.
            if (x[i]<0 || x[i]>176) dx[i]=-1*dx[i];
            y[i]=y[i]+dy[i];
            if (y[i]<0 || y[i]>160) dy[i]=-1*dy[i];
            g.drawImage(images[random.nextInt() & 7],x[i],y[i],Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setFont(font);
        g.setColor(0,64,0);
        // Four dark green copies offset by 2 pixels left, right, down and up form an outline
        // behind the bright green label drawn last at the centred spot.
        g.drawString("暂停",(176-font.stringWidth("暂停"))/2+2,80,Graphics.TOP | Graphics.LEFT);
        g.drawString("暂停",(176-font.stringWidth("暂停"))/2-2,80,Graphics.TOP | Graphics.LEFT);
        g.drawString("暂停",(176-font.stringWidth("暂停"))/2,82,Graphics.TOP | Graphics.LEFT);
        g.drawString("暂停",(176-font.stringWidth("暂停"))/2,78,Graphics.TOP | Graphics.LEFT);
        g.setColor(0,255,0);
        g.drawString("暂停",(176-font.stringWidth("暂停"))/2,80,Graphics.TOP | Graphics.LEFT);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Menu items pass true to the midlet's show methods; back and continue take the same path.
        if (command == backCommand) {
            midlet.showGame();
        } else if (command == continueCommand) {
            midlet.showGame();
        } else if (command == newGameCommand) {
            midlet.startGame();
        } else if (command == settingsCommand) {
            midlet.showSettings(true);
        } else if (command == helpCommand) {
            midlet.showHelp(true);
        } else if (command == aboutCommand) {
            midlet.showAbout(true);
        }
    }
}
