/*
 * Groups SRQuery objects from one source for SRQueryQueue, which hands the batch to the database,
 * then notifies listener and completes future with the result.
 */
package com.beldelia.common.database;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

public class SRQueryBatch {

    public String                         sql      = "";
    public volatile boolean               fallback = false;
    public String                         source   = "";
    public ArrayList<SRQuery>             queries  = new ArrayList<>();
    public ArrayList<SRQuery>             mixed    = new ArrayList<>();
    public SRQueryBatchCompleteListener   listener = null;
    public CompletableFuture<QueryResult> future   = null;

    public SRQueryBatch(String source) {
        this.source = source;
    }

    public void add(SRQuery query) {
        this.queries.add(query);
    }

    public void addMixed(SRQuery query) {
        this.mixed.add(query);
    }

    /**
     * Empty only when both lists are empty, while size counts just the queries list.
     */
    public boolean isEmpty() {
        return this.queries.isEmpty() && this.mixed.isEmpty();
    }

    public int size() {
        return this.queries.size();
    }
}
