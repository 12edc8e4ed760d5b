/*
 * Answers content-resolver queries from a table that tests fill: query filters the rows by a
 * numeric last URI segment and by an equality selection, call returns one media URI, and the write
 * methods change nothing.
 */
package com.calritro.react;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A provider tests register: its rows (the row of that _id for a URI ending in one, those matching a "column = ?" selection); a call (media scan) gets a URI. */
public class RowsProvider extends ContentProvider {
    public String[] columns = {"_id"};
    public final List<Object[]> rows = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(columns);
        String id = uri.getLastPathSegment();
        // Only the selection's first word is looked up; an unknown name gives -1, which, like a
        // null selection, filters nothing.
        int column = selection == null ? -1 : Arrays.asList(columns).indexOf(selection.split(" ")[0]); // "column = ?"
        for (Object[] row : rows) {
            // A digit-only last segment, as in ".../rows/3", keeps the rows whose first value
            // prints as "3"; a segment such as "rows" keeps them all.
            if ((!TextUtils.isDigitsOnly(id) || id.equals(String.valueOf(row[0])))
                    && (column < 0 || args[0].equals(String.valueOf(row[column])))) cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        // Method, arg and extras are ignored, so every call returns this same URI.
        answer.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
        return answer;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
