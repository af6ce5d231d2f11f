/*
 * Holds the view resource ids MainActivity looks up with findViewById.
 */
package com.dratelor.cvml;

public final class ViewIds {
    public final static int buttonId = 0x7f090066;
    public final static int imageViewId = 0x7f0900f2;
    public final static int textViewId = 0x7f0901fc;
}
