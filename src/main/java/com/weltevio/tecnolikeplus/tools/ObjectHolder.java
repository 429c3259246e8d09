/*
 * Static fields shared across the app: the navigation Path and two menu items, all null until
 * assigned.
 */
package com.weltevio.tecnolikeplus.tools;

import android.view.MenuItem;

public abstract class ObjectHolder {

    public static Path path;

    public static MenuItem itemSearch;
    public static MenuItem itemLogin;

}
