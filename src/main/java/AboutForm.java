import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

class AboutForm extends Form implements CommandListener {
    private final PzBb4Nokia midlet;
    private static Image[] logoImages;
    private static Image[] iconImages;

    public AboutForm(PzBb4Nokia midlet) {
        super("关于");
        this.midlet = midlet;
        append(
        "\n" +
        "泡泡龙\n"+
        "版本 1.0.0\n\n"
        );
        append(
		"1994-2003年之版权属于ACME公司所有。"
		);
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Ignores which command fired: back is the only command added, so any action restores the
     * previous screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        midlet.restoreScreen();
    }
}
