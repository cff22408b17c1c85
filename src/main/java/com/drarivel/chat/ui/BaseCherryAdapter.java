/*
 * Generic RecyclerView adapter base that keeps its rows in an ArrayList it creates itself. Its
 * append, prepend and replace operations are each followed by a RecyclerView change notification.
 * Subclasses build holders from ItemViewHolder, which forwards taps and long presses to the
 * adapter's listener fields along with the holder's current adapter position.
 */
package com.drarivel.chat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCherryAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    protected Context context;
    protected LayoutInflater inflater;

    protected List<T> items;

    /**
     * Both listener fields are read when the event happens, not when the holder is created, so
     * listeners set after holders exist still receive events.
     */
    protected OnItemClickListener onItemClickListener;
    protected OnItemLongClickListener onItemLongClickListener;

    public void setOnItemClickListener(OnItemClickListener clickListener)
    {
        onItemClickListener = clickListener;
    }

    public interface OnItemClickListener
    {
        void onItemClick(View v, int position);
    }

    public BaseCherryAdapter(Context context)
    {
        this.context = context;
        this.items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    public void addItem(T item)
    {
        // Inserting at getItemCount() appends. After the add the count is one larger, so
        // getItemCount() - 1 is the new index. E.g. 3 items: insert at 3, count becomes 4, notify
        // position 3.
        items.add(getItemCount(), item);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Appends in order; a null list makes ArrayList.addAll throw. notifyDataSetChanged rebinds
     * every row, not only the new range.
     */
    public void addAll(List<T> newData)
    {
        items.addAll(newData);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return items != null ? items.size() : 0;
    }

    /**
     * Puts moreData before the existing rows and keeps its order. E.g. [c,d] plus [a,b] gives
     * [a,b,c,d].
     */
    public void addAllToFront(List<T> moreData)
    {
        items.addAll(0, moreData);
        notifyDataSetChanged();
    }

    /**
     * Clearing first means the prepend lands in an empty list, leaving exactly dataList's items
     * with one full refresh.
     */
    public void replaceAll(List<T> dataList)
    {
        items.clear();
        addAllToFront(dataList);
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside 0 to getItemCount() - 1.
     */
    public T getItem(int position)
    {
        return items.get(position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder
    {

        public ItemViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if(onItemLongClickListener != null)
                    {
                        // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) while the
                        // holder's layout is pending, so listeners can receive -1.
                        onItemLongClickListener.onItemLongClick(v, getAdapterPosition());
                    }
                    // A handled long press is consumed, so the plain click listener does not also
                    // fire when the finger lifts.
                    return onItemLongClickListener != null;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (onItemClickListener != null)
                    {
                        onItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnItemLongClickListener
    {
        void onItemLongClick(View v, int position);
    }
}
