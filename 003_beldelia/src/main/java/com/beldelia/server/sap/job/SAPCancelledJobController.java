/*
 * Runs as a background thread that periodically turns srj_jobs rows with status 'A' and an end
 * date from yesterday onward into alerts. Each time the SAP_SM37_CANCELLED_JOB_ALERT_CONTROL
 * period has elapsed, the loop runs checkPeriodic and then checkAll. checkPeriodic groups the rows
 * by system, job name, end date and period, turns each count into a percentage of the runs that
 * period implies per day, and rates it against alert setting 54. checkAll counts rows per system
 * and end date and rates the count against setting 55. Both skip rows whose sid is not in
 * manager.systems and pass built alerts to manager.alerts.queue.
 */
package com.beldelia.server.sap.job;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.sap.rfc.SAPCancelledJob;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.system.SAPSystem;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class SAPCancelledJobController extends Thread implements Disposable {

    private Manager        manager;
    /**
     * Volatile so that the flag set by dispose on another thread is seen by the run loop; the loop
     * ends only after its current sleep.
     */
    private volatile boolean exited=false;
    private Time timeCheck=new Time();

    public SAPCancelledJobController(Manager manager) {
        this.manager = manager;
    }


    public void init(){
        start();

    }

    @Override
    public void run() {

        // The first check waits 30 seconds after start; after that the period is polled every 10
        // seconds, so a check can start up to 10 seconds after the period elapses.
        Utils.sleep(30000);

        while(!exited){

            if( timeCheck.elapsed(Periods.SAP_SM37_CANCELLED_JOB_ALERT_CONTROL) ) {
                checkPeriodic();
                checkAll();
            }

            Utils.sleep(10000);

        }//while

    }

    @Override
    public synchronized void dispose() {
        exited=true;
    }

    private void checkPeriodic(){

        DateTimeFormatter fmt = DateTimeFormatter.ofPattern( "yyyyMMdd" );
        // The yyyyMMdd string is turned into a number, so the numeric comparison with enddate
        // follows calendar order; period>0 limits the query to periodic jobs and keeps the rate
        // division below from dividing by zero.
        String sql="select sid,name,enddate,count(hash) as cnt,period from srj_jobs " +
                " where status='A' and period>0 and enddate>=" +Utils.toLong(LocalDate.now().minusDays(1).format(fmt) ) +
                " group by sid,name,enddate,period  having cnt>0";

        GenericTable table=manager.dbJobs.getData(sql);

        SRFileLogger.logDaily("jobs_check_periodic","OK:"+!table.error+" - "+table.errorMessage+" - "+sql+" ");

        while( table.next() ){

            SAPCancelledJob job=new SAPCancelledJob();
            job.count=table.getInt("cnt");
            job.period=table.getLong("period");

            int sid=table.getInt("sid");
            SAPSystem sys= manager.systems.get(sid);

            if( sys==null )
                continue;

            // cancellations as a percentage of the runs expected per day
            double rate=job.count/(86400.0/job.period)*100.0;
            // For example, a 300 s period implies 86400/300 = 288 runs a day, so 3 cancellations
            // give 3/288*100 ≈ 1.04, which is rounded up to 2 before it is rated.
            long lrate=(long)(Math.ceil(rate));

            SRFileLogger.logDaily("jobs_check_periodic","Count:"+job.count+" Period:"+job.period+" Rate:"+lrate+" ( "+rate+" )");

            AlertSetting setting=AlertSettings.get(sys, 54);
            byte level=setting.getType(lrate);

            // A level below 1 means the setting raises no alert for this rate.
            if( level<1 )
                continue;

            // The name and end date are read only once an alert is certain to be built.
            job.name=table.getString("name");
            job.sid=sid;
            job.enddate=table.getLong("enddate");

            String t=job.name+" "+job.enddate;
            String d="Cancelled "+job.count+" times. Cancel Rate:"+rate;

            SRAlert alert= manager.alerts.creator.create(sys,level,54,setting.name,t,d);

            alert.SID=job.sid;
            alert.itemID=job.sid;
            alert.scode=sys.getCode();
            // The system's group id is added as a key with a null value.
            alert.gids.put(sys.gid,null);
            manager.alerts.queue(alert);

        }

    }

    private void checkAll(){

        DateTimeFormatter fmt = DateTimeFormatter.ofPattern( "yyyyMMdd" );
        String sql="select sid,enddate,count(hash) as cnt" +
                " from srj_jobs  where status='A' and enddate>=" +Utils.toLong(LocalDate.now().minusDays(1).format(fmt) ) +
                " group by sid,enddate  having cnt>0";

        GenericTable table=manager.dbJobs.getData(sql);

        // On a query error this check logs the error and stops, so no partial results are
        // evaluated.
        if( table.error ){
            Debugger.error(table.errorMessage);
            return;
        }

        SRFileLogger.logDaily("jobs_check_all","OK:"+!table.error+" - "+table.errorMessage+" - "+sql +" ");

        while(  table.next() ){

            SAPCancelledJob job=new SAPCancelledJob();
            job.count=table.getInt("cnt");

            int sid=table.getInt("sid");
            SAPSystem sys= manager.systems.get(sid);
            if( sys==null )
                continue;

            SRFileLogger.logDaily("jobs_check_all","JOBCount:"+job.count);

            AlertSetting setting=AlertSettings.get(sys, 55);

            // anyAlert decides whether any threshold is reached, and getType below picks the level
            // from the same count.
            if( !setting.anyAlert(job.count) )
                continue;


            job.sid=sid;
            job.enddate=table.getLong("enddate");

            // The numeric end date becomes the dashed date that serves as the alert title.
            String t=Utils.sapDateToDashed(""+job.enddate);
            String d="cancelled "+job.count+" times";

            SRAlert alert= manager.alerts.creator.create(sys,setting.getType(job.count),55,setting.name,t,d);

            alert.SID=job.sid;
            alert.itemID=job.sid;
            alert.scode=sys.getCode();
            alert.gids.put(sys.gid,null);
            manager.alerts.queue(alert);

        }


    }


}
