/*
 * Runs the game provider, the HTTP retry provider and PicklistGroup end to end and prints what
 * each call returns rather than asserting it, so the output is read by eye. The checked
 * expectations live in the test classes.
 */
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;
import com.zenlavo.pollingsdk.view.styling.PicklistGroup;
import com.zenlavo.pollingsdk.view.styling.StyledEditableCheckable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app, creates both providers from the manifest, and this class
 * does a caller's part once for each provider and for PicklistGroup. Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Stores the value as text; SQLite's type affinity still keeps numeric text such as 10 as a
     * number when it lands in an INTEGER column.
     */
    private static ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put(key, value.toString());
        return values;
    }

    /**
     * Reads the cursor from its current position to the end and then closes it, printing one line
     * per row with every column.
     */
    private static void print(String title, Cursor cursor) {
        while (cursor.moveToNext()) {
            StringBuilder line = new StringBuilder(title);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                line.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
            }
            System.out.println(line);
        }
        cursor.close();
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();

        Uri players = GameContentProvider.getUri("player");
        System.out.println("inserted " + resolver.insert(players, values("name", "ann")));
        System.out.println("inserted " + resolver.insert(players, values("name", "bob")));
        // The update URI with pointsToAdd adds to score, as GameContentProviderTest expects, so
        // only ann's row changes and her score should print as 10.
        System.out.println("players given points: " + resolver.update(GameContentProvider.getUpdateUri("player"),
                values("pointsToAdd", 10), "name = 'ann'", null));
        Uri progress = GameContentProvider.getUri("player_progress");
        ContentValues achievement = values("name", "three wins");
        // put(String, Integer) stores the number itself; total 3 means the progress needs three
        // raises.
        achievement.put("total", 3);
        System.out.println("inserted " + resolver.insert(progress, achievement));
        // Null values on the progress update URI raise completed by one, so this row should print
        // completed=1 with total=3.
        System.out.println("progress raised: " + resolver.update(GameContentProvider.getUpdateUri("player_progress"),
                null, "name = 'three wins'", null));
        print("player", resolver.query(players, null, null, null, null));
        print("player_progress", resolver.query(progress, null, null, null, null));

        // login and upload are separate events in one table, so the query lists only the two login
        // rows and the delete returns 2, leaving the upload row in place.
        Uri login = HttpRetryContentProvider.getUri("login").build();
        Uri upload = HttpRetryContentProvider.getUri("upload").build();
        System.out.println("kept " + resolver.insert(login, values("data", "POST /login")));
        System.out.println("kept " + resolver.insert(login, values("data", "GET /profile")));
        System.out.println("kept " + resolver.insert(upload, values("data", "PUT /photo")));
        print("retry login", resolver.query(login, null, null, null, null));
        System.out.println("sent and dropped: " + resolver.delete(login, null, null));

        PicklistGroup group = new PicklistGroup(context);
        // Two columns for four labels make two rows; each row is a ViewGroup whose children are
        // the option views.
        group.setColumnsPerRow(2);
        group.setAdapter(new ArrayAdapter<String>(context, 0, Arrays.asList("Red", "Green", "Blue", "N/A")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                StyledEditableCheckable option = new StyledEditableCheckable(parent.getContext());
                option.setText(getItem(position));
                option.setNAOption("N/A".equals(getItem(position)));
                return option;
            }
        });
        ViewGroup firstRow = (ViewGroup) group.getChildAt(0);
        ViewGroup secondRow = (ViewGroup) group.getChildAt(1);
        // Clicks go through StyledEditableCheckable.setChecked. The second click checks N/A, which
        // PicklistGroupTest expects to uncheck the others, so the output should show only N/A
        // checked.
        firstRow.getChildAt(0).performClick();
        secondRow.getChildAt(1).performClick();
        for (int row = 0; row < group.getChildCount(); row++) {
            ViewGroup options = (ViewGroup) group.getChildAt(row);
            for (int column = 0; column < options.getChildCount(); column++) {
                StyledEditableCheckable option = (StyledEditableCheckable) options.getChildAt(column);
                System.out.println("option " + option.getText() + " checked=" + option.isChecked());
            }
        }
    }
}
