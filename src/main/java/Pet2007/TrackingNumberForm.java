/*
 * Shows a form either to enter a tracking number (inputMode true) or to display the stored one for
 * the user to copy (inputMode false), reporting back through canvas.state. The constructor clears
 * inputFinished and inputCancelled. In input mode it also blanks state.trackingNumber and adds a
 * cancel command. commandAction stores the entry only in input mode, raises inputFinished and
 * hands the display back to the canvas.
 */
package Pet2007;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 快递单号输入和显示表单
 */
public final class TrackingNumberForm extends Form implements CommandListener {
    private PetCanvas canvas = null;
    private TextField trackingField;
    private Command cancelCommand;
    private Command confirmCommand;
    private boolean inputMode = false;
    private boolean done = false;
    
    /**
     * 构造函数
     */
    public TrackingNumberForm(PetCanvas canvas, boolean inputMode) {
        super(inputMode ? "请输入快递号" : "请记录下您的快递号");
        this.canvas = canvas;
        this.inputMode = inputMode;
        this.canvas.state.inputFinished = false;
        this.canvas.state.inputCancelled = false;
        
        try {
            // 初始化快递号输入框
            trackingField = new TextField("快递号", 
                (inputMode ? "" : this.canvas.state.trackingNumber), 
                30, TextField.ANY);
                
            // 设置监听器
            setCommandListener(this);
            
            // 添加确认按钮
            confirmCommand = new Command("确定", Command.OK, 1);
            addCommand(confirmCommand);
            
            // 如果是输入模式，添加取消按钮
            if (inputMode) {
                // Blanking here means a cancel, or a form that is never confirmed, leaves
                // trackingNumber empty.
                this.canvas.state.trackingNumber = "";
                cancelCommand = new Command("取消", Command.CANCEL, 1);
                addCommand(cancelCommand);
            }
            
            // 添加输入框
            append(trackingField);
            
        } catch (Exception e) {
            // 创建界面失败时忽略
        }
    }
    
    /**
     * 处理命令事件
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (!done) {
            if (cmd == confirmCommand) {
                // 获取输入的快递号
                String trackingNumber = trackingField.getString();
                
                // 验证快递号不为空
                if (trackingNumber.length() > 0) {
                    // In display mode, confirm still needs a non-empty field, but any edits are
                    // discarded and state.trackingNumber keeps its value.
                    if (inputMode) {
                        // 保存输入的快递号
                        canvas.state.trackingNumber = trackingNumber;
                    }
                    done = true;
                    canvas.state.inputFinished = true;
                    Display.getDisplay(canvas.midlet).setCurrent(canvas);
                }
            } else if (cmd == cancelCommand) {
                // cancelCommand exists only in input mode; in display mode it stays null, so this
                // branch never matches a real command.
                if (inputMode) {
                    // 清空输入
                    canvas.state.trackingNumber = "";
                }
                done = true;
                canvas.state.inputCancelled = true;
                canvas.state.inputFinished = true;
                Display.getDisplay(canvas.midlet).setCurrent(canvas);
            }
        }
    }
}
