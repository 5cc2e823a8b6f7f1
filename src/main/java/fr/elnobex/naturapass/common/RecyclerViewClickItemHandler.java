/*
 * Turns clicks on a RecyclerView's child views into item callbacks that carry the adapter
 * position. addTo creates at most one handler per view and tag id, storing it as a view tag so
 * that later addTo or removeFrom calls can find it. The handler sets one shared click listener on
 * each child as the child is attached. removeFrom stops this by unregistering the attach listener
 * and clearing the tag.
 */
package fr.elnobex.naturapass.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewClickItemHandler {

    private final RecyclerView listFilterView;
    private OnItemClickListener onItemClickListener;
    private View.OnClickListener onClickListener;
    private int itemID;

    private RecyclerViewClickItemHandler(RecyclerView listFilterView,int itemID) {
        this.listFilterView = listFilterView;
        this.itemID=itemID;
        // setTag(int, Object) requires an id declared as an app resource; otherwise Android throws
        // IllegalArgumentException.
        this.listFilterView.setTag(itemID,this);
        this.listFilterView.addOnChildAttachStateChangeListener(mAttachListener);
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter has
        // pending updates, and that value is passed to the callback unchanged.
        this.onClickListener=(view) -> {
            if(this.onItemClickListener!=null){
                final RecyclerView.ViewHolder viewHolder=this.listFilterView.getChildViewHolder(view);
                this.onItemClickListener.onItemClicked(this.listFilterView,viewHolder.getAdapterPosition(),view);
            }
        };
    }

    private RecyclerView.OnChildAttachStateChangeListener mAttachListener= new RecyclerView.OnChildAttachStateChangeListener(){
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // A child attached before an item listener is set, or before this handler existed,
            // gets no click listener until it is reattached, for example when it scrolls out of
            // view and back.
            if(onItemClickListener!=null){
                view.setOnClickListener(onClickListener);
                }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    public static RecyclerViewClickItemHandler removeFrom(final RecyclerView view,int itemID){
        RecyclerViewClickItemHandler handler= (RecyclerViewClickItemHandler) view.getTag(itemID);
        if(handler!=null){
            handler.detach(view);
        }
        return handler;
    }

    public static RecyclerViewClickItemHandler addTo(final RecyclerView view,final int itemID){
        RecyclerViewClickItemHandler handler=(RecyclerViewClickItemHandler) view.getTag(itemID);
        if(handler==null){
            handler=new RecyclerViewClickItemHandler(view,itemID);
        }
        return handler;
    }

    private void detach(RecyclerView view){
        view.removeOnChildAttachStateChangeListener(mAttachListener);
        view.setTag(itemID,null);
    }

    public RecyclerViewClickItemHandler setOnItemClickListener(final OnItemClickListener listener){
        this.onItemClickListener=listener;
        return this;
    }


    public interface OnItemClickListener{

        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }


}
