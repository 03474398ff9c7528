/*
 * Builds the monthly memory section of the report from one RFC call. load queues the request, and
 * the listener hands the reply to loaded, which folds each row of the returned MEMORY table into
 * per-transaction and per-user totals. Those totals are copied into four lists, two ranked by
 * average memory and two by peak memory. Each list fills one PDF table of at most maxRows rows and
 * one pie of ten slices plus an Others slice. The eight results are stored in items under fixed
 * keys for getItem, then progress is set to 50 and src.check() is called.
 */
package com.beldelia.server.sap.report;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.pdf.PDFChartPie;
import com.beldelia.common.pdf.PDFTable;
import com.beldelia.common.pdf.PDFTableRow;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SRSAPMemory;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class SAPReportMemoryUsage implements SAPReportFrame {
    private SAPReportCreator src;
    private String key="Memory usage";
    /**
     * Filled only by loaded, so getItem returns null for every key until the RFC reply has been
     * parsed.
     */
    public HashMap<String,Object> items=new HashMap<>();
    private SAPReportTranslator T;
    private int maxRows;

    public SAPReportMemoryUsage(SAPReportCreator src){
        this.src=src;
        this.T=this.src.translator();
        this.maxRows=this.src.maxRows();
    }

    @Override
    public void load() {
        src.progress(key,"Getting data...",0.0f);
        // The request is only queued here and parsed later in the listener, where any exception
        // becomes src.error for this section instead of leaving the listener. The period gets
        // "-01" appended to name the first day of the monthly (PERIODTYPE M) aggregate. MEMORY
        // must be enabled, because loaded reads that table by name.
        src.rfc().addRequest(new RFCRequest(SAPRFCFunctions.SWNC_COLLECTOR_GET_AGGREGATES, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest req) {
                try {

                    return loaded(req);
                } catch (Exception e) {
                    return src.error(key,e.getMessage());
                }
            }
        }).param("COMPONENT","TOTAL")
                .param("PERIODSTRT",this.src.report.period() + "-01")
                .param("PERIODTYPE","M")
                .enableTables(new String[]{"MEMORY"}));
    }

  
    /**
     * Returns the result of src.error on any failure, and true once all items are stored.
     */
    private boolean loaded(RFCRequest req){

        // Every failure path returns src.error's value, which then becomes the listener's result.
        if(req.error) return src.error(key,req.errorText);

       
        JCoTable tmp=req.function.table("MEMORY");


        if(tmp==null) return src.error(key,"Cannot get table");

        src.progress(key,"Parsing data",10.0f);
        PDFTable tableTopAverage=new PDFTable();
        tableTopAverage.heading(this.T.t("Top transactions by average RAM consumption"))
                .addColumnn(this.T.t("Transaction"),400,(byte)2)
                .addColumnn(this.T.t("Average")+" (KB)",120,(byte)1)
                .addColumnn(this.T.t("Max")+" (KB)",100,(byte)1)
                .addColumnn(this.T.t("Total")+" (GB)",100,(byte)3)
                .addColumnn(this.T.t("Steps"),60,(byte)1);


        PDFTable tableUserAverage=new PDFTable();
        tableUserAverage.heading(this.T.t("Top users by average RAM consumption"))
                .addColumnn(this.T.t("User"),200,(byte)2)
                .addColumnn(this.T.t("Average")+" (KB)",120,(byte)1)
                .addColumnn(this.T.t("Max")+" (KB)",100,(byte)1)
                .addColumnn(this.T.t("Total")+" (GB)",100,(byte)3)
                .addColumnn(this.T.t("Steps"),60,(byte)1);



        PDFTable tableTopMax=new PDFTable();
        tableTopMax.heading(this.T.t("Top transactions by maximum RAM consumption"))
                .addColumnn(this.T.t("Transaction"),400,(byte)2)
                .addColumnn(this.T.t("Max")+" (KB)",100,(byte)1)
                .addColumnn(this.T.t("Average")+" (KB)",120,(byte)1)
                .addColumnn(this.T.t("Total")+" (GB)",100,(byte)3)
                .addColumnn(this.T.t("Steps"),60,(byte)1);


        PDFTable tableUserMax=new PDFTable();
        tableUserMax.heading(this.T.t("Top users by maximum RAM consumption"))
                .addColumnn(this.T.t("User"),200,(byte)2)
                .addColumnn(this.T.t("Max")+" (KB)",100,(byte)1)
                .addColumnn(this.T.t("Average")+" (KB)",120,(byte)1)
                .addColumnn(this.T.t("Total")+" (GB)",100,(byte)3)
                .addColumnn(this.T.t("Steps"),60,(byte)1);



        // Transactions are keyed by the display name built below, and users by the ACCOUNT value;
        // one SRSAPMemory per key collects every matching row.
        HashMap<String,SRSAPMemory> hashTransactions=new HashMap<>();
        HashMap<String,SRSAPMemory> hashUsers=new HashMap<>();
        SRSAPMemory tmpT,tmpU;
        String X,entry,acc,report;
        long max,steps,total,démpExt;


        for(int i=0;i<tmp.getNumRows();i++){
            tmp.setRow(i);
            X="";
            report="";

            entry=tmp.getString("ENTRY_ID");

            acc=tmp.getString("ACCOUNT");

            // ENTRY_ID is read as fixed width: chars 0-39 hold the transaction and chars 40-71 the
            // report. Entries of 71 chars or fewer leave both parts blank, so they all merge under
            // the empty name.
            if(entry.length()>71){
                X=entry.substring(0,40).trim();
                report=entry.substring(40,72).trim();
            }
            // Example: "TX1" padded to 40 chars followed by "REP1" gives the key "TX1 (REP1)". A
            // report that is blank or equal to the transaction gives just "TX1".
            if(report.isBlank()||report.equals(X)){ // REPORT is blank or the same as X
                entry=X;
            }else{
                entry=X+" ("+report+")";
            }

            tmpT=hashTransactions.get(entry);
            if(tmpT==null){
                tmpT=new SRSAPMemory();
                tmpT.name=entry;
                // job keeps the report part of the row that first created this entry.
                tmpT.job=report;
                hashTransactions.put(entry,tmpT);
            }
            tmpU=hashUsers.get(acc);
            if(tmpU==null){
                tmpU=new SRSAPMemory();
                tmpU.name=acc;
                hashUsers.put(acc,tmpU);
            }

            max=tmp.getLong("MAXBYTES");
            steps=tmp.getLong("COUNTER");
            total=tmp.getLong("MEMSUM");
            démpExt=tmp.getLong("USEDBYTES");

            // Counters accumulate over all rows with the same key, and the average is recomputed
            // from the running sums each time. For example, a row with total 3000 and 2 steps
            // gives 1500; a second row with 1000 and 2 steps makes it 4000/4 = 1000. The result is
            // in whole bytes because long division truncates.
            tmpT.steps+=steps;
            tmpT.total+=total;
            tmpT.ext+=démpExt;
            tmpT.averageTotal=tmpT.total/tmpT.steps;



            tmpU.steps+=steps;
            tmpU.total+=total;
            tmpU.ext+=démpExt;
            tmpU.averageTotal=tmpU.total/tmpU.steps;

            // max holds the largest single MAXBYTES value seen for the key, not a sum.
            if(tmpT.max<max){
                tmpT.max=max;
            }
            if(tmpU.max<max){
                tmpU.max=max;
            }

        }
        // Separate lists over the same SRSAPMemory objects let each one be sorted by a different
        // field.
        ArrayList<SRSAPMemory> transactionsAverages=new ArrayList<>(hashTransactions.values());
        ArrayList<SRSAPMemory> usersAverages=new ArrayList<>(hashUsers.values());
        ArrayList<SRSAPMemory> transactionsMax=new ArrayList<>(hashTransactions.values());
        ArrayList<SRSAPMemory> usersMax=new ArrayList<>(hashUsers.values());

        // All four comparators put m2 before m1, so they sort descending and index 0 holds the
        // largest consumer.
        transactionsAverages.sort(new Comparator<SRSAPMemory>() {
            @Override
            public int compare(SRSAPMemory m1, SRSAPMemory m2) {
                return Long.compare(m2.averageTotal,m1.averageTotal);
            }
        });
        transactionsMax.sort(new Comparator<SRSAPMemory>() {
            @Override
            public int compare(SRSAPMemory m1, SRSAPMemory m2) {
                return Long.compare(m2.max,m1.max);
            }
        });

        usersAverages.sort(new Comparator<SRSAPMemory>() {
            @Override
            public int compare(SRSAPMemory m1, SRSAPMemory m2) {
                return Long.compare(m2.averageTotal,m1.averageTotal);
            }
        });

        usersMax.sort(new Comparator<SRSAPMemory>() {
            @Override
            public int compare(SRSAPMemory m1, SRSAPMemory m2) {
                return Long.compare(m2.max,m1.max);
            }
        });

        // Each pie reuses its table's heading as its title.
        PDFChartPie pieTransactionsAverage=new PDFChartPie(10,400,400,tableTopAverage.heading);
        PDFChartPie pieTransactionsMax=new PDFChartPie(10,400,400,tableTopMax.heading);
        PDFChartPie pieUsersAverage=new PDFChartPie(10,400,400,tableUserAverage.heading);
        PDFChartPie pieUsersMax=new PDFChartPie(10,400,400,tableUserMax.heading);


        PDFTableRow tmpRow;
        SRSAPMemory memory;
        // Collects the raw byte averages of entries after the tenth, so they can be shown as one
        // Others slice.
        long othersAverageTotal=0;
        for(int i=0;i<transactionsAverages.size();i++){
            memory=transactionsAverages.get(i);
            // maxRows limits only the table; this loop still walks every entry for the pie.
            if(i<this.maxRows){
                tmpRow=new PDFTableRow();
                tmpRow.add(Utils.trim(memory.name,100));

                // Byte values are shown in KB by integer division by 1024, so 1536 bytes shows as
                // 1. Totals go through Utils.toGB instead.
                tmpRow.add(memory.averageTotal/1024);
                tmpRow.add(memory.max/1024);
                tmpRow.add(Utils.toGB(memory.total));
                tmpRow.add(memory.steps);
                tableTopAverage.addRow(tmpRow);
            }
            //max entities pie
            if(i<10){
                pieTransactionsAverage.add(memory.name,memory.averageTotal/1024);
            }else{
                // Summed in bytes and divided only once afterwards, so two leftovers of 1536 bytes
                // give 3 KB rather than 1 + 1.
                othersAverageTotal+=memory.averageTotal;
            }
        }
        // The Others slice is added only when some entry past the first ten has a nonzero value,
        // so ten or fewer entries give a pie without it.
        if(othersAverageTotal>0){
            pieTransactionsAverage.add(this.T.t("Others"),othersAverageTotal/1024);
        }


        long othersMax=0;
        for(int i=0;i<transactionsMax.size();i++){
            memory=transactionsMax.get(i);
            if(i<this.maxRows){
                tmpRow=new PDFTableRow();
                tmpRow.add(Utils.trim(memory.name,100));
                tmpRow.add(memory.max/1024);
                tmpRow.add(memory.averageTotal/1024);
                tmpRow.add(Utils.toGB(memory.total));
                tmpRow.add(memory.steps);
                tableTopMax.addRow(tmpRow);
            }
            //max entities pie
            if(i<10){
                pieTransactionsMax.add(memory.name,memory.max/1024);
            }else{
                // As in the average pie, Others here adds up the peak values of the remaining
                // transactions.
                othersMax+=memory.max;
            }
        }
        if(othersMax>0){
            pieTransactionsMax.add(this.T.t("Others"),othersMax/1024);
        }


        long othersUsers=0;
        for(int i=0;i<usersAverages.size();i++){
            memory=usersAverages.get(i);
            if(i<this.maxRows){

                tmpRow=new PDFTableRow();
                // User names are added untrimmed, unlike transaction names, which are cut to 100
                // chars.
                tmpRow.add(memory.name);
                tmpRow.add(memory.averageTotal/1024); // single average value
                tmpRow.add(memory.max/1024);
                tmpRow.add(Utils.toGB(memory.total));
                tmpRow.add(memory.steps);
                tableUserAverage.addRow(tmpRow);
            }

            //max entities pie
            if(i<10){
                pieUsersAverage.add(memory.name,memory.averageTotal/1024);
            }else{
                othersUsers+=memory.averageTotal;
            }
        }
        if(othersUsers>0){
            pieUsersAverage.add(this.T.t("Others"),othersUsers/1024);
        }


        // Reused as the accumulator for the user max pie, so it must be reset after the average
        // pie.
        othersUsers=0;
        for(int i=0;i<usersMax.size();i++){
            memory=usersMax.get(i);
            if(i<this.maxRows) {
                tmpRow = new PDFTableRow();
                tmpRow.add(memory.name);
                tmpRow.add(memory.max/1024);
                tmpRow.add(memory.averageTotal/1024); // single average value
                tmpRow.add(Utils.toGB(memory.total));
                tmpRow.add(memory.steps);
                tableUserMax.addRow(tmpRow);
            }

            //max entities pie
            if(i<10){
                pieUsersMax.add(memory.name,memory.max/1024);
            }else{
                othersUsers+=memory.max;
            }
        }
        if(othersUsers>0){
            pieUsersMax.add(this.T.t("Others"),othersUsers/1024);
        }

        long usersAveragesTotal,usersMaxTotal;
        usersAveragesTotal=usersMaxTotal=0;

        // These are the only keys getItem answers, and callers must use them exactly.
        items.put("table-user-average",tableUserAverage);
        items.put("table-user-max",tableUserMax);
        items.put("table-transaction-average",tableTopAverage);
        items.put("table-transaction-max",tableTopMax);
        items.put("chart-transaction-average",pieTransactionsAverage);
        items.put("chart-transaction-max",pieTransactionsMax);
        items.put("chart-user-average",pieUsersAverage);
        items.put("chart-user-max",pieUsersMax);

        this.src.progress(key,"Table created",50.0f,(byte)50);
        this.src.check();

        return true;
    }

    /**
     * Returns null for an unknown key or before loaded has run.
     */
    @Override
    public Object getItem(String key) {
        return this.items.get(key);
    }

    @Override
    public String key() {
        return this.key;
    }
}
