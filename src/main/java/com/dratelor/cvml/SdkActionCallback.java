/*
 * Receives hints from Map: mode 1 when map data is missing, 0 for movement.
 */
package com.dratelor.cvml;

public interface SdkActionCallback {
    void hintCallback(String hint, int hintMode);

    boolean finishTakePicture();
}
