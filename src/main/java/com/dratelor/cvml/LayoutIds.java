/*
 * Holds the layout resource id that MainActivity passes to setContentView.
 */
package com.dratelor.cvml;

public final class LayoutIds {
    public final static int mainLayout = 0x7F0C003D;
}
