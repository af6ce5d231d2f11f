package com.dratelor.retail.stitch.utils;

/**
 * State shared across the SDK screens for the life of the process.
 */
public class Constants {

    /**
     * Set once the user has confirmed the operation instructions; later opens enable confirm at
     * once.
     */
    public static boolean isFirstOpen = false;
}
