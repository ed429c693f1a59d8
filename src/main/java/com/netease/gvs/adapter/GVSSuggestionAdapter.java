package com.netease.gvs.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Search suggestions, one word per row. The list is shared with the caller, which changes it in
 * place and then calls notifyDataSetChanged. The row layout's root must be a TextView.
 */
public class GVSSuggestionAdapter extends ArrayAdapter<String> {

    public GVSSuggestionAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
