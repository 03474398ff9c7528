/*
 * Builds the monthly PDF report for one SAP system from asynchronous callbacks. create resets the
 * run and resolves the report's database row id. It then queues RFC requests for system
 * information, transaction aggregates and user workload, registers the report frames and loads the
 * user list; when that list arrives, every frame is loaded. The callbacks record progress or
 * errors in the shared steps map, and several of them call check. check builds the PDF only once
 * the three RFC steps and every frame key are at status 99, 50 or 9. createPDF draws the collected
 * tables, charts and frame items, saves the file, marks the run completed and can mail the report.
 */
package com.beldelia.server.sap.report;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.pdf.PDFChart;
import com.beldelia.common.pdf.PDFChartPie;
import com.beldelia.common.pdf.PDFTable;
import com.beldelia.common.pdf.PDFTableRow;
import com.beldelia.common.pdf.SRPDF;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SAPSystemInformation;
import com.beldelia.common.sap.rfc.SRSAPTransaction;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.SRProgress;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.Settings;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the per-run state that create resets and the callbacks fill: step progress, finished
 * tables and charts, and the frame objects that build the other report sections.
 */
public class SAPReportCreator {
    private SAPSystem system;
    /**
     * Progress per step name. Status 1 is set for value 0, 50 and 99 count as loaded, and 9 marks
     * a failed step, as set by progress and error and read by stepLoaded and check.
     */
    private ConcurrentHashMap<String, SRProgress> steps = new ConcurrentHashMap<String, SRProgress>();

    SAPRFCController rfc;
    /**
     * Caps the rows of every table built in this class; the pie charts still cover all entries.
     */
    private final int maxRows = 30;
    /**
     * Finished tables keyed by the names createContent reads back; cleared at the start of each
     * run.
     */
    private ConcurrentHashMap<String, PDFTable> tables = new ConcurrentHashMap<String, PDFTable>();
    private ConcurrentHashMap<String, PDFChart> charts = new ConcurrentHashMap<String, PDFChart>();
    /**
     * Report sections keyed by the names that createContent fetches items from; create puts the
     * same keys on every run, replacing the earlier instances.
     */
    private HashMap<String, SAPReportFrame> frames = new HashMap<String, SAPReportFrame>();
    public volatile boolean running = false;
    /**
     * Copied from the create argument so complete knows whether to hand the report to
     * SAPReportSender.
     */
    private volatile boolean sendMail = false;
    /**
     * Returned as completed by getProgress; create sets it false and complete sets it true.
     */
    private volatile boolean pdfCreated = false;
    
    /**
     * Metadata of the current run: period, system code and name, file name, database row id and
     * status.
     */
    SAPSystemReport report = new SAPSystemReport();
    /**
     * Counts PDF builds in the current run; check stops building once it exceeds 2, so one run
     * makes at most three attempts.
     */
    private volatile int pdfTry=0;

    public SAPReportCreator(SAPSystem system) {
        this.system = system;
    }

    public void tick() {
        
    }

    /**
     * Controller resolved by the latest create call; null before the first one.
     */
    public SAPRFCController rfc(){
        return rfc;
    }
    /**
     * Translates the report labels; create loads its language from the sapreportlanguage setting
     * on every run.
     */
    private SAPReportTranslator T = new SAPReportTranslator();

    public SAPReportTranslator translator() {
        return T;
    }

    public int maxRows() {
        return maxRows;
    }

    /**
     * System details filled by both system-information callbacks and drawn later by
     * systemInformationTable.
     */
    private SAPSystemInformation sapinfo = new SAPSystemInformation();

    /**
     * Starts a run and returns success JSON once the requests are queued; the results arrive later
     * through callbacks. Without a connected RFC it returns an error JSON before any run state is
     * changed.
     */
    public synchronized String create(String period, boolean sendMail) {
        T.load(Settings.get("sapreportlanguage"));

        pdfTry=0;

        rfc = system.getConnectedRFC();
        if (rfc == null) {
            return JsonUtils.error("There is no RFC connection to any of SAP instance");
        }

        pdfCreated = false;
        // period must be set before fileName and setReportID, because both use it. fileName must
        // be set before setReportID, because its insert stores the file name.
        report.period(period);
        report.sid = system.id;
        report.scode = system.getCode();
        report.sname = system.name;
        report.fileName("SAPSystemReport_" + system.id + "_" + system.getCode() + "_" + period + ".pdf");
        report.id = setReportID();
        
        this.sendMail = sendMail;
        running = true;
        steps.clear();
        tables.clear();
        
        // status writes to the sap_reports row, so it needs the report.id resolved above.
        status("started");
        progress("start", "Date:" + period, 100);

        // The pdf step starts at value 0 and status 1. check reads this entry without a null test,
        // so it must exist before any callback can reach check.
        progress("pdf", "Creating pdf", 0);

        // Removes the step rows stored for this report id by an earlier run and clears its mail
        // errors, so the stored state reflects only this run.
        system.manager().database.queue(new SRQuery("delete from sap_report_steps where rid=?",report.id));
        system.manager().database.queue(new SRQuery("update sap_reports set mailsenderrors='' where id=?",report.id));

        // Each load only queues RFC requests; their listeners parse the replies later and fill
        // tables, charts and sapinfo.
        loadSystemInfo();
        loadTransactions();
        loadUserWorkload();

        // Frames must be in the map before loadUsers, because usersLoaded calls load on each
        // registered frame and loaded waits for each frame's key.
        frames.put("Tasks", new SAPReportTasks(this));
        frames.put("timedistribution", new SAPReportTimeDistribution(this));

        frames.put("Memory usage", new SAPReportMemoryUsage(this));
        frames.put("Users", new SAPReportInactiveUsers(this));
        frames.put("UserLicenses", new SAPReportUserLicenses(this));
        frames.put("UsersWithAdminProfile", new SAPReportAdminUsers(this));
        frames.put("Host CPU Memory", new SAPReportHostCPUMemory(this));
        frames.put("SAP Security Certificates", new SAPReportSAPLicenses(this));

        loadUsers();

        return JsonUtils.success();
    }

