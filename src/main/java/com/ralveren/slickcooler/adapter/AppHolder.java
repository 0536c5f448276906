/*
 * Groups four parallel lists of package names, titles, icons and size strings, and its getters
 * return those lists by reference. Callers index the lists together, so entry i of each list
 * describes the same app.
 */
package com.ralveren.slickcooler.adapter;

import android.graphics.drawable.Drawable;

import java.util.List;

public class AppHolder {
    List<String> PACKAGE_NAME, APP_TITLE, APP_SIZE;
    List<Drawable> APP_ICON;

    public AppHolder(List<String> PACKAGE_NAME, List<String> APP_TITLE, List<Drawable> APP_ICON, List<String> APP_SIZE) {
        this.PACKAGE_NAME = PACKAGE_NAME;
        this.APP_TITLE = APP_TITLE;
        this.APP_ICON = APP_ICON;
        this.APP_SIZE = APP_SIZE;
    }

    public List<String> getAppSize() {
        return APP_SIZE;
    }

    public List<String> getPackageName() {
        return PACKAGE_NAME;
    }

    public List<String> getAppTitle() {
        return APP_TITLE;
    }

    public List<Drawable> getAppIcon() {
        return APP_ICON;
    }

}
