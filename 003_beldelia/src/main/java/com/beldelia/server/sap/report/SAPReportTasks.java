/*
 * Builds the task workload section from one RFC call. load queues a monthly system-load request,
 * and loaded turns each TOTAL row of the T_SYSTEMLOAD export table into a task entry with its
 * average response time. Entries are sorted by that average, highest first; the first maxRows fill
 * a PDF table and the first ten a pie chart. Both are stored in items under "table" and "chart",
 * then progress is set to 50 and src.check() is called.
 */
package com.beldelia.server.sap.report;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.pdf.PDFChartPie;
import com.beldelia.common.pdf.PDFTable;
import com.beldelia.common.pdf.PDFTableRow;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SRSAPTaskTime;
import com.beldelia.common.utils.SAPUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class SAPReportTasks implements SAPReportFrame {
    private SAPReportCreator src;
    private String key="tasks";
    public HashMap<String,Object> items=new HashMap<>();
    private SAPReportTranslator T;
    private int maxRows;

    public SAPReportTasks(SAPReportCreator src){
        this.src=src;
        this.T=this.src.translator();
        this.maxRows=this.src.maxRows();
    }

    @Override
    public void load() {
        src.progress(key,"Getting data...",0.0f);
        // Parsing runs later in the listener, where any exception is reported through src.error
        // for this key. The month starts on the report period's first day ("-01"). No tables are
        // enabled, because the result is read as an export table.
        src.rfc.addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_SYSTEMLOAD, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest req) {
                try {
                    return loaded(req);
                } catch (Exception e) {
                    return src.error(key,e.getMessage());
                }
            }
        }).param("PERIODSTRT",src.report.period() + "-01")
                .param("PERIODTYPE","M")
        );
    }

 
    private boolean loaded(RFCRequest req){

        if(req.error) return src.error(key,req.errorText);

 
        // The rows are read from the function's export parameters via exportTable, not from its
        // tables.
        JCoTable tmp=req.function.exportTable("T_SYSTEMLOAD");

        if(tmp==null) return src.error(key,"Cannot get table");

        src.progress(key,"Parsing data",10.0f);

        ArrayList<SRSAPTaskTime> tasks=new ArrayList<>();
        SRSAPTaskTime time;

        for(int i=0;i<tmp.getNumRows();i++){
            tmp.setRow(i);
            // Only aggregate rows are kept and rows for single components are skipped, so each
            // task type normally appears once.
            if(tmp.getString("COMPONENT").equals("TOTAL")){
                time=new SRSAPTaskTime();
                time.taskName=tmp.getString("TASKTYPE");
                time.responseTime=tmp.getLong("RESPTI");
                time.cpuTime=tmp.getLong("CPUTI");
                time.processingTime=tmp.getLong("PROCTI");
                time.DBTime=tmp.getLong("DBTI");
                time.steps=tmp.getLong("COUNT");
                time.waitTime=tmp.getLong("QUEUETI");
                time.rfcTime=tmp.getLong("CPICTI");
                time.bytes=tmp.getLong("BYTES");
                // Long division truncates the average, so RESPTI 5001 over COUNT 2 gives 2500.
                time.averageResponseTime=time.responseTime/time.steps;
                tasks.add(time);
            }
        }

        // Sorts descending, so the task type with the slowest average response comes first in both
        // the table and the pie.
        tasks.sort(new Comparator<SRSAPTaskTime>() {
            @Override
            public int compare(SRSAPTaskTime t0, SRSAPTaskTime t1) {
                return Long.compare(t1.averageResponseTime,t0.averageResponseTime);
            }
        });
        PDFTableRow row;
        PDFTable tableWorkload=new PDFTable();

        tableWorkload.heading(this.T.t("Average workload of SAP system tasks"))
                .addColumnn(this.T.t("Task"),200,(byte)2,"Task Name")
                .addColumnn(this.T.t("Average Response Time") +" ("+this.T.t("s")+")",130,(byte)4,"Average Response Time")
                .addColumnn(this.T.t("Average CPU Time")+" ("+this.T.t("s")+")",120,(byte)4,"Average CPU Time")
                .addColumnn(this.T.t("Average Database Time")+" ("+this.T.t("s")+")",150,(byte)4,"Average Database Time")
                .addColumnn(this.T.t("Steps"),60,(byte)1,"Step Count")
                .addColumnn("Bytes (MB)",60,(byte)4,"Total Bytes");

        for(int i=0;i<tasks.size() && i<this.maxRows;i++){
            time=tasks.get(i);
            row=new PDFTableRow();
            row.add(SAPUtils.taskName(time.taskName));
            // Values are divided by 1000 for the seconds columns. Response uses the truncated
            // average, so 2500 shows as 2.5, while CPU and database times are averaged as doubles:
            // CPUTI 3001 over 2 steps gives 1.5005 before Utils.decimal formats it.
            row.add(Utils.decimal(time.averageResponseTime/1000.0));
            row.add(Utils.decimal(((double)time.cpuTime/time.steps)/1000));
            row.add(Utils.decimal(((double)time.DBTime/time.steps)/1000));
            row.add(time.steps);
            // Bytes is the summed total for the task type, not a per-step average.
            row.add(Utils.toMB(time.bytes));

            tableWorkload.addRow(row);
        }

        PDFChartPie pie=new PDFChartPie(10,400,400,tableWorkload.heading);
        // Only the top ten task types get a slice; the rest are dropped, with no Others slice as
        // in the memory section.
        for(int i=0;i<tasks.size() && i<10;i++){
            time=tasks.get(i);
            pie.add(SAPUtils.taskName(time.taskName),time.averageResponseTime/1000.0);
        }
        // getItem answers only these two keys.
        items.put("chart",pie);
        items.put("table",tableWorkload);
        this.src.progress(key,"Table created",50.0f,(byte)50);
        this.src.check();
        return true;
    }

    @Override
    public Object getItem(String key) {
        return this.items.get(key);
    }

    @Override
    public String key() {
        return this.key;
    }
}
