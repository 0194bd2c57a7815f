/*
 * Callback that receives a command fired from a form item.
 */
import javax.microedition.lcdui.Command;

public interface ItemCommandHandler {
   void onItemCommand( Command command, FormItem item );
}
