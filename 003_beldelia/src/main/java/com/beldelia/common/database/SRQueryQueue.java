/*
 * Background thread that runs queued SQL for one database. Producers call add from any thread,
 * which only appends to non-blocking concurrent queues; the run loop sleeps wait milliseconds,
 * then drains all single queries before all batches. Failures are written to a daily error log and
 * never stop the loop.
 */
package com.beldelia.common.database;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SRQueryQueue extends Thread {

    private Database                                db;
    private ConcurrentLinkedQueue<SRQuery>          queries    = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<SRQueryBatch>     batches    = new ConcurrentLinkedQueue<>();
    private long                                    wait       = 1000;
    private volatile boolean                        exit       = false;
    private String                                  dbName     = "";
    private Time                                    timerLog   = new Time();

    public SRQueryQueue(Database db) {
        super("BeldeLia-SRQueryQueue - " + db.name);
        this.db     = db;
        this.dbName = db.strippedName();
    }

    /**
     * Starts the thread once; synchronized so two callers cannot both start it. A thread that has
     * already ended cannot be restarted, and the exception from start is logged.
     */
    public synchronized void init() {
        try {
            if (!this.isAlive()) {
                this.start();
            }
        } catch (Exception e) {
            this.error(Utils.exception(e));
        }

    }

    /**
     * Null queries and batches are dropped silently.
     */
    public void add(SRQuery query) {
        if (query == null) {
            return;
        }
        this.queries.add(query);
    }

    public void add(SRQueryBatch batch) {
        if (batch == null) {
            return;
        }
        this.batches.add(batch);
    }

    public void setWait(long wait) {
        this.wait = wait;
    }

    private void error(String msg) {
        SRFileLogger.logDaily("DBExecuteError_" + this.dbName, this.db.name + " ERROR - " + msg);
    }

    private void log(String msg) {
        SRFileLogger.logDaily("QueryQueue_" + this.dbName, this.db.name + " " + msg);
    }

    /**
     * Counts pending single queries only, not batches.
     */
    public int size() {
        return this.queries.size();
    }

    private void executeQueries() {
        QueryResult qr = null;

        if (this.timerLog.elapsed(60000)) {
            this.log("SIZE:" + this.queries.size());
        }

        SRQuery q;
        // Queries run one at a time in arrival order; an error result or exception is logged and
        // the loop moves on.
        while ((q = this.queries.poll()) != null) {
            try {
                qr = this.db.execute(q);
                if (qr.error) {
                    this.error(qr.errorMessage + " QUERY:" + q.query);
                    Debugger.debug(this.db.name + " - " + qr.errorMessage + " -- " + q.query);
                }
            } catch (Exception e) {
                this.error(Utils.exception(e));
            }
        }
        qr = null;

        SRQueryBatch b;
        while ((b = this.batches.poll()) != null) {
            this.executeBatch(b);
        }

        b = null;
    }

    /**
     * A batch that throws gets an error QueryResult, so the listener and future always receive a
     * result. A throwing listener is logged and does not stop the future from completing.
     */
    private void executeBatch(SRQueryBatch batch) {
        QueryResult ret = null;
        try {
            ret = this.db.batch(batch);
            if (ret.error) {
                this.error(ret.errorMessage + " BATCH ERROR");
                Debugger.debug(this.db.name + " - " + ret.errorMessage + " BATCH ERROR");
            }
        } catch (Exception e) {
            ret = QueryResult.error(Utils.exception(e));
            this.error(Utils.exception(e));
        }

        if (batch.listener != null) {
            try {
                batch.listener.completed(batch, ret);
            } catch (Exception e) {
                this.error(Utils.exception(e));
            }
        }
        if (batch.future != null) {
            batch.future.complete(ret);
        }
    }

    @Override
    public void run() {
        // exit is checked only between passes, so after dispose one more sleep and drain can
        // happen, and anything queued afterwards is not run.
        while (!this.exit) {
            Utils.sleep(this.wait);
            try {
                this.executeQueries();
            } catch (Exception e) {
                this.error(Utils.exception(e));
            }
        }
    }

    public void dispose() {
        this.exit = true;
    }
}
