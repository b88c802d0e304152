package com.zenlavo.pollingsdk.view;

/**
 * An option of a PicklistGroup: a checkable view that asks before it changes and tells after.
 */
public interface PicklistCheckable
{
    /**
     * Asked before the option is checked or unchecked; false refuses the change.
     */
    interface AllowCheckListener
    {
        boolean shouldAllowCheck(PicklistCheckable picklistCheckable, boolean checked);
    }

    /**
     * Told after the option was checked or unchecked.
     */
    interface OnCheckedChangeListener
    {
        void onCheckedChanged(PicklistCheckable picklistCheckable, boolean checked);
    }

    void addOnCheckedChangedListener(OnCheckedChangeListener listener);

    void removeOnCheckedChangedListener(OnCheckedChangeListener listener);

    void setAllowCheckListener(AllowCheckListener listener);

    boolean isNAOption();

    void setChecked(boolean checked);
}
