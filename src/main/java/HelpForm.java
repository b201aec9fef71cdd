/*
 * Shows a static text with the game rules and the controls for both joystick and number keys; its
 * back command returns through the midlet's restoreScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

class HelpForm extends Form implements CommandListener {
    private final PzBb4Nokia midlet;

    public HelpForm(PzBb4Nokia midlet) {
        super("说明");
        this.midlet = midlet;
        // The rules and both control schemes are appended as one string item, so any change to the
        // text goes into this single concatenation.
        append(
            "游戏规则:\n"+
            "发射泡泡后，画面上所有的泡泡会一起向下移动，同时顶部会落下许多新的泡泡。游戏等级不"+
            "同，新落下泡泡的数量也不同。在泡泡撞到底线前击碎泡泡。至少使3个或3个以上相同颜色的泡"+
            "泡连接在一起，才能击碎它们。泡泡碰到底线，游戏结束。\n\n"+
            "操作方法:\n"+
            "1)左右移动游戏杆控制大炮的方向。垂直按游戏杆顶部，发射泡泡。\n"+
            "2)数字键4,键6控制大炮左右移动。按键2使炮口一步回到中间位置。按数字键5发射泡泡。"
        );
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Back is the only command added, so the command is not checked before restoring the previous
     * screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        midlet.restoreScreen();
    }
}
