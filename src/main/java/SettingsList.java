/*
 * Offers one sound toggle item, labelled with the action the change command will take, and leaves
 * through the owner's showResumeOrTitle.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class SettingsList extends List implements CommandListener {

    private final PzBb4Nokia owner;
    private final Command changeCommand;
    private final Command backCommand;
    private boolean soundOn;

    public SettingsList(PzBb4Nokia owner){
        super("设置", List.IMPLICIT);
        this.owner = owner;
        // The label shows the opposite of the current state: with sound off, it offers the enable
        // label.
        if(! this.owner.isSoundOn()){
           this.insert(0,"音效开启 ",null);
        }else{
           this.insert(0,"音效关闭",null);
        }
        changeCommand = new Command("更换",Command.OK, 1);
        backCommand = new Command("返回", Command.CANCEL, 1);
        addCommand(changeCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable){
       String label = this.getString(this.getSelectedIndex());

       if (command==changeCommand){
           // The match is exact, so the trailing space in the enable label must stay identical in
           // every place the string appears.
           if (label.equals("音效开启 ")){
              owner.enableSound();
              this.delete(0);
              this.insert(0,"音效关闭",null);
           }
           else if (label.equals("音效关闭")){
              owner.disableSound();
              this.delete(0);
              this.insert(0,"音效开启 ",null);
           }
        }else if(command==backCommand){
             owner.showResumeOrTitle();
        }
    }
}
