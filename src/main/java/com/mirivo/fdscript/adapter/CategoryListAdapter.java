/*
 * Feeds a list view from a mixed list of Item objects. For each position it inflates either a
 * caption-only category row or a checkbox row, choosing by isCategory. Category rows have their
 * click and long-click handlers cleared so they act as plain headings.
 */
package com.mirivo.fdscript.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirivo.fdscript.R;

import java.util.ArrayList;

public class CategoryListAdapter extends ArrayAdapter<Item> {
    
    private ArrayList<Item> mItems;
    private LayoutInflater mInflater;
    
    public CategoryListAdapter(Context context, ArrayList<Item> items) {
        // Resource id 0 is passed because getView is overridden and builds every row itself.
        super(context, 0, items);
        mItems = items;
        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is only returned as-is for a null item; every non-null item gets a freshly
        // inflated row.
        View v = convertView;

        Item item = mItems.get(position);
        if (item != null) {
            if (item.isCategory()) {
                // The cast relies on isCategory returning true only for CategoryItem; any other
                // Item returning true would throw ClassCastException here.
                CategoryItem categoryItem = (CategoryItem) item;
                v = mInflater.inflate(R.layout.list_category, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                
                TextView captionView = v.findViewById(R.id.caption);                
                captionView.setText(categoryItem.caption);
            } else {
                ListItem listItem = (ListItem) item;
                v = mInflater.inflate(R.layout.list_item, null);
                
                CheckBox itemView = v.findViewById(R.id.item);
                itemView.setText(listItem.caption);
                // The checkbox shows the checked state stored in the ListItem.
                itemView.setChecked(listItem.checked);
            }
        }

        return v;
    }
}
