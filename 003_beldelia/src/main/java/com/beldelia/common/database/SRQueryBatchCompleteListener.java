/*
 * Callback SRQueryQueue runs after a batch executes; its return value is ignored.
 */
package com.beldelia.common.database;

public interface SRQueryBatchCompleteListener {

    public boolean completed(SRQueryBatch batch, QueryResult qr);
}
