/*
 * Extends CheckBox so that every state change, including the toggle a click makes, passes through
 * setChecked. That method asks the allow listener, applies the change and then informs each change
 * listener. The N/A and editing-on-select flags are only stored here for whoever holds the view.
 */
package com.zenlavo.pollingsdk.view.styling;

import android.content.Context;
import android.widget.CheckBox;

import com.zenlavo.pollingsdk.view.PicklistCheckable;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's option view: a CheckBox that asks its AllowCheckListener before each change and tells
 * its OnCheckedChangeListeners after it.
 */
public class StyledEditableCheckable extends CheckBox implements PicklistCheckable
{
    /**
     * Called in the order added; a listener added twice is called twice.
     */
    private final List<PicklistCheckable.OnCheckedChangeListener> mListeners = new ArrayList<>();
    /**
     * With no allow listener set, every change goes through.
     */
    private AllowCheckListener mAllowCheckListener;
    private boolean mNAOption;
    private boolean mEditingOnSelectEnabled;

    public StyledEditableCheckable(Context context)
    {
        super(context);
    }

    @Override
    public void setChecked(boolean checked)
    {
        // CheckBox's constructor calls this before the fields are set; it never changes the state.
        if (checked == isChecked()
                || (mAllowCheckListener != null && !mAllowCheckListener.shouldAllowCheck(this, checked)))
        {
            // A repeat of the current state or a refused change returns here, so listeners are
            // neither asked nor told.
            return;
        }

        super.setChecked(checked);

        // The state is set first, so listeners already see isChecked equal to checked; iterating a
        // copy lets a listener add or remove listeners during the call.
        for (PicklistCheckable.OnCheckedChangeListener listener : new ArrayList<>(mListeners))
        {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void addOnCheckedChangedListener(PicklistCheckable.OnCheckedChangeListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void removeOnCheckedChangedListener(PicklistCheckable.OnCheckedChangeListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public void setAllowCheckListener(AllowCheckListener listener)
    {
        mAllowCheckListener = listener;
    }

    @Override
    public boolean isNAOption()
    {
        return mNAOption;
    }

    public void setNAOption(boolean naOption)
    {
        mNAOption = naOption;
    }

    public boolean getEditingOnSelectEnabled()
    {
        return mEditingOnSelectEnabled;
    }

    public void setEditingOnSelectEnabled(boolean editingOnSelectEnabled)
    {
        mEditingOnSelectEnabled = editingOnSelectEnabled;
    }
}
