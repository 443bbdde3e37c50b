/*
 * Checkable list entry holding a caption and the checked state the adapter shows in a checkbox
 * row.
 */
package com.mirivo.fdscript.adapter;

public class ListItem implements Item {
    
    public final String caption;
    public final boolean checked;
    
    public ListItem(String caption, boolean checked) {
        this.caption = caption;
        this.checked = checked;
    }
    
    @Override
    public boolean isCategory() {
        return false;
    }
}
