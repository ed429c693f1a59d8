package cn.zalrevex.views.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter of a {@link DynamicGridView}: its items in the order shown, each with an id that
 * stays with it as it moves, and the number of columns the grid lays them out in. A dragged item
 * is moved by {@link #reorder(int, int)}; {@link #canDrag(int)} and {@link #canDrop(int)} keep
 * items in place.
 */
public abstract class DraggableGridAdapter extends BaseAdapter {

    protected Context context;
    public List<Object> items = new ArrayList<Object>();
    public HashMap<Object, Integer> itemIds = new HashMap<Object, Integer>();
    private int columnCount;
    private int nextId;

    public DraggableGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        for (Object item : items) {
            putItem(item);
        }
    }

    private void putItem(Object item) {
        items.add(item);
        itemIds.put(item, nextId++);
    }

    public void addItem(Object item) {
        putItem(item);
        notifyDataSetChanged();
    }

    /**
     * Shows a copy of the given list: later changes to that list don't reach the grid.
     */
    public void setItems(List<?> list) {
        items.clear();
        itemIds.clear();
        for (Object item : list) {
            putItem(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Moves the item at from to the place to; the items between shift by one.
     */
    public void reorder(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

    public boolean canDrag(int position) {
        return true;
    }

    public boolean canDrop(int position) {
        return true;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return itemIds.get(items.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
