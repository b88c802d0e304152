/*
 * Tests PicklistGroup with StyledEditableCheckable options built by an adapter. It covers laying
 * options out in rows, rebuilding when the adapter changes, the checking rules for single select,
 * a maximum count and N/A options, and hiding the keyboard. Each test drives the options directly
 * through performClick or setChecked and then reads every option's state.
 */
package com.zenlavo.pollingsdk.view.styling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.view.PicklistCheckable;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicklistGroupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The caller's part: a new option view for each label, N/A where the label says so. */
    private ArrayAdapter<String> adapter(String... labels) {
        // The labels are copied into an ArrayList because the list from Arrays.asList is fixed
        // size, and ArrayAdapter.add would then throw UnsupportedOperationException. convertView
        // is ignored, so each call makes a new view.
        return new ArrayAdapter<String>(context, 0, new ArrayList<>(Arrays.asList(labels))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                StyledEditableCheckable option = new StyledEditableCheckable(parent.getContext());
                option.setText(getItem(position));
                option.setNAOption(getItem(position).startsWith("N/A"));
                return option;
            }
        };
    }

    private PicklistGroup group(int maxChecked, String... labels) {
        PicklistGroup group = new PicklistGroup(context);
        // maxChecked is the most options that may be checked at once; 1 makes the group single
        // select.
        group.setMaxCheckedCount(maxChecked);
        group.setAdapter(adapter(labels));
        return group;
    }

    private static StyledEditableCheckable option(PicklistGroup group, int index) {
        // Casts the group's direct child, which works when no column count is set; with columns
        // the children are rows, as in the first test.
        return (StyledEditableCheckable) group.getChildAt(index);
    }

    private static void assertChecked(PicklistGroup group, boolean... checked) {
        for (int i = 0; i < checked.length; i++) {
            assertEquals("option " + i, checked[i], option(group, i).isChecked());
        }
    }

    @Test
    public void columnsFromAttributeMakeRowsPaddedAndRebuilt() {
        PicklistGroup group = new PicklistGroup(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.column_count, "2").build());
        ColorDrawable divider = new ColorDrawable(0xff888888);
        group.setColumnDividerDrawable(divider);
        ArrayAdapter<String> adapter = adapter("a", "b", "c", "d", "e");
        group.setAdapter(adapter);

        // Five options in two columns make three rows, and the last row holds e plus a filler view
        // that is not an option.
        assertEquals(3, group.getChildCount());
        LinearLayout lastRow = (LinearLayout) group.getChildAt(2);
        assertEquals(2, lastRow.getChildCount());
        assertTrue(lastRow.getChildAt(0) instanceof PicklistCheckable);
        assertFalse(lastRow.getChildAt(1) instanceof PicklistCheckable);
        assertSame(divider, lastRow.getDividerDrawable());

        // Adding f to the adapter rebuilds the rows, and f takes the filler's place.
        adapter.add("f");
        assertEquals(3, group.getChildCount());
        assertTrue(((LinearLayout) group.getChildAt(2)).getChildAt(1) instanceof PicklistCheckable);

        assertThrows(IllegalArgumentException.class, () -> group.setColumnsPerRow(0));
    }

    @Test
    public void singleSelectKeepsOneChecked() {
        PicklistGroup group = group(1, "a", "b", "c");
        option(group, 0).performClick();
        // With a limit of 1, checking c unchecks a instead of being refused.
        option(group, 2).performClick();
        assertChecked(group, false, false, true);
    }

    @Test
    public void multiSelectRefusesCheckPastMaximum() {
        PicklistGroup group = group(2, "a", "b", "c");
        option(group, 0).setChecked(true);
        option(group, 1).setChecked(true);
        // A third check past the limit of 2 is refused and c stays unchecked, yet after a is
        // unchecked the same check goes through.
        option(group, 2).setChecked(true);
        assertChecked(group, true, true, false);

        option(group, 0).setChecked(false);
        option(group, 2).setChecked(true);
        assertChecked(group, false, true, true);

        // A new adapter starts the count over: the old options had two checked, but a and b can
        // both be checked again.
        group.setAdapter(adapter("a", "b", "c"));
        option(group, 0).setChecked(true);
        option(group, 1).setChecked(true);
        assertChecked(group, true, true, false);
    }

    @Test
    public void naOptionClearsOthersAndOnlyOneIsAllowed() {
        PicklistGroup group = group(2, "a", "b", "N/A 1", "N/A 2");
        option(group, 0).setChecked(true);
        option(group, 1).setChecked(true);
        // Checking an N/A option unchecks the others, and checking a normal option afterwards
        // unchecks the N/A one.
        option(group, 2).setChecked(true);
        assertChecked(group, false, false, true);

        option(group, 0).setChecked(true);
        assertChecked(group, true, false, false);

        option(group, 2).setChecked(true);
        option(group, 2).setChecked(false);
        option(group, 3).setChecked(true);
        assertChecked(group, false, false, false, true);
        // While N/A 2 is checked, checking N/A 1 throws TooManyOtherOptionsException; a group with
        // a single N/A option accepts the check.
        assertThrows(PicklistGroup.TooManyOtherOptionsException.class, () -> option(group, 2).setChecked(true));

        group.setAdapter(adapter("N/A 1"));
        option(group, 0).setChecked(true);
        assertChecked(group, true);
    }

    @Test
    public void editingOnSelectOptionHidesKeyboard() {
        PicklistGroup group = group(1, "a", "b");
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        option(group, 1).setEditingOnSelectEnabled(true);

        keyboard.showSoftInput(option(group, 0), 0);
        option(group, 0).setChecked(true);
        // Checking an option without editing on select leaves the keyboard shown, while checking
        // option 1, which has it enabled, hides the keyboard.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        option(group, 1).setChecked(true);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
