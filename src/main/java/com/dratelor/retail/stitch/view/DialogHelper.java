/*
 * Keeps one shared ProgressDialog in a static field. It is reused while callers pass the same
 * context and replaced when a different context asks. The show methods create or replace it, call
 * show() only when it is not already showing, and swallow any exception from showing.
 * dismissLoadingDialog closes it and clears the field.
 */
package com.dratelor.retail.stitch.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * 控制加载框管理
 */
public class DialogHelper {

    private static ProgressDialog loadingDialog = null;

    public static void dismissLoadingDialog() {
        if (loadingDialog == null)
            return;

        // A dialog that exists but is not showing is neither dismissed nor cleared, so the next
        // show call reuses it.
        if (loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing when no dialog is held.
     */
    public static void setMessage(String message) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(message);
        }
    }

    public static ProgressDialog showLoadingDialog(Context context) {
        if (context == null)
            return null;

        if (loadingDialog == null)
            loadingDialog = new ProgressDialog(context);
        else if (((ContextWrapper) loadingDialog.getContext()).getBaseContext() != context) {
            // The dialog's context is unwrapped to its base context and compared by identity. On a
            // mismatch the old dialog is closed and a new one is built for the caller's context.
            dismissLoadingDialog();
            loadingDialog = new ProgressDialog(context);
        }

        try {
            if (!loadingDialog.isShowing())
                loadingDialog.show();
        } catch (Exception e) {
        }

        return loadingDialog;
    }

    public static ProgressDialog showLoadingDialog(Context context, String text) {
        if (context == null)
            return null;

        if (loadingDialog == null)
            loadingDialog = new ProgressDialog(context);
        else if (((ContextWrapper) loadingDialog.getContext()).getBaseContext() != context) {
            dismissLoadingDialog();
            loadingDialog = new ProgressDialog(context);
        }

        // Applied on every call, including to a dialog that is already showing, so calling again
        // with new text updates the visible message in place.
        loadingDialog.setMessage(text);
        loadingDialog.setCanceledOnTouchOutside(false);
        try {
            if (!loadingDialog.isShowing())
                loadingDialog.show();
        } catch (Exception e) {
        }
        return loadingDialog;
    }

}
