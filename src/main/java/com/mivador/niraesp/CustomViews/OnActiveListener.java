/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.mivador.niraesp.CustomViews;

public interface OnActiveListener {
    public void onActive();
}
