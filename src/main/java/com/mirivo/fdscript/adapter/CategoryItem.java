/*
 * List entry that reports itself as a category and carries only the caption shown for that heading
 * row.
 */
package com.mirivo.fdscript.adapter;

public class CategoryItem implements Item {
    
    public final String caption;

    public CategoryItem(String caption) {
        this.caption = caption;
    }

    @Override
    public boolean isCategory() {
        return true;
    }

}
