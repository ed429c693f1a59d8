/*
 * Binds one grid page of plain text cells: positions below emojiCount show a label cut from their
 * Emojicon's code, the position equal to itemsPerPage is the backspace key, and any position
 * between them is blank. Cells are TextViews made once and rebound on reuse, so every bind sets
 * the text.
 */
package com.netease.emoji;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.emoji.emoji.Emojicon;
import com.netease.gvs.R;

import java.util.List;

/**
 * One page of the emoji grid: itemsPerPage cells, the page's emoji first, then the backspace key.
 * An emoji cell shows the name from its code ("[01-开心]" shows 开心).
 */
public class EmojiAdapter extends BaseAdapter {

    private final Context context;
    private final List<Emojicon> emojicons;
    private final int itemsPerPage;
    public int emojiCount;

    public EmojiAdapter(Context context, List<Emojicon> emojicons, int itemsPerPage) {
        this.context = context;
        this.emojicons = emojicons;
        this.itemsPerPage = itemsPerPage;
        // Counted once here; the list reference is kept, but a later change in the list's size
        // does not reach emojiCount.
        this.emojiCount = emojicons.size();
    }

    @Override
    public int getCount() {
        // One cell more than the page holds, for the backspace key; an empty list still gives
        // itemsPerPage + 1 cells.
        return itemsPerPage + 1;
    }

    @Override
    public Emojicon getItem(int position) {
        return position < emojiCount ? emojicons.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.emoji_wh);
            cell = new TextView(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
            cell.setGravity(Gravity.CENTER);
            cell.setSingleLine(true);
            cell.setTextSize(10);
        }
        // The backspace test runs first, so the last cell is the key even when emojiCount reaches
        // itemsPerPage.
        if (position == itemsPerPage) {
            cell.setText("\u232B");
        } else if (position < emojiCount) {
            String code = emojicons.get(position).code;
            // Keeps the text between the first '-' and the last character: "[01-OK]" gives
            // substring(4, 6), which is "OK".
            cell.setText(code.substring(code.indexOf('-') + 1, code.length() - 1));
        } else {
            // Clears any text left in a recycled cell.
            cell.setText(null);
        }
        return cell;
    }
}
