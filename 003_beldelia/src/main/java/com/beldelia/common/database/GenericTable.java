/*
 * Holds a fully read JDBC result in memory so it can be used after the ResultSet is gone.
 * setResultset copies column metadata into an array and a lowercase-keyed map, then copies every
 * row into a FIFO queue. Callers step through rows with next(), which removes each row from the
 * queue, and read the current row by label through typed getters that return defaults instead of
 * throwing. toJSON and the getFirst helpers also consume rows through next(), so each row can be
 * read only once.
 */
package com.beldelia.common.database;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;

import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class GenericTable {

    /**
     * Rows waiting to be read; next() polls from here, so the queue shrinks as rows are consumed.
     */
    private final Queue<Object[]> dataQueue = new ArrayDeque<>();
    /**
     * Keyed by the lowercased column label, which makes label lookups case-insensitive; with
     * duplicate labels the later column wins.
     */
    private final Map<String, SRColumn> columnMap = new HashMap<>();
    private SRColumn[] columns;
    private int columnCount = 0;
    /**
     * Row count fixed at load time and unaffected by later next() calls.
     */
    private int totalRows = 0;
    /**
     * Null before the first next() and after the queue runs dry, which makes every getter return
     * its default.
     */
    private Object[] currentDataRow;
    public boolean error = false;
    public String errorMessage = "";
    public String query = "";
    public long id;
    public long time = Long.MAX_VALUE;
    public Throwable exception = null;

    /**
     * Reads the metadata first, then drains rs to its end; rs itself is not closed here. Any
     * exception returns CallResult.error and keeps whatever columns and rows were loaded so far. A
     * second call replaces columns but appends to dataQueue and columnMap.
     */
    public CallResult setResultset(ResultSet rs) {
        try {
            ResultSetMetaData metaData = rs.getMetaData();
            columnCount = metaData.getColumnCount();
            columns = new SRColumn[columnCount];

            for (int i = 1; i <= columnCount; i++) {
                String name = metaData.getColumnLabel(i);
                String colName = name.toLowerCase();
                // SRColumn gets the original label as name and the lowercase copy as label, so
                // columns[i].label matches the map key.
                SRColumn column = new SRColumn(i, name, colName,
                        metaData.getColumnClassName(i),
                        metaData.getColumnTypeName(i));
                columnMap.put(colName, column);
                columns[i - 1] = column;
            }

            while (rs.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 1; i <= columnCount; i++) {
                    // NClob cells are copied out as Strings while rs is still open; other cells
                    // keep the object the driver returns.
                    if (columns[i - 1].cls.equals("java.sql.NClob")) {
                        row[i - 1] = NClobToString(rs, i);
                    } else {
                        row[i - 1] = rs.getObject(i);
                    }
                }
                dataQueue.add(row);
            }

            totalRows = dataQueue.size();

        } catch (Exception e) {
            return CallResult.error(e);
        }

        return CallResult.success();
    }

    /**
     * Reports rows not yet consumed, not whether the result had rows; size() gives the loaded
     * count.
     */
    public boolean isEmpty() {
        return dataQueue.isEmpty();
    }

    /**
     * Advances by removing the head row; returns false and clears the current row once the queue
     * is empty.
     */
    public boolean next() {
        currentDataRow = dataQueue.poll();
        return currentDataRow != null;
    }

    public int size() {
        return totalRows;
    }

    /**
     * Unknown labels yield the text "InvalidColumn" and SQL NULL yields "", so callers cannot tell
     * NULL from an empty string.
     */
    public String getString(String columnLabel) {
        int index = getColumnIndex(columnLabel);
        if (index < 0) {
            return "InvalidColumn";
        }

        Object value = getObject(index);
        return value == null ? "" : value.toString();
    }

    /**
     * Numbers are truncated by intValue (3.9 gives 3); Strings are parsed, so "42" gives 42 and
     * "4.2" gives 0; any other type, a missing column or NULL gives 0.
     */
    public int getInt(String columnLabel) {
        int index = getColumnIndex(columnLabel);
        if (index < 0) {
            return 0;
        }

        Object value = getObject(index);
        if (value == null) {
            return 0;
        }

        if (value instanceof Number) {
            return ((Number)value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.parseInt((String)value);
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Only Number values convert; a numeric String such as "42" returns 0 here, unlike getInt.
     */
    public long getLong(String columnLabel) {
        int index = getColumnIndex(columnLabel);
        if (index < 0) {
            return 0;
        }

        Object value = getObject(index);
        if(value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }

        return 0L;
    }

    /**
     * Same rules as getLong: only Number values convert, and everything else gives 0.0.
     */
    public double getDouble(String columnLabel) {
        int index = getColumnIndex(columnLabel);
        if (index < 0) {
            return 0.0d;
        }

        Object value = getObject(index);
        if(value == null) {
            return 0.0d;
        }
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }

        return 0.0d;
    }

    /**
     * Numbers count as true when intValue is non-zero, so 0.5 gives false; Strings are true only
     * for "true" in any letter case.
     */
    public boolean getBoolean(String columnLabel) {
        int index = getColumnIndex(columnLabel);
        if (index < 0) return false;
        Object value = getObject(index);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean)value;
        }

        if (value instanceof Number) {
            return ((Number)value).intValue() != 0;
        }

        if (value instanceof String) {
            return Boolean.parseBoolean((String)value);
        }

        return false;
    }

    /**
     * byteValue keeps the low 8 bits, so 300 becomes 44.
     */
    public byte getByte(String columnLabel) {
        int index = getColumnIndex(columnLabel);
        if (index < 0) {
            return 0;
        }

        Object value = getObject(index);
        if(value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number)value).byteValue();
        }

        return 0;
    }

    /**
     * Returns null both for an unknown label and for SQL NULL.
     */
    public Object getObject(String columnLabel) {
        int index = getColumnIndex(columnLabel);
        if (index < 0) return null;

        return getObject(index);
    }

    /**
     * Takes the 1-based JDBC column number, not an array index.
     */
    public Object getObject(int columnIndex) {
        if(currentDataRow == null) {
            return null;
        }
        if (columnIndex < 1 || columnIndex > columnCount) return null;

        return currentDataRow[columnIndex - 1];
    }

    /**
     * Returns the 1-based column number or -1; a null label throws NullPointerException from
     * toLowerCase.
     */
    private int getColumnIndex(String columnLabel) {
        SRColumn column = this.columnMap.get(columnLabel.toLowerCase());
        return column == null ? -1 : column.index;
    }

    /**
     * Consumes one row and returns its first column as text, or "" when no rows remain.
     */
    public String getFirstString() {
        if (!next()) {
            return "";
        } else {
            return getString(this.columns[0].label);
        }
    }

    public long getFirstLong() {
        if (!next()) {
            return 0L;
        } else {
            return getLong(this.columns[0].label);
        }
    }

    /**
     * Same as getFirstLong, except an exhausted table gives -1 so callers can tell it from a
     * stored 0; a stored NULL still gives 0.
     */
    public long getFirstLongNegativeOnFail() {
        if (!next()) {
            return -1L;
        } else {
            return getLong(this.columns[0].label);
        }
    }

    /**
     * An error table returns SRJson.error without touching rows. A maxRows below 1 becomes 1000,
     * so the short overloads that pass 0 still cap output, unlike QueryResult.toJSON. The
     * "columns" array is always present but is filled only when package_array is set. Rows are
     * consumed, so a second call yields none.
     */
    public SRJson toJSON(String arrayName, int maxRows, boolean package_array, boolean show_query) {
        int rc = 0;
        if (error) {
            return SRJson.error(errorMessage);
        }
        if (arrayName == null) {
            arrayName = "rows";
        }

        if (maxRows < 1) {
            maxRows = 1000;
        }
        SRJson json = new SRJson();

        if (show_query) {
            json.add("query", query);
        }

        SRJsonNode root_array = json.addArray(arrayName);
        SRJsonNode column_array = json.addArray("columns");
        try {


            if (package_array) {
                for (SRColumn column : columns) {
                    SRJsonNode col = new SRJsonNode();
                    col.add("name", column.name);
                    col.add("label", column.label);
                    col.add("class", column.cls);
                    col.add("type", column.type);
                    column_array.addToArray(col);
                }
            }
            while (next()) {

                SRJsonNode connection = new SRJsonNode("row");

                for (SRColumn column : columns) {
                    // Reads through column.index so the JSON keeps the column order of the query.
                    Object obj = currentDataRow[column.index - 1];
                    // Only a column whose name is exactly "pass", case-sensitive, is masked in the
                    // output.
                    if (column.name.equals("pass")) {
                        obj = "*****";
                    }
                    connection.add(column.name, obj);
                }
                root_array.addToArray(connection);
                rc++;
                if (maxRows > 0 && rc > maxRows) {
                    break;
                }
            }

            json.add("rowcount", rc);

        } catch (Exception e) {
            e.printStackTrace();
            return SRJson.error(e.getMessage());
        }

        return json;
    }

    /**
     * Returns null for SQL NULL, a fixed message when the length cannot fit an int, and the
     * exception message if reading fails, so the cell text may be error text.
     */
    private String NClobToString(ResultSet rs, int column) {
        try {

            NClob nclob = rs.getNClob(column);
            if (nclob == null) {
                return null;
            }
            long nclobLength = nclob.length();
            if (nclobLength >= Integer.MAX_VALUE) {
                return "Data is too big";
            } else {
                // getSubString positions start at 1, so this copies the whole value.
                return nclob.getSubString(1, (int) nclobLength);
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public SRJson toJSONWithQuery() {
        return this.toJSON("rows", 0, false, true);
    }

    /**
     * Uses the "rows" key and no column list; the 0 limit becomes the 1000-row cap.
     */
    public SRJson toJSON() {
        return this.toJSON("rows", 0, false, false);
    }

    public SRJson toJSON(String label) {
        return this.toJSON(label, 0, false, false);
    }

    public SRJson toJSON(String label, int row_limit) {
        return this.toJSON(label, row_limit, false, false);
    }

    /**
     * Builds an empty table flagged as failed; it has no columns, so toJSON returns the error and
     * every getter returns its default.
     */
    public static GenericTable error(String errorMessage) {
        GenericTable table = new GenericTable();
        table.error = true;
        table.errorMessage = errorMessage;
        return table;
    }

    /**
     * Returns this so callers can flag the table and return it in one statement.
     */
    public GenericTable setError(String errorMessage) {
        this.error = true;
        this.errorMessage = errorMessage;
        return this;
    }


    /**
     * Drops rows and label lookups but keeps the columns array; afterwards label getters return
     * defaults and next() returns false.
     */
    public void close(){
        dataQueue.clear();
        columnMap.clear();
    }
}
