/*
 * Sets a touch listener on a row and every view below it, but only when the row has a direct
 * ImageView child. Each pairing is kept in a weak map, so apply can attach it again without
 * keeping the row alive. A view tagged "floating_chat_unread" goes to FloatingChatBadge instead,
 * and its children are not walked.
 */
package local.orderpopup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

public final class IconTouchRepair {
  private static final WeakHashMap<LinearLayout,View.OnTouchListener> listeners=new WeakHashMap<>();

  public static void bind(LinearLayout row,View.OnTouchListener listener){
    boolean hasImage=false;
    for(int i=0;i<row.getChildCount();i++){
      if(row.getChildAt(i) instanceof ImageView)hasImage=true;
    }
    if(!hasImage){
      listeners.remove(row);
      row.setOnTouchListener(null);
      return;
    }
    listeners.put(row,listener);
    apply(row);
  }

  /**
   * Each call walks the current children, so views added after bind also get the listener; a row
   * that was never bound, or was unbound, is left alone.
   */
  public static void apply(LinearLayout row){
    View.OnTouchListener listener=listeners.get(row);
    if(listener==null)return;
    attach(row,listener);
  }

  private static void attach(View view,View.OnTouchListener listener){
    if("floating_chat_unread".equals(view.getTag())){
      FloatingChatBadge.touch(view,listener);
      return;
    }
    view.setOnTouchListener(listener);
    if(view instanceof ViewGroup){
      ViewGroup group=(ViewGroup)view;
      for(int i=0;i<group.getChildCount();i++)attach(group.getChildAt(i),listener);
    }
  }
}
