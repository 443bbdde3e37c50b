/*
 * Row type whose isCategory answer picks the adapter's layout and cast.
 */
package com.mirivo.fdscript.adapter;

public interface Item { 
    
    public boolean isCategory();
    
}
