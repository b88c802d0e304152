/*
 * Lays out an Adapter's views as a vertical stack, either one item per child or grouped into
 * equal-width horizontal rows, and enforces check rules on the PicklistCheckable items among them.
 * setAdapter registers an observer, so every data change runs refreshViews: it detaches the
 * group's listeners from the old items, resets the check state and builds all children again. The
 * group is each item's allow-check listener and checked-change listener. shouldAllowCheck keeps
 * mCheckedCount and caps multi-select, and onCheckedChanged unchecks other items for single-select
 * and for N/A options, tracking the checked N/A item in mCheckedNAOption.
 */
package com.zenlavo.pollingsdk.view.styling;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.utils.ViewUtils;
import com.zenlavo.pollingsdk.view.PicklistCheckable;

/**
 * PicklistGroup acts like an adapter view (listview, gridview) with added customization on how to divide and split
 * its child views
 */
public class PicklistGroup extends LinearLayout implements PicklistCheckable.AllowCheckListener, PicklistCheckable.OnCheckedChangeListener
{
    /**
     * Thrown when an N/A option is checked while a different N/A option is already checked.
     */
    public static class TooManyOtherOptionsException extends RuntimeException
    {

    }

    /**
     * Given to each row built in multi-column mode, and pushed to rows that already exist by
     * setColumnDividerDrawable.
     */
    private Drawable mColumnDividerDrawable;
    /**
     * Kept here so getDividerDrawable can return it on API levels at or below JELLY_BEAN.
     */
    private Drawable mRowDividerDrawable;

    /**
     * One instance for the group's lifetime, so the same object registered with an adapter can
     * later be unregistered from it.
     */
    private final DataSetObserver mDataObserver = new PicklistDataObserver();
    private Adapter mAdapter;

    /**
     * 1 means single-select; any value below 1 means multi-select with no cap, because
     * shouldAllowCheck only applies the cap when this is at least 1.
     */
    private int mMaxCheckedCount = 1;
    /**
     * Changed only by shouldAllowCheck and reset to 0 on each rebuild.
     */
    private int mCheckedCount = 0;
    private int mColumnsPerRow = 1;
    /**
     * Derived in setMaxCheckedCount; true for every value other than 1, including 0 and negatives.
     */
    private boolean mAllowMultiSelect = false;

    /**
     * The N/A item currently checked, or null; shared by both check callbacks and cleared on
     * rebuild.
     */
    private PicklistCheckable mCheckedNAOption = null;

    public PicklistGroup(Context context)
    {
        super(context);
        init(context, null, 0, 0);
    }

    public PicklistGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public PicklistGroup(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PicklistGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads the row divider, column divider and column_count, which defaults to 1; a column_count
     * below 1 makes setColumnsPerRow throw.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        setOrientation(VERTICAL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PicklistGroup, defStyleAttr, defStyleRes);

        if (a.hasValue(R.styleable.PicklistGroup_row_divider))
        {
            setRowDividerDrawable(a.getDrawable(R.styleable.PicklistGroup_row_divider));
        }

        if (a.hasValue(R.styleable.PicklistGroup_column_divider))
        {
            setColumnDividerDrawable(a.getDrawable(R.styleable.PicklistGroup_column_divider));
        }

        setColumnsPerRow(a.getInt(R.styleable.PicklistGroup_column_count, 1));

        // TypedArray instances are pooled, so the array must be released once all values are read.
        a.recycle();
    }

    /**
     * The old adapter is unregistered first so it can no longer trigger rebuilds. Passing null
     * removes every child and leaves the group empty.
     */
    public void setAdapter(Adapter adapter)
    {
        if (mAdapter != null)
        {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }

        mAdapter = adapter;
        refreshViews();

        if (mAdapter != null)
        {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
    }

    private void refreshViews()
    {
        // Walks backwards so removing a child by index doesn't shift the children still to be
        // visited.
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            View child = getChildAt(i);

            if (child instanceof PicklistCheckable)
            {
                prepPicklistItemForRemove((PicklistCheckable) child);
            }
            else if (child instanceof LinearLayout)
            {
                LinearLayout row = (LinearLayout) child;
                int columnLength = row.getChildCount();

                for (int j = 0; j < columnLength; j++)
                {
                    View column = row.getChildAt(j);

                    if (column instanceof PicklistCheckable)
                    {
                        prepPicklistItemForRemove((PicklistCheckable) column);
                    }
                }
            }

            // Removed without a layout pass each time; a single requestLayout follows once the new
            // views are added.
            removeViewInLayout(child);
        }

        // The new views start unchecked as far as the group knows.
        mCheckedCount = 0;
        mCheckedNAOption = null;
        addViewsFromAdapterInner();

        requestLayout();
        invalidate();
    }


