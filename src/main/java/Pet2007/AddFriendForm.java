/*
 * Collects a friend's numeric ID and name, and passes them back to the game canvas through fields
 * on canvas.state rather than through a return value. The constructor clears friendId, friendName,
 * inputFinished and inputCancelled before it builds the form, so the canvas sees an unfinished,
 * uncancelled input until commandAction runs. commandAction then stores the entries, or blanks
 * them on cancel, raises inputFinished and puts the canvas back on the display.
 */
package Pet2007;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 添加好友时使用的表单
 * 用于输入好友的信息
 */
public final class AddFriendForm extends Form implements CommandListener {
    private PetCanvas canvas = null;
    
    // 文本输入框
    private TextField idField;
    private TextField nameField;
    
    // 命令按钮
    private Command cancelCommand;
    private Command confirmCommand;
    
    // 状态标志
    private boolean done = false;
    
    /**
     * 构造函数
     * @param canvas 游戏画布
     */
    public AddFriendForm(PetCanvas canvas) {
        super("添加好友");
        this.canvas = canvas;
        this.canvas.state.inputFinished = false;
        
        this.canvas.state.inputCancelled = false;
        this.canvas.state.friendId = "";
        this.canvas.state.friendName = "";
        
        // The ID field takes at most 8 digits (NUMERIC) and the name field at most 4 characters of
        // any kind. They appear in append order, ID first.
        try {
            // 初始化文本框
            idField = new TextField("身份号", "", 8, TextField.NUMERIC);
            nameField = new TextField("姓名", "", 4, TextField.ANY);
            
            // 设置命令监听
            setCommandListener(this);
            
            // 确定按钮
            confirmCommand = new Command("确定", Command.OK, 1);
            addCommand(confirmCommand);
            
            // 取消按钮
            cancelCommand = new Command("取消", Command.CANCEL, 1);
            addCommand(cancelCommand);
            
            // 添加输入字段
            append(idField);
            append(nameField);
            
        } catch (Exception e) {
            // 创建界面失败时忽略
        }
    }
    
    /**
     * 处理命令事件
     */
    public final void commandAction(Command cmd, Displayable d) {
        // done makes the form act once. After a confirm or cancel has handed over its result, any
        // further commands are ignored.
        if (!done) {
            if (cmd == confirmCommand) {
                // 获取输入
                String id = idField.getString();
                // Confirm with either field empty does nothing and leaves the form on screen. For
                // example, ID "123" with a blank name keeps the user here.
                String name = nameField.getString();
                
                // 验证输入不为空
                if (id.length() > 0 && name.length() > 0) {
                    // 保存输入
                    canvas.state.friendId = id;
                    canvas.state.friendName = name;
                    // State is written before the display switch, so the canvas already holds the
                    // entries when it regains the screen. inputCancelled stays false from the
                    // constructor, which is what tells a confirm apart from a cancel.
                    done = true;
                    canvas.state.inputFinished = true;
                    Display.getDisplay(canvas.midlet).setCurrent(canvas);
                }
            } else if (cmd == cancelCommand) {
                // 清空输入
                canvas.state.friendId = "";
                canvas.state.friendName = "";
                done = true;
                canvas.state.inputFinished = true;
                canvas.state.inputCancelled = true;
                Display.getDisplay(canvas.midlet).setCurrent(canvas);
            }
        }
    }
}
