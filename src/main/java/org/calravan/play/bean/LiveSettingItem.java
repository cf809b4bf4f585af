/*
 * Plain holder for one settings row: an index, a name, a subtitle and a selection flag that starts
 * false. Setters store values without checks, and nothing here keeps only one item selected.
 */
package org.calravan.play.bean;

public class LiveSettingItem {
    private int itemIndex;
    private String itemName;
    private boolean itemSelected = false;
    private String itemSubName;

    public int getItemIndex() {
        return itemIndex;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemSubName() {
        return itemSubName;
    }

    public boolean isItemSelected() {
        return itemSelected;
    }

    public void setItemIndex(int index) {
        itemIndex = index;
    }

    public void setItemName(String name) {
        itemName = name;
    }

    public void setItemSelected(boolean selected) {
        itemSelected = selected;
    }

    public void setItemSubName(String subName) {
        itemSubName = subName;
    }
}
