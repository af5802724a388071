/*
 * Holds a name and a no-argument callback, and can be created only within this package.
 */
package com.lorvitec.dialog;

import com.lorvitec.core.tool.Callback;

public class PickerItem {
    String name;
    Callback<Void> callback;

    PickerItem(String name, Callback<Void> callback) {
        this.name = name;
        this.callback = callback;
    }
}
