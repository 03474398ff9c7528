/*
 * Buffers availability samples in memory, writes them in batches to an SQLite database, and
 * answers range queries about them as JSON text. add only enqueues a sample; tick, called
 * repeatedly from outside, drains the queue every second call and prunes old samples every 500th
 * call. Each drained sample becomes a raw row in sra_available and also extends or opens an
 * interval in sra_available_change, using the last map as the memory of the current interval per
 * category. create must run first, because every other method uses db.
 */
package com.beldelia.server.database;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SRAvailabity {

    /**
     * Filled by add from any thread and drained only by consume; samples still here when close
     * runs are discarded.
     */
    private ConcurrentLinkedQueue<SRAvailable> queue = new ConcurrentLinkedQueue<>();
    /**
     * Holds, per category, the sample whose start opened the current interval; only its end is
     * moved forward while the status stays the same.
     */
    private ConcurrentHashMap<String, SRAvailable> last = new ConcurrentHashMap<>();
    private DatabaseSQLite db;
    private long tick = 0;
    /**
     * Reused by every consume call, so it is reset before each batch rather than reallocated.
     */
    private StringBuilder sb = new StringBuilder();

    public CallResult create( ) {
        this.db = new DatabaseSQLite( "data/availability.db" );
        CallResult cr = db.connect( );
        // A failed connect is returned as it is, so the caller sees the driver's own message.
        if ( cr.error ) {
            return cr;
        }
        AvailibityTableUpdater u = new AvailibityTableUpdater( db );
        if ( !u.update( ) ) {
            return CallResult.error( "Database:availability tables cannot be updated" );
        }
        return CallResult.success( );
    }

    public DatabaseSQLite database( ) {
        return this.db;
    }

    public void tick( ) {

        tick++;

        // Counting from 1, ticks 2, 4, 6 consume the queue, and tick 500 both consumes and prunes.
        if ( tick % 2 == 0 ) {
            consume( );
        }

        if ( tick % (500) == 0 ) {
            clearOldLogs( );
        }

    }

    private void clearOldLogs( ) {
        // 2592000000 ms is 30 days of 86400000 ms each; samples with tm older than that are
        // deleted.
        long lim = System.currentTimeMillis() - 2592000000L;//One Month
        SRQuery q = new SRQuery( "delete from sra_available where tm" + "<" + lim );
        db.queue( q );
    }

    private void consume( ) {
        if ( queue.isEmpty( ) ) {
            return;
        }

        // Builds one multi-row insert for everything queued, e.g. two samples give "values
        // (t1,...),(t2,...);".
        sb.setLength( 0 );
        sb.append( "insert into sra_available (tm,type,id,alert,status) values " );

        boolean first = true;

        ArrayList<SRQuery> arr = new ArrayList<>( );

        // Polling until null also picks up samples added while this loop runs, so the batch has no
        // fixed size.
        SRAvailable a = queue.poll( );
        while ( a != null ) {

            if ( !first ) {
                sb.append( "," );
            }

            first = false;

            sb.append( "(" )
                    .append( a.time )
                    .append( "," )
                    .append( a.type )
                    .append( "," )
                    .append( a.id )
                    .append( "," )
                    .append( a.alert )
                    .append( "," )
                    .append( a.available ? 1 : 0 )
                    .append( ")" );

            // Interval changes are worked out in poll order, which keeps the last map consistent
            // with the sample sequence.
            arr.add( addChange( a ) );

            a = queue.poll( );
        }

        sb.append( ";" );
        String sql = sb.toString( );

        SRQuery q = new SRQuery( sql );
        // The raw insert is queued before the interval queries, so the database receives them in
        // that order.
        db.queue( q );

        for ( SRQuery a2 : arr ) {
            db.queue( a2 );
        }

    }

    private SRQuery addChange( SRAvailable n ) {

        SRQuery q;

        // If there is no previous sample, a new interval is opened; if the status changed, the new
        // interval starts where the old one ended; otherwise only the stored interval's end is
        // moved.
        SRAvailable a = last.get( n.category( ) );
        if ( a == null ) {//Create first entry!
            last.put( n.category( ), n );
            n.start = n.time;
            n.end = n.start + 5000L;
            q = new SRQuery( "insert into sra_available_change(start,end,type,itemid,status) values(?,?,?,?,?)", n.start, n.end, n.type, n.id, n.available ? 1 : 0 );
        } else {
            if ( a.available != n.available ) {//Availability changed
                last.put( n.category( ), n );
                // Example: the previous interval ends at 10000 and a changed sample arrives at
                // 12000, so the new row covers 10000 to 15000, leaving no gap.
                n.start = a.end;
                n.end = n.start + 5000L;
                q = new SRQuery( "insert into sra_available_change(start,end,type,itemid,status) values(?,?,?,?,?)", n.start, n.end, n.type, n.id, n.available ? 1 : 0 );
            } else {//Just UPDATE END TIME!
                // The row is found by the start of the stored sample, which never changes while
                // the status holds, e.g. samples at 20000 and 25000 push end to 25000 and then to
                // 30000.
                a.end = n.time + 5000L;
                q = new SRQuery( "update sra_available_change set end=? where type=? and itemid=? and start=?", a.end, a.type, a.id, a.start );
            }
        }

        return q;
    }

    public String getGraph( byte type, int id, long start, long end ) {
        Debugger.print( "SRAvailability.getGraph Type:" + type + " ID:" + id + " Start:" + start + " End:" + end );
        String sql = "select tm,status,alert from sra_available where " + "type=" + type + " and id=" + id + " and tm>=" + start + " and tm<=" + end;
        GenericTable d = db.getData( sql );

        if ( d.error ) {
            return JsonUtils.error( d.errorMessage );
        }

        if ( d.isEmpty( ) ) {
            return JsonUtils.error( "No records" );
        }

        StringBuilder sb = new StringBuilder( );
        sb.append( "{\"success\":true,\"start\":" + start + ",\"end\":" + end + ",\"values\":[" );

        try {

            // Values are flat triples of time in seconds, status and alert, e.g. tm 1700000000123
            // gives 1700000000.
            while ( d.next( ) ) {
                sb.append( ( int ) (d.getLong( "tm" ) / 1000) ).append( "," ).append( d.getByte( "status" ) ).append( "," ).append( d.getInt( "alert" ) ).append( "," );
            }

            // Drops the comma after the last triple before the array is closed.
            sb.deleteCharAt( sb.length( ) - 1 );
            sb.append( "]}" );

            return sb.toString( );
        } catch ( Exception e ) {
            e.printStackTrace( );
        }

        return JsonUtils.error( "Database error" );

    }

    public String getChange( byte type, int id, long start, long end ) {
        // Selects intervals whose end falls inside the range, newest end first.
        String sql = "select status,start,end from sra_available_change where type=" + type + " and itemid=" + id + " and end>=" + start + " and end<=" + end + " order by end desc";
        GenericTable d = db.getData( sql );

        if ( d.error ) {
            return JsonUtils.error( d.errorMessage );
        }

        if ( d.isEmpty( ) ) {
            return JsonUtils.error( "No records" );
        }

        StringBuilder sb = new StringBuilder( "" );
        sb.append( "{\"success\":true,\"start\":" + start + ",\"end\":" + end + ",\"id\":" + id + ",\"type\":" + type + ",\"values\":[" );

        while ( d.next( ) ) {
            // Each interval is emitted as status, start seconds, end seconds in one flat array.
            sb.append( d.getByte( "status" ) )
                    .append( "," )
                    .append( ( int ) (d.getLong( "start" ) / 1000) )
                    .append( "," )
                    .append( ( int ) (d.getLong( "end" ) / 1000) )
                    .append( "," );
        }

        sb.deleteCharAt( sb.length( ) - 1 );

        sb.append( "]}" );

        return sb.toString( );
    }

    public void add( long time, byte type, long id, boolean available, long alert ) {
        // The sample reaches the database only on the next even tick.
        queue.add( new SRAvailable( time, type, id, available, alert ) );
    }

    public void close( ) {
        this.queue.clear( );
        this.db.close( );
    }

}
