/*
 * Exposes a map of column names to string values as a cursor with at most one row. Column names
 * come from the map's key-set order, and AbstractCursor turns a column index into a name through
 * getColumnNames. Each getter looks up the value by that name, and the numeric getters parse the
 * string.
 */
package app.store;

import android.database.AbstractCursor;

import java.util.Map;
import java.util.Set;

/**
 * MapCursor is a single-row cursor over a map of column names to values.
 */
public class MapCursor extends AbstractCursor {

    private Map<String, String> values;

    public MapCursor(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public int getCount() {
        // An empty map yields zero rows; any number of entries forms one row.
        return values.size() > 0 ? 1 : 0;
    }

    @Override
    public String[] getColumnNames() {
        // Column indexes follow the map's iteration order, so index 0 is whichever key the map
        // yields first.
        Set<String> keys = values.keySet();
        String[] names = new String[values.size()];
        keys.toArray(names);
        return names;
    }

    @Override
    public short getShort(int col) {
        // Short.valueOf throws NumberFormatException for null or non-numeric text such as "abc";
        // the same holds for getInt and getLong.
        return Short.valueOf(getString(col));
    }

    @Override
    public String getString(int col) {
        return values.get(getColumnName(col));
    }

    @Override
    public int getInt(int col) {
        return Integer.valueOf(getString(col));
    }

    @Override
    public long getLong(int col) {
        return Long.valueOf(getString(col));
    }

    @Override
    public float getFloat(int col) {
        return Float.valueOf(getString(col));
    }

    @Override
    public double getDouble(int col) {
        return Double.valueOf(getString(col));
    }

    @Override
    public boolean isNull(int col) {
        String value = getString(col);
        // Treats an empty string the same as a missing value, so a "" entry reports as null.
        return value == null || value.equals("");
    }
}
