/*
 * Single-method callback that receives one boolean flag named isOnline.
 */
package com.mivador.niraesp.CustomViews;

public interface OnStateChangeListener {
    public void onStateChange(boolean isOnline);
}
