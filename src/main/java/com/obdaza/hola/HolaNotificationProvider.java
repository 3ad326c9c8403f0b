/*
 * Exposes the startup notification rules held by CommandManager to other apps as a read-only
 * cursor with one column. A query on the "commands" path of this provider's authority builds a
 * CommandCursor over the current rule list, and any other URI is rejected. The cursor tracks the
 * rule at its current position and returns that rule's JSON string as its only column. The numeric
 * getters yield zero. Insert, delete, update and getType do nothing and return null or zero.
 */
package com.obdaza.hola;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import app.guard.CommandManager;

import java.util.List;

import app.keepalive.NotificationTipRule;

public class HolaNotificationProvider extends ContentProvider {
    /**
     * Only the authority's "commands" path maps to code 0. Every other URI matches as
     * UriMatcher.NO_MATCH (-1), which query rejects.
     */
    static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.obdaza.hola.HolaNotificationProvider", "commands", 0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("TPMS", "sUriMatcher.match(uri)="+uriMatcher.match(uri));
        if(uriMatcher.match(uri) != 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        } else {
            // The rule list is fetched again on each query, so a cursor shows the rules as they
            // stood when it was opened. The cursor keeps the list object it is given.
            List<NotificationTipRule> commands = CommandManager.getInstance().getStartupCommands();
            return new CommandCursor(commands);
        }
    }

    /**
     * Rows are the rules in list order, under the single column "command". currentCommand is set
     * only in onMove, so the cursor must be moved to a row before getString is called.
     */
    public class CommandCursor extends AbstractCursor {
        private List<NotificationTipRule> commands;
        private final String[] columnNames = new String[]{"command"};
        private NotificationTipRule currentCommand;
        public CommandCursor(List<NotificationTipRule> commands) {
            this.commands = commands;
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public int getCount() {
            return commands.size();
        }

        public double getDouble(int columnIndex) {
            return 0;
        }

        public float getFloat(int columnIndex) {
            return 0;
        }

        public int getInt(int columnIndex) {
            return 0;
        }

        public long getLong(int columnIndex) {
            return 0;
        }

        public short getShort(int columnIndex) {
            return 0;
        }

        public String getString(int column) {
            if(column != 0) {
                return null;
            } else {
                // Column 0 is the JSON form of the rule at the current position. Any other column
                // index gives null.
                return currentCommand.getJsonString();
            }
        }

        public boolean isNull(int column) {
            String str = getString(column);
            // An empty JSON string is reported as null, the same as a missing value.
            return str == null || str.equals("");
        }

        public boolean onMove(int oldPosition, int newPosition) {
            Log.i("TPMS", "fillWindow position=" + newPosition);
            // Positions outside 0..count-1 are refused and leave currentCommand unchanged. For
            // example, with 3 rules, moving to 3 returns false and the last row stays selected.
            if(newPosition < 0) {
                return false;
            } else {
                int count = getCount();
                if(newPosition >= count) {
                    return false;
                } else {
                    // A row is selected only here, so getString always reads the rule last moved
                    // to.
                    currentCommand = commands.get(newPosition);
                    Log.i("TPMS", "mCurrCommand="+ currentCommand);
                    return super.onMove(oldPosition, newPosition);
                }
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        return false;
    }
}