    private SAPReportUsers userList;

    /**
     * Loads the user list that frames read through users(); the listener passes its result on to
     * usersLoaded.
     */
    private void loadUsers() {
        progress("users", "Getting data...", 0);
       
        userList = new SAPReportUsers(system);
        userList.load(rfc, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                return usersLoaded(result);
            }
        });
    }

    /**
     * On error the users step is marked failed and no frame is loaded. Otherwise every registered
     * frame loads, then the users step goes to 100, which gives status 99.
     */
    private boolean usersLoaded(CallResult result){
        if (result.error) {
            return error("users", result.message);
        }
        for (SAPReportFrame f : frames.values()) {
            f.load();
        }

        progress("users", "completed", 100d);
        return true;
    }

    /**
     * Queues two independent requests whose replies both feed sapinfo. SDF_CCMS_GET_SYSTEM_INFO
     * supplies release and product, and RFC_SYSTEM_INFO supplies the host, database, kernel and OS
     * details. An exception in either listener is recorded as a System Information error.
     */
    private void loadSystemInfo() {

        progress("System Information", "Getting data...", 0);

        progress("System Information", "Getting data from SDF/CCMS", 10d);

        /* CCMS */
        rfc.addRequest(new RFCRequest(SAPRFCFunctions.SDF_CCMS_GET_SYSTEM_INFO, new RFCRequestListener() {

            @Override
            public boolean completed(RFCRequest request) {
                try {
                    return systemInformationLoadedCCMS(request);
                } catch (Exception ex) {
                    return error("System Information", ex.getMessage());
                }
            }
        }).param("INST_COREINFO_ONLY", "X").param("NO_INSTANCE_INFO", "X").enableTables("SYS_INFO"));

        /* RFC system info */
        rfc.addRequest(new RFCRequest(SAPRFCFunctions.RFC_SYSTEM_INFO, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest request) {
                try {
                    return systemInformationLoaded(request);
                } catch (Exception ex) {
                    return error("System Information", ex.getMessage());
                }
            }
        }));
    }

    /**
     * Reads the RFCSI_EXPORT structure. The release is taken here only while it is still blank, so
     * a value already set from the CCMS reply is kept. Status 50 makes stepLoaded treat the step
     * as loaded although its value is only 50.
     */
    private boolean systemInformationLoaded(RFCRequest request) {

        if (request.error) {
            return error("System Information", request.errorText);
        }

        progress("System Information", "Parsing data", 10d);

        sapinfo.os = request.function.get("RFCSI_EXPORT.RFCOPSYS");
        sapinfo.kernelVersion = request.function.get("RFCSI_EXPORT.RFCKERNRL");
        sapinfo.databaseType = request.function.get("RFCSI_EXPORT.RFCDBSYS");
        sapinfo.databaseName = request.function.get("RFCSI_EXPORT.RFCDATABS");
        sapinfo.instance = request.function.get("RFCSI_EXPORT.RFCDEST");
        if (sapinfo.release.isBlank()) {
            sapinfo.release = request.function.get("RFCSI_EXPORT.RFCSAPRL");
        }
        sapinfo.databaseHost = request.function.get("RFCSI_EXPORT.RFCDBHOST");

        progress("System Information", "Loaded", 50d, (byte) 50);

        return true;
    }

    /**
     * Only rows with a blank STEP column are used. Among those, TCODE SYS RELEASE supplies the
     * release while it is still blank, and COMPONENT VERSION supplies the product. The progress
     * call here leaves the step's status unchanged and no check follows, so only
     * systemInformationLoaded marks the step loaded.
     */
    private boolean systemInformationLoadedCCMS(RFCRequest request) {

        if (request.error) {
            return error("System Information", request.errorText);
        }

        JCoTable table = request.function.table("SYS_INFO");
        if (table == null) {
            return error("System Information", "Cannot get table:SYS_INFO");
        }

        progress("System Information", "Parsing data", 20d);

        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);
            String tcode = table.getString("TCODE");

            if (!table.getString("STEP").isBlank()) {
                continue;
            }

            String comm = table.getString("COMM");

            switch (tcode) {

                case "SYS RELEASE":
                    if (sapinfo.release.isBlank()) {
                        sapinfo.release = comm;
                    }
                    break;
                case "COMPONENT VERSION":
                    sapinfo.product = comm;
                    break;
            }

        }

        return true;
    }

    /**
     * Asks SWNC_COLLECTOR_GET_AGGREGATES for the monthly TOTAL aggregates, with -01 appended to
     * the period as the start, and returns the USERTCODE table.
     */
    private void loadTransactions() {

        progress("Transaction Times", "Getting data...", 0);

        rfc.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES, new RFCRequestListener() {

            @Override
            public boolean completed(RFCRequest request) {
                try {
                    return transactionsLoaded(request);
                } catch (Exception ex) {
                    return error("Transaction Times", ex.getMessage());
                }
            }
        }).param("COMPONENT", "TOTAL").param("PERIODSTRT", report.period() + "-01").param("PERIODTYPE", "M").enableTables("USERTCODE"));

    }

    /**
     * Builds one SRSAPTransaction per USERTCODE row, then merges rows that share the key set by
     * parse, summing their times and steps. Averages are recomputed after each merge using integer
     * division. For example, rows with response times 4000 and 2000 and steps 2 and 1 give 6000
     * over 3 steps, an average of 2000. A merged step total of zero makes the division throw, and
     * the listener records that as a Transaction Times error.
     */
    private boolean transactionsLoaded(RFCRequest request) {

        if (request.error) {
            return error("Transaction Times", request.errorText);
        }
        JCoTable table = request.function.table("USERTCODE");
        if (table == null) {
            return error("Transaction Times", "Cannot get table");
        }

        progress("Transaction Times", "Parsing data", 10d);

        ArrayList<SRSAPTransaction> list = new ArrayList<SRSAPTransaction>();

        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);
            String id = table.getString("ENTRY_ID");

            SRSAPTransaction t = new SRSAPTransaction();
            t.parse(id);
            t.user = table.getString("ACCOUNT");
            t.responseTime = table.getLong("RESPTI");
            t.processingTime = table.getLong("PROCTI");
            t.cpuTime = table.getLong("CPUTI");
            t.steps = table.getInt("COUNT");
            // The database time of a row is the sum of READSEQTI, READDIRTI and CHNGTI.
            t.dbTime = table.getLong("READSEQTI") + table.getLong("READDIRTI") + table.getLong("CHNGTI");

            list.add(t);
        }

        HashMap<String, SRSAPTransaction> map = new HashMap<String, SRSAPTransaction>();

        for (SRSAPTransaction t : list) {
            SRSAPTransaction old = map.get(t.key);
            if (old == null) {
                old = new SRSAPTransaction();
                map.put(t.key, old);
            }

            // The identity fields are overwritten by each later row with the same key, so the
            // merged entry keeps the values of the last row.
            old.user = t.user;
            old.tcode = t.tcode;
            old.job = t.job;
            old.type = t.type;
            old.responseTime += t.responseTime;
            old.processingTime += t.processingTime;
            old.cpuTime += t.cpuTime;
            old.dbTime += t.dbTime;
            old.steps += t.steps;

            old.averageResponseTime = old.responseTime / old.steps;
            old.averageCPUTime = old.cpuTime / old.steps;
            old.averageDBTime = old.dbTime / old.steps;

        }

        // transactionTable and transactionAverageTable also store their matching pie charts in
        // charts.
        tables.put("transactions", transactionTable(map));
        tables.put("transactionsaverage", transactionAverageTable(map));

        // Status 50 lets stepLoaded treat the step as loaded; check then builds the PDF if every
        // other required step is ready too.
        progress("Transaction Times", "Table created", 50d, (byte) 50);
        check();
        return true;
    }

    /**
     * Sorts by total response time, highest first; the table takes at most maxRows rows from that
     * order.
     */
    private PDFTable transactionTable(HashMap<String, SRSAPTransaction> map) {
        PDFTable table = new PDFTable();

        table.heading(T.t("Top transactions running in SAP system in total"))
                .addColumnn(T.t("Transaction"), 300, (byte) 2)
                .addColumnn(T.t("Response Time") + " (" + T.t("s") + ")", 130, (byte) 1)
                .addColumnn(T.t("CPU Time") + " (" + T.t("s") + ")", 130, (byte) 1)
                .addColumnn(T.t("Database Time") + " (" + T.t("s") + ")", 130, (byte) 1)
                .addColumnn(T.t("Steps"), 80, (byte) 1);

        table.fontSize(8);

        ArrayList<SRSAPTransaction> list = new ArrayList<SRSAPTransaction>(map.values());

        list.sort(new Comparator<SRSAPTransaction>() {
            @Override
            public int compare(SRSAPTransaction t1, SRSAPTransaction t2) {
                return Long.compare(t2.responseTime, t1.responseTime);
            }
        });

        for (int i = 0; i < list.size() && i < maxRows; i++) {
            SRSAPTransaction t = list.get(i);
            PDFTableRow row = new PDFTableRow();
            String tcode = t.tcode;
            // The job is appended only when it is present and differs from tcode; for example,
            // tcode A with job B shows as A (B).
            if (!t.job.isBlank() && !t.tcode.equals(t.job)) {
                tcode += " (" + t.job + ")";
            }
            row.add(Utils.cut(tcode, 60));
            // Dividing by 1000 brings the values to the seconds unit named in the column headings.
            // Long division drops the remainder, so 1999 shows as 1.
            row.add(t.responseTime / 1000);
            row.add(t.cpuTime / 1000);
            row.add(t.dbTime / 1000);
            row.add(t.steps);

            table.addRow(row);
        }

        long responses = 0;
        PDFChartPie chart = new PDFChartPie(10, 400, 400, T.t("Top transactions running in SAP system in total"));

        // The first ten entries in sort order become their own slices. All later entries are
        // summed into one Others slice, which is added only when that sum is positive; with 12
        // entries, entries 11 and 12 form Others.
        for (int i = 0; i < list.size(); i++) {
            SRSAPTransaction t = list.get(i);

            if (i < 10) {
                chart.add(t.tcode, t.responseTime / 1000);
            } else {
                responses += t.responseTime;
            }

        }
        if (responses > 0) {
            chart.add(T.t("Others"), responses / 1000);
        }

        charts.put("transactiontimes", chart);

        return table;
    }

    /**
     * Uses the same layout and slicing as transactionTable, but orders and shows the averages; its
     * chart is stored under transactiontimesaverage.
     */
    private PDFTable transactionAverageTable(HashMap<String, SRSAPTransaction> map) {
        PDFTable table = new PDFTable();

        table.heading(T.t("Top transactions running in SAP system in average"))
                .addColumnn(T.t("Transaction"), 300, (byte) 2)
                .addColumnn(T.t("Average Response Time") + " (" + T.t("s") + ")", 130, (byte) 1)
                .addColumnn(T.t("Average CPU Time") + " (" + T.t("s") + ")", 130, (byte) 1)
                .addColumnn(T.t("Average Database Time") + " (" + T.t("s") + ")", 150, (byte) 1)
                .addColumnn(T.t("Steps"), 70, (byte) 1);

        table.fontSize(8);

        ArrayList<SRSAPTransaction> list = new ArrayList<SRSAPTransaction>(map.values());

        list.sort(new Comparator<SRSAPTransaction>() {
            @Override
            public int compare(SRSAPTransaction t1, SRSAPTransaction t2) {
                return Long.compare(t2.averageResponseTime, t1.averageResponseTime);
            }
        });

        for (int i = 0; i < list.size() && i < maxRows; i++) {
            SRSAPTransaction t = list.get(i);
            PDFTableRow row = new PDFTableRow();

            String tcode = t.tcode;
            if (!t.job.isBlank() && !t.tcode.equals(t.job)) {
                tcode += " (" + t.job + ")";
            }

            row.add(Utils.cut(tcode, 60));
            row.add(t.averageResponseTime / 1000);
            row.add(t.averageCPUTime / 1000);
            row.add(t.averageDBTime / 1000);
            row.add(t.steps);

            table.addRow(row);
        }

        long responses = 0;
        PDFChartPie chart = new PDFChartPie(10, 400, 400, T.t("Top transactions running in SAP system in average"));

        for (int i = 0; i < list.size(); i++) {
            SRSAPTransaction t = list.get(i);

            if (i < 10) {
                chart.add(t.tcode, t.averageResponseTime / 1000);
            } else {
                responses += t.averageResponseTime;
            }

        }
        if (responses > 0) {
            chart.add(T.t("Others"), responses / 1000);
        }

        charts.put("transactiontimesaverage", chart);

        return table;
    }

    /**
     * Uses the same function and period as loadTransactions but enables the USERWORKLOAD table;
     * the two requests complete independently of each other.
     */
    private void loadUserWorkload() {

        progress("User workload", "Getting data...", 0);

        rfc.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES, new RFCRequestListener() {

            @Override
            public boolean completed(RFCRequest request) {
                try {
                    return userWorkloadLoaded(request);
                } catch (Exception ex) {
                    return error("User workload", ex.getMessage());
                }
            }
        }).param("COMPONENT", "TOTAL").param("PERIODSTRT", report.period() + "-01").param("PERIODTYPE", "M").enableTables("USERWORKLOAD"));
    }

    /**
     * Aggregates USERWORKLOAD rows by USERNAME, taking the database time from VALUE_0. Averages
     * use the same integer division as in transactionsLoaded, so a zero step total throws and is
     * recorded as a User workload error.
     */
    private boolean userWorkloadLoaded(RFCRequest request) {

        if (request.error) {
            return error("User workload", request.errorText);
        }

        JCoTable table = request.function.table("USERWORKLOAD");
        if (table == null) {
            return error("User workload", "Cannot get table");
        }

        progress("User workload", "Parsing data", 10d);

        HashMap<String, SRSAPTransaction> map = new HashMap<String, SRSAPTransaction>();

        for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);

            String username = table.getString("USERNAME");
            SRSAPTransaction old = map.get(username);

            if (old == null) {
                old = new SRSAPTransaction();
                old.user = username;
                map.put(username, old);
            }

            old.responseTime += table.getLong("RESPTI");
            old.processingTime += table.getLong("PROCTI");
            old.cpuTime += table.getLong("CPUTI");
            old.dbTime += table.getLong("VALUE_0");
            old.steps += table.getInt("COUNT");

            old.averageResponseTime = old.responseTime / old.steps;
            old.averageCPUTime = old.cpuTime / old.steps;
            old.averageDBTime = old.dbTime / old.steps;

        }

        // Both helpers store their table and chart directly in tables and charts, so nothing is
        // returned here.
        userWorkloadTable(map);
        userWorkloadAverageTable(map);

        progress("User workload", "Table created", 50d, (byte) 50);

        check();
        return true;
    }

    /**
     * Ranks users by total response time. The table gets at most maxRows rows, and the chart gets
     * ten slices plus an Others slice for the remaining users.
     */
    private void userWorkloadTable(HashMap<String, SRSAPTransaction> map) {

        ArrayList<SRSAPTransaction> list = new ArrayList<SRSAPTransaction>(map.values());

        list.sort(new Comparator<SRSAPTransaction>() {
            @Override
            public int compare(SRSAPTransaction a1, SRSAPTransaction a2) {
                return Long.compare(a2.responseTime, a1.responseTime);
            }
        });
        PDFTable table = new PDFTable();

        table.heading(T.t("Top users by total workload on SAP system"))
                .addColumnn(T.t("User name"), 200, (byte) 2)
                .addColumnn(T.t("Response Time") + " (" + T.t("s") + ")", 120, (byte) 1)
                .addColumnn(T.t("CPU Time") + " (" + T.t("s") + ")", 120, (byte) 1)
                .addColumnn(T.t("Database Time") + " (" + T.t("s") + ")", 120, (byte) 1)
                .addColumnn(T.t("Steps"), 80, (byte) 1);

        for (int i = 0; i < list.size() && i < maxRows; i++) {
            SRSAPTransaction t = list.get(i);
            PDFTableRow row = new PDFTableRow();
            row.add(t.user);
            row.add(t.responseTime / 1000);
            row.add(t.cpuTime / 1000);
            row.add(t.dbTime / 1000);
            row.add(t.steps);

            table.addRow(row);
        }
        tables.put("userworkload", table);

        long responses = 0;
        PDFChartPie chart = new PDFChartPie(10, 400, 400, T.t("Top users by total workload on SAP system"));

        for (int i = 0; i < list.size(); i++) {
            SRSAPTransaction t = list.get(i);
            if (i < 10) {
                chart.add(t.user, t.responseTime / 1000);
            } else {
                responses += t.responseTime;
            }
        }
        if (responses > 0) {
            chart.add(T.t("Others"), responses / 1000);
        }

        charts.put("userworkload", chart);
    }

    private void userWorkloadAverageTable(HashMap<String, SRSAPTransaction> map) {

        ArrayList<SRSAPTransaction> list = new ArrayList<SRSAPTransaction>(map.values());

        list.sort(new Comparator<SRSAPTransaction>() {
            @Override
            public int compare(SRSAPTransaction a1, SRSAPTransaction a2) {
                return Long.compare(a2.averageResponseTime, a1.averageResponseTime);
            }
        });
        PDFTable table = new PDFTable();

        table.heading(T.t("Top users by average workload on SAP system"))
                .addColumnn(T.t("User name"), 200, (byte) 2)
                .addColumnn(T.t("Average Response Time") + " (" + T.t("s") + ")", 150, (byte) 1)
                .addColumnn(T.t("Average CPU Time") + " (" + T.t("s") + ")", 150, (byte) 1)
                .addColumnn(T.t("Average Database Time") + " (" + T.t("s") + ")", 150, (byte) 1)
                .addColumnn(T.t("Steps"), 80, (byte) 1);

        for (int i = 0; i < list.size() && i < maxRows; i++) {
            SRSAPTransaction t = list.get(i);

            // Recomputes the average from the totals, giving the same value already set in
            // userWorkloadLoaded.
            t.averageResponseTime = t.responseTime / t.steps;

            PDFTableRow row = new PDFTableRow();
            row.add(t.user);
            row.add(t.averageResponseTime / 1000);
            row.add(t.averageCPUTime / 1000);
            row.add(t.averageDBTime / 1000);
            row.add(t.steps);

            table.addRow(row);
        }
        tables.put("userworkloadaverage", table);

        long responses = 0;
        PDFChartPie chart = new PDFChartPie(10, 400, 400, T.t("Top users by average workload on SAP system"));

        // Unlike the table, these slices use averageResponseTime without dividing it by 1000.
        for (int i = 0; i < list.size(); i++) {
            SRSAPTransaction t = list.get(i);
            if (i < 10) {
                chart.add(t.user, t.averageResponseTime);
            } else {
                responses += t.averageResponseTime;
            }
        }
        if (responses > 0) {
            chart.add(T.t("Others"), responses);
        }

        charts.put("userworkloadaverage", chart);
    }

    /** The stored report of this system for the period given (sap_reports), or an error when there is none. */
    public String getReport(String args) {
        // args is used as the period, and only the first matching row is read. fileexist tells
        // whether the PDF named in the row is present in Data.SAPReportDir.
        SRJson json = new SRJson();

        GenericTable data = system.manager().database.getData(
            "select id,period,status,filename,created,sent,mails,mailsenderrors from sap_reports where sid=? and period=?", system.id, args);
        if (data.error) return JsonUtils.error(data.errorMessage);
        if (!data.next()) return JsonUtils.error("Report is not found");

        String filename = data.getString("filename");
        json.add("id", data.getLong("id"));
        json.add("sid", system.id);
        json.add("period", data.getString("period"));
        json.add("status", data.getString("status"));
        json.add("filename", filename);
        json.add("fileexist", Utils.fileExist(Data.SAPReportDir + "/" + filename));
        json.add("folder", Data.SAPReportDir);
        json.add("created", data.getLong("created"));
        json.add("sent", data.getLong("sent"));
        json.add("mails", data.getString("mails"));
        json.add("mailsenderrors", data.getString("mailsenderrors"));

        return json.toString();
    }

    /**
     * Called only from check. pdfTry is incremented first, so failed attempts count toward the
     * limit. A font load failure or an exception marks the pdf step failed and sets the report
     * status to error. After that, check builds nothing more until create starts a new run.
     */
    private boolean createPDF() {
        pdfTry++;

        progress("pdf", "Creating pdf", 0);
        
        SRPDF pdf = new SRPDF("www/assets/fonts");

        CallResult r = pdf.loadFonts();
        if (r.error) {
            error("pdf", r.message);
            status("error");
            return false;
        }

        try {
            pdf.createInfo("BeldeLia SAP System Montly Report - " + report.period());

            if (!Utils.createFolderIfNotExist(Data.SAPReportDir)) {
                return error("pdf", "Cannot create folder " + Data.SAPReportDir);
            }
            
            // createContent draws and closes the document before save writes it, and complete runs
            // only after a successful save.
            createContent(pdf);
            pdf.save(Data.SAPReportDir + "/" + report.fileName());            
            complete();
            return true;
        } catch (Exception ex) {
            Debugger.error("Create PDF Error " + report.scode + " " + report.period() + " - " + Utils.exception(ex));

            error("pdf", ex.getMessage());
            status("error");
            return false;
        }
    }

    /**
     * Two unlabelled columns of label and value; the Database row is added only when the type or
     * the name is present.
     */
    private PDFTable systemInformationTable() {

        PDFTable table = new PDFTable();
        table.noHeader().noBorder()
                .addColumnn("", 200, (byte) 2)
                .addColumnn("", 200, (byte) 2);

        table.addRow(T.t("SAP Product name"), sapinfo.product);
        table.addRow(T.t("Release"), sapinfo.release);
        table.addRow(T.t("Kernel version"), sapinfo.kernelVersion);
        table.addRow(T.t("Server"), sapinfo.instance);
        table.addRow(T.t("Operating system"), sapinfo.os);
        if (!sapinfo.databaseType.isBlank() || !sapinfo.databaseName.isBlank()) {
            table.addRow(T.t("Database"), sapinfo.databaseName + " (" + sapinfo.databaseType + " - " + sapinfo.databaseHost + ") ");
        }

        return table;
    }

    /**
     * Draws the sections in a fixed order. Frame items are fetched by key and cast to a table or
     * chart. Only the Host CPU Memory charts go through drawChart, which skips a missing chart.
     */
    private void createContent(SRPDF pdf) throws Exception {

        PDFTable transactions = tables.get("transactions");
        PDFTable transactionsaverage = tables.get("transactionsaverage");

        pdf.createPage();
        pdf.addImage("www/images/logo.png", 100, 35);
        pdf.h1(T.t("SAP System Report"), true);
        pdf.h2(report.month(), true);
        pdf.h2(system.getCode() + " - " + system.name, true);

        pdf.addY(20, 0);
        pdf.drawTable(systemInformationTable());

        pdf.newPage();
        pdf.drawTable((PDFTable) frames.get("Tasks").getItem("table")).newPage();
        pdf.drawChart((PDFChart) frames.get("Tasks").getItem("chart")).newPage();

        progress("Transaction Times", "drawing total table", 60d);
        pdf.drawTable(transactions);
        progress("Transaction Times", "drawing average table", 70d);
        pdf.drawChart((PDFChartPie) charts.get("transactiontimes"));
        pdf.newPage();
        pdf.drawTable(transactionsaverage);
        pdf.drawChart((PDFChartPie) charts.get("transactiontimesaverage"));
        pdf.newPage();

        progress("User workload", "drawing total table", 60d);
        pdf.drawTable(tables.get("userworkload"));
        pdf.drawChart((PDFChartPie) charts.get("userworkload"));
        pdf.newPage();
        progress("User workload", "drawing average table", 70d);
        pdf.drawTable(tables.get("userworkloadaverage"));
        pdf.drawChart((PDFChartPie) charts.get("userworkloadaverage"));

        pdf.newPage();

        pdf.drawTable((PDFTable) frames.get("timedistribution").getItem("tableresponsetime")).newPage();
        pdf.drawChart((PDFChart) frames.get("timedistribution").getItem("chartresponsetime")).newPage();


        pdf.drawTable((PDFTable) frames.get("Memory usage").getItem("table-transaction-average")).newPage();
        pdf.drawChart((PDFChart) frames.get("Memory usage").getItem("chart-transaction-average")).newPage();
        pdf.drawTable((PDFTable) frames.get("Memory usage").getItem("table-user-average")).newPage();
        pdf.drawChart((PDFChart) frames.get("Memory usage").getItem("chart-user-average")).newPage();

        pdf.drawTable((PDFTable) frames.get("Memory usage").getItem("table-transaction-max")).newPage();
        pdf.drawChart((PDFChart) frames.get("Memory usage").getItem("chart-transaction-max")).newPage();
        pdf.drawTable((PDFTable) frames.get("Memory usage").getItem("table-user-max")).newPage();
        pdf.drawChart((PDFChart) frames.get("Memory usage").getItem("chart-user-max")).newPage();

        drawChart(pdf, "Host CPU Memory", "chartcpuaverage", false);
        drawChart(pdf, "Host CPU Memory", "chartcpumax", true);
        drawChart(pdf, "Host CPU Memory", "chartmemoryaverage", false);
        drawChart(pdf, "Host CPU Memory", "chartmemorymax", true);



        pdf.drawTable((PDFTable) frames.get("SAP Security Certificates").getItem("table")).newPage();
        pdf.drawChart((PDFChart) frames.get("UserLicenses").getItem("chart")).newPage();

        pdf.drawTable((PDFTable) frames.get("Users").getItem("table-inactive-dialog")).newPage();

        pdf.drawTable((PDFTable) frames.get("Users").getItem("table-inactive-service")).newPage();

        pdf.drawTable((PDFTable) frames.get("Users").getItem("table-locked-valid")).newPage();

        pdf.drawTable((PDFTable) frames.get("UsersWithAdminProfile").getItem("table"));

        pdf.close();

    }

    /**
     * Skips keys the frame did not provide. newpage decides whether a page break follows, so the
     * average and maximum charts of one kind share a page.
     */
    private void drawChart(SRPDF pdf, String frame, String key, boolean newpage) {
        PDFChart chart = (PDFChart) frames.get(frame).getItem(key);

        if (chart == null) {
            return;
        }

        pdf.drawChart(chart);

        if (newpage) {
            pdf.newPage();
        }
    }

    /**
     * Marks the step failed with status 9, then records a row in sap_report_steps and a daily log
     * line. It then calls check, because a failed step counts as loaded and the PDF can still be
     * built from the remaining steps. Returns false so listeners can return its result directly.
     */
    public boolean error(String key, String errorText) {
        SRProgress p = steps.get(key);
        if (p == null) {
            p = new SRProgress(errorText, -1);
        } else {
            p.text = errorText;
        }
        p.status = 9;

        long created = System.currentTimeMillis();

        SRQuery query = new SRQuery("insert into sap_report_steps(rid,sid,scode,sname,period,step,status,message,created) values(?,?,?,?,?,?,?,?,?)", report.id, system.id, system.getCode(), system.name, report.period(), key, "error", errorText, created);
        system.manager().database.queue(query);

        SRFileLogger.logDaily("sap_report_check", "SID:" + system.getCode() + " Report ERROR ["+key+"]:" + errorText);

        check();
        return false;
    }

    /**
     * Builds the PDF when every required step is loaded, the pdf step has not failed and pdfTry is
     * at most 2. A successful build leaves the pdf step at status 99, so any later call with
     * everything loaded builds the PDF again until pdfTry passes 2.
     */
    public void check() {
        if(!loaded()){
            return;
        }

        if (steps.get("pdf").status == 9) {
            return;
        }

        if(pdfTry>2){
            return;
        }

        createPDF();

    }

    /**
     * The required steps are Transaction Times, User workload, System Information and each
     * registered frame's key; the users step is not among them.
     */
    public boolean loaded() { /* check if progress is over */

        if (!stepLoaded("Transaction Times")) {
            return false;
        }

        if (!stepLoaded("User workload")) {
            return false;
        }

        if (!stepLoaded("System Information")) {
            return false;
        }

        for (SAPReportFrame f : frames.values()) {
            if (!stepLoaded(f.key())) {
                return false;
            }
        }

        return true;
    }

    /**
     * A step not yet in the map is not loaded. Statuses 99, 50 and 9 count as loaded, so a failed
     * step does not block the report.
     */
    private boolean stepLoaded(String key) {
        SRProgress p = steps.get(key);
        if (p == null) {
            return false;
        }

        if (p.status != 99 && p.status != 9 && p.status != 50) {
            return false;
        }

        return true;
    }

    /**
     * Marks every step that has not failed as OK at 100 with status 99, so failed steps stay
     * visible in getProgress. It then sets the row status to completed and sends the mail when
     * create asked for it.
     */
    public void complete(){

        for(SRProgress p:steps.values()){
            if(p.status==9){
                continue;
            }
            p.status=99;
            p.text = "OK";
            p.value=100;
        }

        pdfCreated = true;
        status("completed");
        if(sendMail){
            new SAPReportSender(system.manager()).send(report);
        }
        SRFileLogger.logDaily("sap_report_check", "SID:" + system.getCode() + " Report COMPLETED");   
    }

    /**
     * Queues an update of the status and file name on the sap_reports row for report.id.
     */
    private void status(String status){
        report.status = status;
        SRQuery query = new SRQuery("update sap_reports set status=?,filename=? where id=?",status,report.fileName(),report.id);
        system.manager().database.queue(query);
    }

    /**
     * Reuses the sap_reports row for this system and period when one exists, that is when the id
     * is above 0. Otherwise it inserts the row with status started and reads the id back with the
     * same select.
     */
    private long setReportID(){
        long id= system.manager().database.selectID("select id from sap_reports where sid=? and period=?",system.id,report.period());
        if(id>0){
            return id;
        }

        system.manager().database.executeBlocked("insert into sap_reports(sid,scode,sname,period,status,filename,created) values(?,?,?,?,?,?,?)",
            system.id,system.getCode(),system.name,report.period(),"started",report.fileName(),System.currentTimeMillis());
     
        return system.manager().database.selectID("select id from sap_reports where sid=? and period=?",system.id,report.period());
    }

    /**
     * The argument is not used. Returns the file name, folder and completed flag, plus one entry
     * per step with its text, value and status code, in the map's iteration order.
     */
    public String getProgress(String ignore) {
        SRJson json = new SRJson();

        json.add("filename",report.fileName());
        json.add("folder", Data.SAPReportDir);
        json.add("completed", pdfCreated);

        SRJsonNode arr = json.addArray("steps");

        for (Map.Entry<String, SRProgress> e : steps.entrySet()) {
            SRProgress p = e.getValue();
            SRJsonNode node = new SRJsonNode();
            node.add("step", e.getKey());
            node.add("text", p.text);
            node.add("val", p.value);
            node.add("st", p.status);

            arr.addToArray(node);

        }

        return json.toString();
    }

    /**
     * Creates or updates the step. Value 0 sets status 1 and a value of 100 or more sets status
     * 99. Other values leave the status unchanged, so a step at status 50 stays loaded when a
     * later call reports 20.
     */
    public SRProgress progress(String key, String text, double value) {
        SRProgress p = steps.get(key);
        if (p == null) {
            p = new SRProgress(text, value);
            steps.put(key, p);
        } else {
            p.text = text;
            p.value = value;
        }

        if (p.value >= 100) {
            p.status = 99;
        }
        if (p.value == 0) {
            p.status = 1;
        }

        return p;
    }

    /**
     * Applies the text and value, then overrides whatever status the value chose; for example,
     * value 50 with status 50 marks the step loaded.
     */
    public void progress(String key, String text, double value, byte status) {
        SRProgress p = progress(key, text, value);
        p.status = status;
    }

    /**
     * Null until loadUsers has run in the first create call.
     */
    public SAPReportUsers users() {
        return userList;
    }

    public Manager manager() {
        return system.manager();
    }

}
