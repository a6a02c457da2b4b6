/*
 * Asks the player for a name, prefilled with player.getText(0), and applies it across the player's
 * data. On confirm, commandAction stores the name and derives a new idNumber from it with
 * generateCode. It then rewrites name slot 1 and ownerId on every pet in carriedPets and
 * boardedPets, so each pet carries the renamed owner's data. Finally it raises inputFinished and
 * returns the display to the canvas; this form has no cancel command.
 */
package Pet2007;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 名字输入表单
 */
public final class NameInputForm extends Form implements CommandListener {
    private PetCanvas canvas = null;
    
    // 文本输入框
    private TextField nameField;
    
    // 命令按钮
    private Command confirmCommand;
    
    // 状态标志
    private boolean done = false;
    
    /**
     * 构造函数
     * @param canvas 游戏画布
     */
    public NameInputForm(PetCanvas canvas) {
        super("尊姓大名");
        this.canvas = canvas;
        this.canvas.state.inputFinished = false;
        
        try {
            // 初始化文本框，显示当前名字
            nameField = new TextField("我叫", 
                canvas.state.player.getText(0), 
                4, 
                TextField.ANY);
            
            // 设置命令监听
            setCommandListener(this);
            
            // 确定按钮
            confirmCommand = new Command("确定", Command.OK, 1);
            addCommand(confirmCommand);
            
            // 添加输入字段
            append(nameField);
            
        } catch (Exception e) {
            // 创建界面失败时忽略
        }
    }
    
    /**
     * 处理命令事件
     */
    public final void commandAction(Command cmd, Displayable d) {
        // Unlike the other forms, an empty name is accepted here. done keeps a second confirm from
        // repeating the update.
        if (!done && cmd == confirmCommand) {
            // 获取输入的名字
            String name = nameField.getString();
            
            // 保存名字
            canvas.state.player.setText(0, name, false);
            // idNumber has to be recomputed before the loops below, because they copy it into each
            // pet.
            canvas.state.player.idNumber = 
                canvas.state.generateCode(2, 5, 6, 2, name);
            
            // 更新两个列表中每一项的名字
            for (byte i = 0; i < canvas.state.player.carriedPets.size(); i++) {
                // The byte index assumes each list holds at most 127 pets.
                PetInfo info = (PetInfo)canvas.state.player.carriedPets.elementAt(i);
                info.setName(1, name, false);
                info.ownerId = canvas.state.player.idNumber;
            }
            
            for (byte i = 0; i < canvas.state.player.boardedPets.size(); i++) {
                PetInfo info = (PetInfo)canvas.state.player.boardedPets.elementAt(i);
                info.setName(1, name, false);
                info.ownerId = canvas.state.player.idNumber;
            }
            
            done = true;
            canvas.state.inputFinished = true;
            Display.getDisplay(canvas.midlet).setCurrent(canvas);
        }
    }
}
