/*
 * Describes one named codec option set, a name plus an insertion-ordered map of option strings,
 * and records in Hawk which set was picked.
 */
package org.calravan.play.bean;

import com.orhanobut.hawk.Hawk;

import java.util.LinkedHashMap;

public class IJKCode {
    private String name;
    private LinkedHashMap<String, String> option;
    private boolean selected;

    public String getName() {
        return this.name;
    }
    
    public LinkedHashMap<String, String> getOption() {
        return this.option;
    }
    
    public boolean isSelected() {
        return this.selected;
    }
    
    /**
     * Selecting writes name under "ijk_codec", which LivePlayerManager.init reads as its default
     * codec. Deselecting only clears the flag and leaves the stored Hawk value untouched.
     */
    public void selected(boolean selected) {
        this.selected = selected;
        if (selected) {
            Hawk.put("ijk_codec", this.name);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOption(LinkedHashMap<String, String> option) {
        this.option = option;
    }
}
