package com.jalrafen.audiobible.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that keeps its own list and sends fine-grained change notices so RecyclerView can
 * animate inserts, removals and changes.
 */
public abstract class AnimatedRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    private ArrayList<T> _items = new ArrayList<>();
    private final Context _context;

    public AnimatedRecyclerViewAdapter(Context context)
    {
        _context = context;
    }

    public Context getContext()
    {
        return _context;
    }

    /**
     * Adds an item to the adapter.
     * @param item The item to add.
     */
    public void addItem(T item)
    {
        if (item != null)
        {
            if (_items.add(item))
            {
                // The new item is always last, at size - 1.
                notifyItemInserted(_items.size() - 1);
            }
        }
    }

    public void addItems(List<T> items)
    {
        if (items != null && items.size() > 0)
        {
            if (_items.addAll(items))
            {
                int numNewItems = items.size();
                // E.g. 5 items plus 3 new gives a range starting at 5 with count 3.
                notifyItemRangeInserted(_items.size() - numNewItems, numNewItems);
            }
        }
    }

    public void setItems(List<T> items)
    {
        // Copies the list, so later changes to the caller's list do not reach the adapter; null
        // gives an empty list.
        _items = new ArrayList<>((items != null) ? items : new ArrayList<>());

        notifyDataSetChanged();
    }

    /**
     * Inserts an item into the adapter at the specified index.
     * @param item The item to add.
     * @param index The index in the adapter to insert the item.
     */
    public void insertItem(T item, int index)
    {
        // An index equal to size appends; a negative index throws from ArrayList.
        if (item != null && index <= _items.size())
        {
            _items.add(index, item);
            notifyItemInserted(index);
        }
    }

    /**
     * Gets the item at the specified position in the adapter.
     * @param position The position in the adapter to retrieve the item.
     * @return The item at the position.
     */
    public T getItem(int position)
    {
        return _items.get(position);
    }

    public int getItemPosition(T item)
    {
        return _items.indexOf(item);
    }

    @Override
    public int getItemCount()
    {
        return _items.size();
    }

    public List<T> getItems()
    {
        // Returns the live list; changing it directly sends no notifications.
        return _items;
    }

    public int indexOf(T item) { return _items.indexOf(item); }

    /**
     * Removes an item from the adapter.
     * @param position The position of the item to remove.
     */
    public void removeItem(int position)
    {
        if ((position >= 0) && (position < _items.size()))
        {
            _items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes an item from the adapter.
     * @param item The item to remove.
     */
    public void removeItem(T item)
    {
        if (item != null)
        {
            // indexOf gives -1 when absent, which removeItem(int) ignores.
            removeItem(_items.indexOf(item));
        }
    }

    /**
     * Replaces an existing item in the adapter with a new one
     * @param oldItem The item to remove
     * @param newItem The item to add in the old item's place
     */
    public void replaceItem(T oldItem, T newItem)
    {
        int position = _items.indexOf(oldItem);

        if (position != -1)
        {
            _items.remove(position);
            _items.add(position, newItem);
            notifyItemChanged(position);
        }
    }

}
