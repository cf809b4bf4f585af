/*
 * Holds one content source's settings: key, name, type, api, ext, player URL, categories and three
 * int switches. Only quickSearch and searchable are turned into booleans by their getters;
 * filterable is returned as the raw int.
 */
package org.calravan.play.bean;

import java.util.ArrayList;

public class SourceBean {
    private String api;
    /**
     * Stays null, not an empty list, until setCategories is called.
     */
    private ArrayList<String> categories = null;
    private String ext;
    private int filterable;
    private String key;
    private String name;
    private String playerUrl;
    private int quickSearch;
    private int searchable;
    private int type;

    public String getApi() {
        return this.api;
    }

    public ArrayList<String> getCategories() {
        return this.categories;
    }

    public String getExt() {
        return this.ext;
    }

    /**
     * Returned as a plain int with no boolean view, unlike quickSearch and searchable.
     */
    public int getFilterable() {
        return this.filterable;
    }

    public String getKey() {
        return this.key;
    }

    public String getName() {
        return this.name;
    }

    public String getPlayerUrl() {
        return this.playerUrl;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Any nonzero value counts as true. For example, 1, 2 or -1 give true, while 0, which is also
     * the value when unset, gives false.
     */
    public boolean isQuickSearch() {
        return this.quickSearch != 0;
    }

    /**
     * Same rule as isQuickSearch: only 0 reads as false.
     */
    public boolean isSearchable() {
        return this.searchable != 0;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFilterable(int filterable) {
        this.filterable = filterable;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlayerUrl(String playerUrl) {
        this.playerUrl = playerUrl;
    }

    public void setQuickSearch(int quickSearch) {
        this.quickSearch = quickSearch;
    }

    public void setSearchable(int searchable) {
        this.searchable = searchable;
    }

    public void setType(int type) {
        this.type = type;
    }
}
