/*
 * Reads SAP background-job rows from table TBTCO over RFC for one system instance and feeds them
 * into srj_jobs and into alerts. execute returns early if 10 seconds have not passed on
 * timeMinInterval. It runs the active check when its period has elapsed, then moves a [start,end]
 * minute window forward and, if still connected, stores the jobs that finished inside it. The
 * window trails the clock: it begins maxShiftMinutes back, never ends within five minutes of now,
 * and is reset if it falls more than maxShiftMinutes+2 behind. The active check stores cancelled,
 * slow and overlapping jobs, queues alerts with codes 49 and 51 to 53, and records measures. Each
 * pass collects its inserts in an SRQueryBatch keyed by system code and instance number.
 */
package com.beldelia.server.sap.job;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPJob;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.controller.RFCCaller;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SAPJobController extends RFCCaller {

  private Time timeCheckJobsSM37=new Time();

  /**
   * These are the bounds of the completed-job window. Both are equal after a reset, so the first
   * advance reads a span of exactly one period.
   */
  private SAPTime start, end;
  final private String batchKey;

  private Time timeMinInterval=new Time();
  final private long maxShiftMinutes=60;

  public SAPJobController(SAPRFCController controller) {
    super("SAPJobController", controller);
    defineCheck("sap.jobs.active", "Running and cancelled jobs", () -> Periods.SAP_SM37_BACKGROUND_JOBS.time);
    defineCheck("sap.jobs.history", "Completed-job collection", () -> Math.max(60000L, Periods.SAP_SM37_STORE_JOBS.time));
    // The batch key is the same string as the log name, so each system instance keeps its own
    // batch identity.
    batchKey = "SAPJobController_" + system.getCode() + "_" + instance.nr;

    resetStart();
  }

  private void resetStart(){
    // The time is truncated to whole minutes so that window edges fall on minute boundaries.
    LocalDateTime dt=LocalDateTime.now().minusMinutes( maxShiftMinutes ).truncatedTo(ChronoUnit.MINUTES);
    start = new SAPTime().from(dt);
    end = new SAPTime().from(dt);
  }

  private boolean increaseMinute( long period){

    // Ceiling division from milliseconds to minutes: a period of 90000 gives
    // floorDiv(-90000,60000) = -2, so the window moves 2 minutes; 60000 gives exactly 1.
    long minutes=-Math.floorDiv(-period, 60000L);

    LocalDateTime limit=LocalDateTime.now().minusMinutes(5);
    LocalDateTime want=end.date.plusMinutes(minutes);

    // The read waits until the window end is at least five minutes old. After a reset the end lies
    // 60 minutes back, and each pass catches up by one period.
    if( want.compareTo(limit) > 0 ){
      log("Read skipped End:" + want.toString() + " Limit:"+limit.toString() );
      return false;
    }

    LocalDateTime min=LocalDateTime.now().minusMinutes(maxShiftMinutes+2);

    // If the window has fallen more than 62 minutes behind, it is moved back to 60 minutes ago and
    // nothing is read on this pass.
    if( want.compareTo(min)<0 ){
      log("ERROR - Shift "+Utils.format(want)+" < "+ Utils.format(min));
      resetStart();
      return false;
    }

    // The new window starts where the last one ended. Because storeJobs uses inclusive bounds, the
    // shared boundary is read twice, and the upsert on (sid,scheduled,hash) absorbs the repeat.
    start=end.clone();
    end= new SAPTime(want);
    return true;
  }

  @Override
  public boolean execute() {

    log("Execute");

    if( !timeMinInterval.elapsed(10000) ) {
      log("Call faster than interval");
      return false;
    }

    if (timeCheckJobsSM37.elapsed(Periods.SAP_SM37_BACKGROUND_JOBS))
      collectCheck("sap.jobs.active", "Running and cancelled jobs evaluated.", () -> { checkJobsSM37RunningAndCancelled(); return true; });

    // The window is advanced before the connection check, so a disconnection discards that advance
    // and resets the window to 60 minutes back.
    if (!increaseMinute(Periods.SAP_SM37_STORE_JOBS.time)) return false;

    if (!controller.connected()) {
      resetStart();
      return false;
    }

    collectCheck("sap.jobs.history", "Completed-job collection finished for the requested interval.", () -> { storeJobs(); return true; });
    return true;
  }


    private ArrayList<SAPJob> getJobsFromRFC( String[] options ) {

    SAPRFCTableReader reader = new SAPRFCTableReader(connector);

    reader. table( SAPRFCTables.TBTCO).fields(new String[]{"SDLSTRTDT", "SDLSTRTTM",
            "STRTDATE", "STRTTIME", "ENDDATE", "ENDTIME",
            "JOBNAME", "JOBCOUNT", "STATUS", "REAXSERVER", "SDLUNAME",
            "PRDMINS", "PRDHOURS", "PRDDAYS", "PRDWEEKS", "PRDMONTHS", "PERIODIC"});

    // Each option is passed as a separate filter fragment in order, so callers provide the OR/AND
    // connectors and parentheses as entries of their own.
    for (String o : options)
            reader.filter(o);

            reader.maxRows(0);

    reader.read();

    // Callers treat null as "nothing read" and stop. An RFC Error alert with code 232 is also
    // offered.
    if (reader.error) {
      checkFailure(reader.errorText);
      log("ERROR - " + reader.errorText);
      manager.alerts.creator.offer(system, 0, 232, "RFC Error",  "Can't read Job list (sm37)", reader.errorText);
      return null;
    }

    ArrayList<SAPJob> list=new ArrayList<>();

            SAPRFCTableRow row;

    while( (row= reader.next() ) !=null ){

      SAPJob job=new SAPJob(system.id);
      job.name=row.get("JOBNAME");
      job.id=row.get("JOBCOUNT");
      // The date and time strings are joined and parsed as a single long.
      job.scheduled=Utils.toLong(row.get("SDLSTRTDT")+row.get("SDLSTRTTM"));
      job.user=row.get("SDLUNAME");
      job.setStatus( row.get("STATUS") );
      job.host=row.get("REAXSERVER");
      job.enddate=Utils.toInt( row.get("ENDDATE") );
      job.end=Utils.toLong( row.get("ENDDATE")+row.get("ENDTIME") );
      job.start=Utils.toLong( row.get("STRTDATE")+row.get("STRTTIME") );
      // The period is in seconds, with a month counted as 30 days (2592000). For example, PRDHOURS
      // 1 and PRDMINS 30 give 3600 + 1800 = 5400.
      job.period=Utils.toLongPositive(row.get("PRDMINS")) * 60 +
              Utils.toLongPositive(row.get("PRDHOURS")) * 3600 +
              Utils.toLongPositive(row.get("PRDDAYS")) * 86400 +
              Utils.toLongPositive(row.get("PRDWEEKS")) * 604800 +
              Utils.toLongPositive(row.get("PRDMONTHS")) * 2592000;

      // A job counts as periodic when its summed period is positive.
      job.periodic=job.period>0;
      job.calculateDuration();
      list.add(job);
    }

    return list;
  }

  private void storeJobs(){

    SAPTime dateStart=start.clone();
    SAPTime dateEnd=end.clone();

    ArrayList<String> options=new ArrayList<>();

    // A window inside one day needs one end-time range. Otherwise three ORed parts cover the tail
    // of the first day, any whole days between, and the head of the last day.
    if( dateStart.dayLong()==dateEnd.dayLong() ){

      options.add("( ENDDATE = '" + dateStart.day() + "' AND ENDTIME >= '" + dateStart.time() + "' AND ENDTIME <='" + dateEnd.time() + "' )");

    }else {

      options.add("( ( ENDDATE = '" + dateStart.day() + "' AND ENDTIME >= '" + dateStart.time() + "' )");

      options.add(" OR ");

      options.add("( ENDDATE > '" + dateStart.day() + "' AND ENDDATE < '" + dateEnd.day() + "' )");

      options.add(" OR ");

      options.add("( ENDDATE = '" + dateEnd.day() + "' AND ENDTIME <= '" + dateEnd.time() + "' ) )");

    }

    // This clause is appended after the parenthesised window, so the status exclusion applies to
    // the whole time condition. Rows with status A, R and Z are left to the active check.
    options.add(" AND STATUS NOT IN ('A','R','Z') ");

    log("Period:"+Periods.SAP_SM37_STORE_JOBS.time+" -- "+Utils.join(" ",options));

    ArrayList<SAPJob> list=getJobsFromRFC( options.toArray(new String[0]) );
    if( list==null )
      return;

    log("Found:"+list.size());

    checkSummary("Collected "+list.size()+" jobs for "+dateStart.dateTimeWithDash()+" to "+dateEnd.dateTimeWithDash()+".");

    // Rows are sorted by end value so that they are added to the batch in the order they finished.
    list.sort(new Comparator<SAPJob>() {
      @Override
      public int compare(SAPJob o1, SAPJob o2) {
        return Long.compare(o1.end, o2.end);
      }
    });

    SRQueryBatch queryBatch=new SRQueryBatch(batchKey);
    for( SAPJob job:list )
      addToDB(job, queryBatch);

    manager.dbJobs.queue(queryBatch);
    list=null;
  }

  private void log(String s) {
    SRFileLogger.logDaily("SAPJobController_" + system.getCode() + "_" + instance.nr, s);
  }

  private void checkJobsSM37RunningAndCancelled(){

    DateTimeFormatter fmt = DateTimeFormatter.ofPattern( "yyyyMMdd" );
    String dateDS=LocalDate.now().minusDays(1).format(fmt);

    // The read gets cancelled rows ending since yesterday and R/Z rows started since yesterday.
    // Rows with status Y scheduled since yesterday are added only when reporting was requested for
    // sap.jobs.active.
    ArrayList<SAPJob> list=getJobsFromRFC( new String[] {
            "( ENDDATE >= '"+dateDS+"' AND STATUS IN ('A') )"," OR ",
            "( STRTDATE >= '"+dateDS+"' AND STATUS IN ('R','Z') )" + (reportingRequested("sap.jobs.active")
                ? " OR ( SDLSTRTDT >= '"+dateDS+"' AND STATUS = 'Y' )" : "")
    });
    if( list==null )
      return;

    checkSummary("Checked "+list.size()+" running, ready or cancelled jobs in the window beginning "+dateDS+".");

    String window = "window begins previous calendar day";
    measure("job_running", window, list.stream().filter(SAPJob::running).count());
    measure("job_cancelled_snapshot", window, list.stream().filter(SAPJob::cancelled).count());
    if (reportingRequested("sap.jobs.active"))
      measure("job_ready", window, list.stream().filter(j -> j.status == SAPJob.STATUS_READY).count());
    long nowEpoch = System.currentTimeMillis();
    // The longest running time is measured in seconds from startEpoch. Rows with no start epoch or
    // a start in the future are ignored, and the result is 0 when no row qualifies.
    measure("job_longest_seconds", window + "; server timezone assumed", list.stream()
        .filter(j -> j.running() && j.startEpoch > 0 && j.startEpoch <= nowEpoch)
        .mapToLong(j -> (nowEpoch - j.startEpoch) / 1000).max().orElse(0));

    HashMap<Long,SAPJob> overlappedJobs=new HashMap<>();

    AlertSetting alertDelay=AlertSettings.get(system, 53 );

    // The cancellation alert level is computed once, for a count of 1, and reused for every
    // cancelled job.
    byte alertCancel= AlertSettings.get(system, 49).getType( 1 );

    SRQueryBatch queryBatch=new SRQueryBatch(batchKey);

    for( SAPJob job:list ){

      // Ready rows only feed the job_ready measure and take no part in alerts or storage.
      if( job.status==SAPJob.STATUS_READY )
        continue;

      if( job.cancelled() ){

        addToDB(job, queryBatch);

        // Only non-periodic cancellations alert here. Periodic ones are stored with their period
        // and rated by the cancellation-rate check over srj_jobs.
        if( !job.periodic && alertCancel>0 ){
          String t=job.name+" ["+job.host+"] - "+job.end ;
          manager.alerts.creator.queue(system,alertCancel, 49,"SAP Job Cancelled",t,"");
        }

        continue;
      }

      // The delay check applies to every non-ready, non-cancelled row, including rows that are not
      // running.
      byte alertDelayType=alertDelay.getType( job.delay );
      if( alertDelayType>0 ){
        manager.alerts.creator.queue(system,alertDelayType,53,"SAP Job Delay","Delayed job",job.name+" is delayed "+job.delay+" seconds");
        log("ERROR - DELAY ALERT - Delay:"+job.delay+" AS.Info:"+alertDelay.info+"AS.Warning:"+alertDelay.warning+" AS.Fatal:"+alertDelay.fatal+" AS.Code:"+alertDelay.code);
      }

      if( !job.running() )
        continue;

      AlertSetting alert=AlertSettings.get(system, 51 );
      byte level=alert.getType( job.duration );
      if( level>0 ){
        String d=job.name;
        manager.alerts.creator.queue(system,level, 51,"SAP Job execution time exceeded",d,job.duration+" seconds");
        addToDB(job, queryBatch);
      }

      // Two running periodic rows with the same name but different hashes count as overlapping.
      // Each pair is found once from each side, and keying the map by hash keeps each job only
      // once.
      if( job.periodic ){

        for( SAPJob j2:list ){

          if( !j2.periodic || !j2.running() )
            continue;

          if( job.hash()==j2.hash() )
            continue;

          if( job.name.equals(j2.name) ){
            overlappedJobs.put(job.hash(),job);
            overlappedJobs.put(j2.hash(),j2);

            SRFileLogger.logDaily("JobOverlap","SID:"+instance.system().getCode()+"Host:"+instance.hostName()+" J1n:"+job.name+" J2n:"+j2.name+" J1h:"+job.hash()+" J2h:"+j2.hash()+"J1u:"+job.user+" J2u:"+j2.user+"J1s:"+job.scheduled+" J2s:"+j2.scheduled+"J1ID:"+job.id+" J2ID:"+j2.id+"" );

          }
        }
      }

    }//for( list )


    // Each overlapping job is stored and alerted once per pass, however many partners it has.
    for( Map.Entry<Long,SAPJob> e:overlappedJobs.entrySet()){
      SAPJob job=e.getValue();
      overlapped( job, queryBatch );
    }

    manager.dbJobs.queue(queryBatch);
    list=null;
    overlappedJobs=null;

  }

  private void overlapped(SAPJob job, SRQueryBatch queryBatch){

    // Once set, the flag persists because the upsert keeps MAX of the stored and new overlapped
    // values.
    job.overlapped=1;

    addToDB(job, queryBatch );

    String t=job.name;
    String d="Hash:"+job.hash()+" ID:"+job.id+" User:"+job.user+" Scheduled:"+job.scheduled;

    byte level= AlertSettings.get(system, 52).getType( 1 );
    if( level>0 )
      manager.alerts.creator.queue(system,level, 52,"SAP Job Overlapped",t,d);

    }

  private void addToDB(SAPJob job, SRQueryBatch queryBatch){

    // The statement text is set only by the first add; later rows bind their 24 values to the same
    // insert. On a (sid,scheduled,hash) conflict the existing row is updated, leaving sid,
    // scheduled, hash and the instance columns unchanged.
    if( queryBatch.sql.isEmpty() ){
      queryBatch.sql="INSERT INTO srj_jobs(saved,sid, scode, inr, hid, iid, jid, name, period, duration, " +
              "delay, scheduled, started,startepoch, enddate,end,endepoch, periodic,  status, user, " +
              "program, host,overlapped, hash) " +
              " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
              "on conflict(sid,scheduled,hash) DO UPDATE " +
              "SET  saved=excluded.saved, jid=excluded.jid, name=excluded.name, period=excluded.period, duration=excluded.duration, delay=excluded.delay, started=excluded.started, startepoch=excluded.startepoch, enddate=excluded.enddate, end=excluded.end, endepoch=excluded.endepoch, periodic=excluded.periodic, status=excluded.status, user=excluded.user, program=excluded.program, host=excluded.host, overlapped=MAX(srj_jobs.overlapped, excluded.overlapped)";
    }

    queryBatch.add(
            new SRQuery("",System.currentTimeMillis(),
                    instance.SID,instance.sCode(),instance.nr,instance.hostID(),instance.id,
                    job.id,job.name,job.period,job.duration,job.delay,job.scheduled,
                    job.start,job.startEpoch,job.enddate,job.end,job.endEpoch,job.periodic?1:0,
                    job.statusStr,job.user,job.program,job.host,
                    job.overlapped,job.hash()
            )
    );

  }

}