    /**
     * Example with 5 items and 2 columns: row one holds positions 0 and 1, row two holds 2 and 3,
     * and row three holds 4 plus a blank filler for position 5, after which 6 % 2 == 0 ends the
     * row and 6 >= 5 ends the loop.
     */
    private void addViewsFromAdapterInner()
    {
        if (mAdapter == null)
        {
            return;
        }

        int adapterCount = mAdapter.getCount();
        int adapterPosition = 0;

        while (adapterPosition < adapterCount)
        {
            LinearLayout row = null;
            View child;

            if (mColumnsPerRow == 1)
            {
                child = setupViewFromAdapter(adapterPosition);
                adapterPosition++;
            }
            else
            {
                row = new LinearLayout(getContext());

                row.setOrientation(HORIZONTAL);
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                row.setShowDividers(SHOW_DIVIDER_MIDDLE);
                row.setDividerDrawable(mColumnDividerDrawable);

                // Each row starts at a multiple of mColumnsPerRow, so this loop always fills
                // exactly mColumnsPerRow cells.
                do
                {
                    if (adapterPosition < adapterCount)
                    {
                        child = setupViewFromAdapter(adapterPosition);
                        ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
                        LayoutParams layoutParams;

                        // Params that aren't LinearLayout params are converted, so the cast in the
                        // last branch only ever sees params that passed checkLayoutParams.
                        if (childLayoutParams != null && !checkLayoutParams(childLayoutParams))
                        {
                            layoutParams = generateLayoutParams(childLayoutParams);
                        }
                        else if (childLayoutParams == null)
                        {
                            // if the adapter view doesnt have a layout params then set to weight 1 with width 0 for even layout
                            layoutParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        }
                        else
                        {
                            layoutParams = (LayoutParams) childLayoutParams;
                        }

                        // Width 0 with weight 1 is forced in every branch, so each cell takes an
                        // equal share of the row whatever width the adapter view asked for.
                        layoutParams.width = 0;
                        layoutParams.weight = 1.0f;
                        child.setLayoutParams(layoutParams);
                    }
                    else
                    {
                        // The filler keeps the cells of a short last row the same width as those
                        // in full rows.
                        child = new View(getContext());
                        child.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                    }

                    row.addView(child);
                    adapterPosition++;
                }
                while (adapterPosition % mColumnsPerRow != 0);

                child = row;
            }

            // Items end up either as direct children or one level down inside a row; refreshViews
            // and onCheckedChanged search both depths.
            addView(child);
        }
    }

    private View setupViewFromAdapter(int adapterPosition)
    {
        // No convertView is passed, so every item view is newly created on each rebuild.
        View adapterView = mAdapter.getView(adapterPosition, null, this);

        if (adapterView instanceof PicklistCheckable)
        {
            PicklistCheckable picklistCheckable = (PicklistCheckable) adapterView;
            // Both hooks are undone in prepPicklistItemForRemove when the views are replaced.
            picklistCheckable.addOnCheckedChangedListener(this);
            picklistCheckable.setAllowCheckListener(this);
        }

        return adapterView;
    }

    private void prepPicklistItemForRemove(PicklistCheckable child)
    {
        child.removeOnCheckedChangedListener(this);
        child.setAllowCheckListener(null);
    }

    /**
     * Example: 3 gives multi-select capped at 3, 0 gives multi-select with no cap, and 1 gives
     * single-select. Items that are already checked are neither unchecked nor recounted.
     */
    public void setMaxCheckedCount(int max)
    {
        mMaxCheckedCount = max;
        mAllowMultiSelect = (mMaxCheckedCount != 1);
    }

    public int getMaxCheckedCount()
    {
        return mMaxCheckedCount;
    }

