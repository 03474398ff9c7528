/*
 * Wraps a live JDBC ResultSet and its Statement, or an error message, for the database layer.
 * Callers either walk the cursor with next() and the label getters, take one value with a getFirst
 * method, or serialize everything with toJSON, which also closes the resources. Every reader
 * catches SQL errors and returns a sentinel such as -1, 0, false or "" instead of throwing, and
 * all of them move or read the shared cursor, so calls must follow cursor order.
 */
package com.beldelia.common.database;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.SRCloser;

import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

public class QueryResult {

    public ResultSet rst = null;

    public Statement statement = null;
    public boolean error = false;
    public String errorMessage = "";
    public String query = "";
    public long id;
    public long time = Long.MAX_VALUE;
    public Throwable exception = null;
    /**
     * Child results gathered by add; null until the first one arrives.
     */
    public ArrayList<QueryResult> errors;

    /**
     * Overrides the field default with the creation time in milliseconds.
     */
    public QueryResult() {
        this.time = System.currentTimeMillis();
    }

    /**
     * Each added result marks this one as failed with the generic text "Multiple Errors", whether
     * or not the added result itself had an error.
     */
    public void add(QueryResult qr) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(qr);
        this.error = true;
        this.errorMessage = "Multiple Errors";
    }

    /**
     * True for errors, a missing cursor or any exception. isBeforeFirst is true only when rows
     * exist and none has been read, which gives false; otherwise a getRow() of 0 means no rows or
     * a cursor past the end, and a positive row number means a row is current.
     */
    public boolean isEmpty() {
        if (this.error) {
            return true;
        }
        if (this.rst == null) {
            return true;
        }

        try {
            if (this.rst.isBeforeFirst()) {
                return false;
            }
            return this.rst.getRow() == 0;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Advances the cursor one row and reads column 1; no row or an error gives -1, while SQL NULL
     * reads as 0 by the JDBC rule.
     */
    public int getFirstInt() {
        int i = -1;

        try {
            boolean ok = rst.next();
            if (!ok) {
                return -1;
            }
            i = rst.getInt(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    public long getFirstLong() {
        long i = -1;
        try {
            boolean ok = rst.next();
            if (!ok) {
                return -1;
            }
            i = rst.getLong(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;

    }

    /**
     * Reads the current row by label; any error, including no current row, gives -1.
     */
    public int getInt(String col) {
        try {
            return rst.getInt(col);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public byte getByte(String col) {
        try {
            return rst.getByte(col);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean getBoolean(String col) {
        try {
            return rst.getBoolean(col);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getString(String s) {
        try {
            String x = rst.getString(s);
            if (x == null) {
                return "";
            } else {
                return x;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns a boxed Long, and unlike the other getters it does not print the failure.
     */
    public Long getLong(String s) {
        try {
            return rst.getLong(s);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Advances one row; SQL NULL, no row and errors all give "".
     */
    public String getFirstString() {
        String r = "";
        try {
            boolean ok = rst.next();
            if (!ok) {
                return "";
            }
            r = rst.getString(1);
            if (r == null) {
                r = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * The Statement is closed before the ResultSet; nulling both makes later reads fall into their
     * error defaults and toJSON report "Empty".
     */
    public void close() {
        SRCloser.close(this.statement);
        SRCloser.close(this.rst);
        this.statement = null;
        this.rst = null;
    }

    /**
     * A null cursor throws NullPointerException here, which is caught and reported as false.
     */
    public boolean next() {
        try {
            return rst.next();
        } catch (Exception e) {
            return false;
        }

    }

    public static QueryResult error(String errorMessage) {
        QueryResult qr = new QueryResult();
        qr.error = true;
        qr.errorMessage = errorMessage;

        return qr;
    }

    public SRJson toJSONWithQuery() {
        return this.toJSON("rows", 0, false, true);
    }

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
     * Checks error, then rst, walks the cursor to its end or the limit, and closes both resources
     * in finally, so each result can be serialized once. A row_limit of 0 means no cap here.
     */
    public SRJson toJSON(String label, int row_limit, boolean package_array, boolean show_query) {
        int rc = 0;
        if (this.error) {
            return SRJson.error(this.errorMessage);
        }
        if (this.rst == null) {
            return SRJson.error("Empty");
        }
        if (label == null) {
            label = "rows";
        }
        SRJson json = new SRJson();

        if (show_query) {
            json.add("query", this.query);
        }

        SRJsonNode root_array = json.addArray(label);
        SRJsonNode column_array = json.addArray("columns");
        try {
            ResultSetMetaData meta = this.rst.getMetaData();
            int column_cnt = meta.getColumnCount();

            if (package_array) {
                for (int i = 1; i <= column_cnt; i++) {
                    SRJsonNode col = new SRJsonNode();
                    col.add("name", meta.getColumnName(i));
                    col.add("label", meta.getColumnLabel(i));
                    col.add("class", meta.getColumnClassName(i));
                    col.add("type", meta.getColumnTypeName(i));
                    column_array.addToArray(col);
                }
            }
            while (this.rst.next()) {
                SRJsonNode connection = new SRJsonNode("row");

                for (int i = 1; i <= column_cnt; i++) {
                    String name = meta.getColumnLabel(i);
                    String cls = meta.getColumnClassName(i);
                    Object obj = null;
                    if (cls.equals("java.sql.NClob")) {
                        obj = NClobToString(rst, i);
                    } else {
                        // Reading by label means that with duplicate labels JDBC returns the first
                        // matching column each time.
                        obj = this.rst.getObject(name);
                    }
                    // Only a label exactly equal to "pass" is masked.
                    if (name.equals("pass")) {
                        obj = "*****";
                    }
                    connection.add(name, obj);
                }
                root_array.addToArray(connection);
                rc++;
                if (row_limit > 0 && rc > row_limit) {
                    break;
                }
            }

            json.add("rowcount", rc);

        } catch (Exception e) {
            e.printStackTrace();
            return SRJson.error(e.getMessage());
        } finally {
            this.close();
        }

        return json;
    }


    /**
     * Same contract as the GenericTable copy: null for SQL NULL, fixed text for oversize values
     * and exception text on failure.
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
                return nclob.getSubString(1, (int) nclobLength);
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
