/*
 * Tests BerContacts.selectContacts, which starts the platform contact picker for a result and
 * answers through a callback once the result comes back. A fake contacts provider serves two phone
 * rows. For the picked-row query it returns the columns in reversed order, so the code has to find
 * columns by name. pick plays the picker's part by sending RESULT_OK with a phone row URI, or
 * RESULT_CANCELED, and returns the callback's answer.
 */
package com.calritro.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BerContactsTest {
    private Activity activity;
    private ReactApplicationContext context;
    private BerContacts contacts;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        contacts = new BerContacts(context);
        // The picked phone rows: _id, contact_id, display_name, number, type
        RowsProvider phones = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        phones.columns = new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE};
        // The numbers carry spaces, dashes, brackets and plus signs that the expected answers
        // strip.
        phones.rows.add(new Object[]{7, 3, "Alice", " 138-0013 8000 ", Phone.TYPE_MOBILE});
        phones.rows.add(new Object[]{8, 4, "Bob", "+86 (21) 5555+01", Phone.TYPE_WORK});
    }

    /** The picked data row comes with its columns in another order than the contact's phone list. */
    public static class ContactsProvider extends RowsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor rows = super.query(uri, projection, selection, args, order);
            // A query with a selection, the phone list for a contact, is passed through unchanged.
            if (selection != null) {
                return rows;
            }
            // The names are cloned so the reversal works on a copy of the array.
            String[] names = rows.getColumnNames().clone();
            Collections.reverse(Arrays.asList(names));
            MatrixCursor picked = new MatrixCursor(names);
            while (rows.moveToNext()) {
                Object[] row = new Object[names.length];
                // Every value is copied as a string under its column name, so the reversed cursor
                // holds the same data as the original row.
                for (int i = 0; i < names.length; i++) row[i] = rows.getString(rows.getColumnIndex(names[i]));
                picked.addRow(row);
            }
            return picked;
        }
    }

    /** Picks the phone row id (or cancels for a negative id) and gives what the callback got. */
    private String pick(int id) {
        RecordingCallback cb = new RecordingCallback();
        contacts.selectContacts(null, cb);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be started with request code 10007, the code the result is then
        // delivered with.
        assertEquals(10007, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Intent picked = new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(id)));
        // A negative id stands for the user backing out of the picker.
        context.onActivityResult(10007, id < 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        // Each pick must produce exactly one callback call.
        assertEquals(1, cb.calls.size());
        return cb.last().toString();
    }

    @Test
    public void pickedContactComesBackWithItsNumber() {
        assertEquals("{\"status\":0,\"desc\":\"成功\",\"contact_name\":\"Alice\","
                + "\"number_list\":[{\"type\":2,\"number\":\"13800138000\"}]}", pick(7));
    }

    @Test
    public void numberKeepsDigitsAndALeadingPlusCancelAndNoRows() {
        // Bob's number keeps its leading plus but loses the inner one, and type 3 is
        // Phone.TYPE_WORK. A cancel gives status 1, and an id with no row, 99, gives status 11.
        assertTrue(pick(8).endsWith("[{\"type\":3,\"number\":\"+8621555501\"}]}"));
        assertEquals("{\"status\":1,\"desc\":\"用户取消\"}", pick(-1));
        assertTrue(pick(99).startsWith("{\"status\":11,"));
    }
}
