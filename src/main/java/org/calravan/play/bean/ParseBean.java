/*
 * Holds one parse entry (name, type, url, ext and a default flag that starts false) and builds a
 * request URL that carries ext inside its query string.
 */
package org.calravan.play.bean;

import android.util.Base64;

import androidx.base.UrlHelper;

public class ParseBean {
    private String ext;
    private boolean isDefault = false;
    private String name;
    private int type;
    private String url;

    public String getExt() {
        return this.ext;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Returns the result of UrlHelper.asStored applied to the url field, not the raw value that
     * setUrl wrote.
     */
    public String getUrl() {
        return UrlHelper.asStored(this.url);
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    /**
     * cat_ext is added only when ext is non-empty and "?" occurs after position 0. It becomes the
     * first query parameter, e.g. "h/p?a=1" → "h/p?cat_ext=<b64>&a=1". This reads the stored url
     * field, not getUrl().
     */
    public String mixUrl() {
        // ext must be non-null here, or isEmpty throws NullPointerException. An empty ext returns
        // url unchanged.
        if (!this.ext.isEmpty()) {
            int questionMark = this.url.indexOf("?");
            if (questionMark > 0) {
                int queryStart = questionMark + 1;
                // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the encoded
                // value on one line, so it fits inside a query string.
                return this.url.substring(0, queryStart) + "cat_ext=" + Base64.encodeToString(this.ext.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + "&" + this.url.substring(queryStart);
            }
        }
        return this.url;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
