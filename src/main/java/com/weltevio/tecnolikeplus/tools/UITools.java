/*
 * Null-safe visibility toggles for menu items, such as those in ObjectHolder, which stay null
 * until set; setVisible is called only when the state would change.
 */
package com.weltevio.tecnolikeplus.tools;

import android.view.MenuItem;

public abstract class UITools {

    public static void hideActionbarMenuItem(MenuItem item) {
        if (item != null) {
            if (item.isVisible()) {
                item.setVisible(false);
            }
        }
    }

    public static void showActionbarMenuItem(MenuItem item) {
        if (item != null) {
            if (!item.isVisible()) {
                item.setVisible(true);
            }
        }
    }

}
