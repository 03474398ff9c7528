/*
 * One SQL statement with its bind values, plus options and a future for its result.
 */
package com.beldelia.common.database;

import java.util.concurrent.CompletableFuture;

public class SRQuery {

    public String query;
    public Object[] values;
    public boolean debug = false;
    public long batch = 0;
    public String source = "";
    public CompletableFuture<QueryResult> listener;
    public long returnedID = 0;
    public String valueKey = "";

    public  SRQuery(String q, Object... values) {
        this.query = q;
        this.values = values;
    }

    /**
     * Null elements are skipped through the caught exception, and a trailing separator stays:
     * values 1 and "a" give "[1, a, ]".
     */
    public String valuesAsString() {
        String ret = "[";
        for(Object v : values) {
            try {
                ret += v.toString() + ", ";
            }catch (Exception e) {

            }
        }
        ret += "]";

        return ret;
    }
}
