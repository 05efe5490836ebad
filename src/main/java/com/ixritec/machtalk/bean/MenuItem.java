/*
 * Mutable menu entry holding a title, URL, icon URL, numeric type (default 0) and a children list;
 * only title and URL can be read back, and children is never assigned here.
 */
package com.ixritec.machtalk.bean;

import java.util.List;

public class MenuItem {
    private String title;
    private String url;
    private String iconUrl;
    private int type = 0;
    private List<Object> children = null;

    public MenuItem() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setType(int type) {
        this.type = type;
    }
}
