/*
 * Hides the soft keyboard by asking the system InputMethodManager, with no flags, to close input
 * for the window that the given view is attached to.
 */
package com.zenlavo.pollingsdk.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * View helpers of the SDK.
 */
public final class ViewUtils
{
    private ViewUtils()
    {
    }

    public static void hideKeyboard(Context context, View view)
    {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