    @Override
    public void onCheckedChanged(PicklistCheckable picklistCheckable, boolean checked)
    {
        if (checked)
        {
            // An editable item that starts editing when selected hides the soft keyboard once it
            // is checked.
            if (picklistCheckable instanceof StyledEditableCheckable && ((StyledEditableCheckable) picklistCheckable).getEditingOnSelectEnabled())
            {
                final View childView = (View) picklistCheckable;
                ViewUtils.hideKeyboard(childView.getContext(), childView);
            }

            int childCount = getChildCount();

            // In single-select mode, or for any N/A item, checking one item unchecks every other
            // item in the group.
            if (!mAllowMultiSelect || picklistCheckable.isNAOption())
            {
                if (picklistCheckable.isNAOption())
                {
                    if (mCheckedNAOption == null || mCheckedNAOption == picklistCheckable)
                    {
                        mCheckedNAOption = picklistCheckable;
                    }
                    else
                    {
                        // Thrown before anything is unchecked when a second N/A item is checked
                        // while a different one is still recorded as checked.
                        throw new TooManyOtherOptionsException();
                    }
                }

                // Searches direct children and the cells of rows, but only one level deep.
                for (int i = 0; i < childCount; i++)
                {
                    View child = getChildAt(i);

                    if (child instanceof PicklistCheckable)
                    {
                        if (child != picklistCheckable)
                        {
                            ((PicklistCheckable) child).setChecked(false);
                        }
                    }
                    else if (child instanceof LinearLayout)
                    {
                        LinearLayout row = (LinearLayout) child;
                        int columnLength = row.getChildCount();

                        for (int j = 0; j < columnLength; j++)
                        {
                            View column = row.getChildAt(j);

                            // Checking a regular item in multi-select mode clears a checked N/A
                            // item, so N/A never stays checked alongside other answers.
                            if (column != picklistCheckable && column instanceof PicklistCheckable)
                            {
                                ((PicklistCheckable) column).setChecked(false);
                            }
                        }
                    }
                }
            }
            else if (mCheckedNAOption != null && mCheckedNAOption != picklistCheckable)
            {

                // if other checked since it's not the other option and that we are now checking
                // then we override uncheck the other option for them.
                // (only if mAllowMultiSelect)
                mCheckedNAOption.setChecked(false);
                mCheckedNAOption = null;
            }
        }
        else if (picklistCheckable == mCheckedNAOption)
        {
            // Once the N/A option is unchecked, a different N/A option may be checked.
            mCheckedNAOption = null;
        }
    }

    /**
     * The cap only applies to checking a regular item in multi-select mode; every other change,
     * unchecks included, adjusts the count by one and is allowed. Example: with a max of 2 and a
     * count of 2, checking a third regular item gives 3 > 2, so it returns false and the count
     * stays 2. The count is updated here whenever true is returned.
     */
    @Override
    public boolean shouldAllowCheck(PicklistCheckable picklistCheckable, boolean checked)
    {
        int nextCheckedCount;

        if (checked && mAllowMultiSelect && !picklistCheckable.isNAOption())
        {
            nextCheckedCount = mCheckedCount + 1;

            if (mMaxCheckedCount >= 1 && nextCheckedCount > mMaxCheckedCount)
            {
                return false;
            }
        }
        else
        {
            nextCheckedCount = mCheckedCount + (checked ? 1 : -1);
        }

        mCheckedCount = nextCheckedCount;
        return true;
    }

    public void setRowDividerDrawable(Drawable drawable)
    {
        // Divides the rows, or the items when there is one column, inside this vertical layout.
        setDividerDrawable(drawable);
    }

    @Override
    public Drawable getDividerDrawable()
    {
        // Above JELLY_BEAN the platform getter is used; otherwise the stored field is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
            return super.getDividerDrawable();
        }
        return mRowDividerDrawable;
    }

    @Override
    public void setDividerDrawable(Drawable divider)
    {
        // Stored before calling super so that the older API path of getDividerDrawable sees the
        // same drawable.
        mRowDividerDrawable = divider;
        super.setDividerDrawable(mRowDividerDrawable);
    }

    public Drawable getRowDividerDrawable()
    {
        return getDividerDrawable();
    }

    public void setColumnDividerDrawable(Drawable drawable)
    {
        mColumnDividerDrawable = drawable;

        // Rows only exist when there is more than one column, so there is nothing to update
        // otherwise.
        if (mColumnsPerRow > 1)
        {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                View child = getChildAt(i);
                if (child instanceof LinearLayout)
                {
                    ((LinearLayout) child).setDividerDrawable(mColumnDividerDrawable);
                }
            }
        }
    }

    public Drawable getColumnDividerDrawable()
    {
        return mColumnDividerDrawable;
    }


    /**
     * Changes no existing children; the new count takes effect at the next rebuild, from
     * setAdapter or a data change.
     */
    public void setColumnsPerRow(int columnsPerRow)
    {
        if (columnsPerRow < 1)
        {
            throw new IllegalArgumentException("columnsPerRow cannot be less then 1");
        }
        mColumnsPerRow = columnsPerRow;
    }

    public int getColumnsPerRow()
    {
        return mColumnsPerRow;
    }

    /**
     * Both callbacks rebuild all children, which also resets the check count and the N/A tracking.
     */
    private class PicklistDataObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            refreshViews();
        }

        @Override
        public void onInvalidated()
        {
            refreshViews();
        }
    }
}
