/*
 * Builds three PDF tables from the stored user snapshots in sr_sap_users: locked but still valid
 * users, and unlocked valid users who have been inactive for at least startDays days, split into
 * dialog (type A) and service (type S) users. load runs loadLocked and then loadInactive
 * synchronously. Each first counts the matching rows for the footer, then fetches at most 100
 * rows. Both keep only the latest snapshot of the system and skip names whitelisted for the app
 * 'inactiveusers'. The tables are stored in items under "table-locked-valid",
 * "table-inactive-dialog" and "table-inactive-service". Only the inactive path reports 50%
 * progress and calls src.check.
 */
package com.beldelia.server.sap.report;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.pdf.PDFTable;
import com.beldelia.common.pdf.PDFTableRow;
import com.beldelia.common.sap.rfc.SAPUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class SAPReportInactiveUsers implements SAPReportFrame{
    private SAPReportCreator src;
    /**
     * Identifies this frame in every progress and error call.
     */
    private String key="users";
    public HashMap<String,Object>items=new HashMap<String,Object>();
    private SAPReportTranslator T;
    /**
     * The queries already stop at 100 rows, so this bound of 500 never shortens either inactive
     * table.
     */
    private int maxRows=500;
    /**
     * The smallest inactivedays value that puts a user on the inactive lists. It is bound to the
     * second placeholder of every inactive query.
     */
    private final int startDays=10;

    public SAPReportInactiveUsers(SAPReportCreator src){
        this.src=src;
        this.T=src.translator();
    }

    @Override
    public void load(){
        src.progress(key, "Getting data...", 0.0);
        // The boolean result is ignored, so a failed locked query still lets the inactive tables
        // be built.
        this.loadLocked();
        this.loadInactive();

    }

    private boolean loadLocked(){
        // One condition is shared by the count and the data query, so the footer total uses the
        // same filter as the listed rows. The changed subquery keeps only the newest snapshot for
        // the sid.
        String where=" valid=1 and locked=1 and sid=? and type in ('S','A') "+
                " and changed=(select max(changed) from sr_sap_users where sid=us.sid) "+
                " and NOT EXISTS (SELECT 1 FROM sap_white_list wt "+
                " WHERE wt.value = us.name and sid=us.sid and app='inactiveusers') ";

        String sql="select count(name) from sr_sap_users us where "+where;
        // The count is taken without the limit. With 250 matching users, 100 rows are listed and
        // the footer says 250.
        long totalCount=src.manager().dbSAP.selectID(sql, src.report.sid);

        // There is no order by, so which 100 rows appear depends on the database.
        sql="select * from sr_sap_users us where "+where+" limit 100";

        GenericTable table=src.manager().dbSAP.getData(sql,src.report.sid);
        if(table.error) {
            src.error(key, table.errorMessage);
            return false;
        }

        return lockedLoaded(table,totalCount);
    }

    private boolean lockedLoaded(GenericTable table,long totalCount){
        src.progress(key, "Parsing locked users", 10d);

        PDFTable lockedTable=new PDFTable();
        lockedTable.heading(T.t("Locked valid users")).
                addColumnn(T.t("#"),30f, (byte)2).
                addColumnn(T.t("User"),150f, (byte)2).
                addColumnn(T.t("User Type"),70f, (byte)2).
                addColumnn(T.t("Inactive days"),80f, (byte)1).
                addColumnn(T.t("Last login date"),90f, (byte)4).
                addColumnn(T.t("Creation date"),90f, (byte)4).
                addColumnn(T.t("Lock date"),80f, (byte)4).
                addColumnn(T.t("Validity end"),80f, (byte)4).
                addColumnn(T.t("Lock reason"),180f, (byte)2);

        // One SAPUser is reused for every row. Each field read from the table is overwritten on
        // each pass before the row is built from it.
        SAPUser u=new SAPUser();
        int index=0;
        PDFTableRow row;
        while(table.next()){
            u.name=table.getString("name");

            index++;
            u.createdLong=table.getLong("created");
            u.lastLoginLong=table.getLong("lastlogindate");
            u.locked=table.getBoolean("locked");
            u.lockReason=table.getString("lockreason");
            u.lockDate=table.getString("lockdate");
            u.validTo=table.getString("validto");
            u.type=table.getString("type");
            u.inactiveDays=table.getLong("inactivedays");

            // The all-zero date stands for no validity end and is shown as "-".
            if (u.validTo.equals("0000-00-00"))//invalid date
                u.validTo="-";

            row=new PDFTableRow(); //add row to table
            row.add(index);
            row.add(u.name);
            row.add(u.typeName());
            row.add(u.inactiveDays);
            // Timestamps of zero or less are shown as "-" in the table.
            row.add(u.lastLoginLong>0?u.lastLoginLong:"-");
            row.add(u.createdLong>0?u.createdLong:"-");
            row.add(u.lockDate);
            row.add(u.validTo);
            row.add(u.lockReason);

            lockedTable.addRow(row);

        }

        // This path neither reports table progress nor calls src.check.
        lockedTable.footer(T.t("Total Rows")+" : "+totalCount);
        items.put("table-locked-valid", lockedTable);

        return true;
    }

    private boolean loadInactive(){

        // Unlike the locked query, this one requires locked=0 and a minimum inactive time, so the
        // two sets of users never overlap.
        String where=" valid=1 and sid=?"+
                " and inactivedays>=?"+//only valid and 'startDays' days
                " and locked=0 " +
                " and changed=(select max(changed) from sr_sap_users where sid=us.sid)"+
                " and NOT EXISTS (SELECT 1 FROM sap_white_list wt "+
                " WHERE wt.value = us.name and sid=us.sid and app='inactiveusers') ";


        //total service
        String sql="select count(name) from sr_sap_users us where "+where+"  and type in ('S')";
        // Separate counts per type give each table its own footer total, independent of the
        // 100-row fetch.
        long totalCountService=src.manager().dbSAP.selectID(sql, src.report.sid,startDays);

        //total dialog
        sql="select count(name) from sr_sap_users us where "+where+"  and type in ('A')";
        long totalCountDialog=src.manager().dbSAP.selectID(sql, src.report.sid,startDays);

        // The limit applies to both types together, ordered by inactive days descending. Many
        // long-inactive dialog users can therefore leave few or no service rows among the 100.
        sql="select name,owner,created,lastlogindate,lastlogintime,inactivedays,passwordcreationdate,type,cls,locked,lockdate,lockreason,validfrom,validto,valid from sr_sap_users us where "+where;
        sql+=" and type in ('S','A') "+
                " order by inactivedays desc limit 100";

        GenericTable table=src.manager().dbSAP.getData(sql,src.report.sid,startDays);

        if(table.error) {
            src.error(key, table.errorMessage);
            return false;
        }

        return inactiveLoaded(table,totalCountService,totalCountDialog);
    }


    private boolean inactiveLoaded(GenericTable table,long totalCountService,long totalCountDialog){
        src.progress(key, "Parsing inactive users", 20d);
        //split users into dialog and service lists
        ArrayList<SAPUser> users=new ArrayList<SAPUser>();
        ArrayList<SAPUser> service=new ArrayList<SAPUser>();
        while(table.next()){

            SAPUser u=new SAPUser();
            u.name=table.getString("name");
            u.createdLong=table.getLong("created");
            u.lastLoginLong=table.getLong("lastlogindate");
            u.locked=table.getBoolean("locked");
            u.type=table.getString("type");
            u.inactiveDays=table.getLong("inactivedays");

            // Every type other than S goes to the dialog list; the query admits only S and A.
            if (u.type.equalsIgnoreCase("S"))
                service.add(u);
            else
                users.add(u);

        }


        // Both lists are sorted from most to fewest inactive days, so row 1 is the
        // longest-inactive user of each type.
        users.sort(new Comparator<SAPUser>(){

            @Override
            public int compare(SAPUser o1, SAPUser o2) {

                return Long.compare(o2.inactiveDays, o1.inactiveDays);
            }
        });

        service.sort(new Comparator<SAPUser>(){

            @Override
            public int compare(SAPUser o1, SAPUser o2) {

                return Long.compare(o2.inactiveDays, o1.inactiveDays);
            }
        });

        SAPUser u;
        PDFTable usersTable=new PDFTable();
        usersTable.heading(T.t("Inactive dialog users")).
                addColumnn("#",30f, (byte)2).
                addColumnn(T.t("User"),200f, (byte)2).
                addColumnn(T.t("Inactive days"),130f, (byte)1).
                addColumnn(T.t("Last login date"),120f, (byte)4).
                addColumnn(T.t("Creation date"),150f, (byte)4);

        PDFTable serviceTable=new PDFTable();
        serviceTable.heading(T.t("Inactive service users")).
                addColumnn("#",30f, (byte)2).
                addColumnn(T.t("User"),200f, (byte)2).
                addColumnn(T.t("Inactive days"),130f, (byte)1).
                addColumnn(T.t("Last login date"),120f, (byte)4).
                addColumnn(T.t("Creation date"),150f, (byte)4);

        PDFTableRow row;
        // Row numbers restart at 1 in each table.
        for(int i=0;i<users.size() && i<maxRows;i++){
            u=users.get(i);

            row=new PDFTableRow(); //add row to table
            row.add(i+1);
            row.add(u.name);
            row.add(u.inactiveDays);
            row.add(u.lastLoginLong>0?u.lastLoginLong:"-");
            row.add(u.createdLong>0?u.createdLong:"-");

            usersTable.addRow(row);


        }
        // The footer shows the full dialog count, which can exceed the number of rows listed.
        usersTable.footer(T.t("Total Rows")+" : "+totalCountDialog);

        for(int i=0;i<service.size() && i<maxRows;i++){
            u=service.get(i);

            row=new PDFTableRow(); //add row to table
            row.add(i+1);
            row.add(u.name);
            row.add(u.inactiveDays);
            row.add(u.lastLoginLong>0?u.lastLoginLong:"-");
            row.add(u.createdLong>0?u.createdLong:"-");

            serviceTable.addRow(row);


        }
        serviceTable.footer(T.t("Total Rows")+" : "+totalCountService);

        //store the tables as report items
        items.put("table-inactive-dialog", usersTable);
        items.put("table-inactive-service", serviceTable);

        src.progress(key, "Table created", 50d, (byte)50);

        // Called after both inactive tables are stored. By then the locked table is also in items,
        // because loadLocked ran first on the same thread.
        src.check();//check if complete

        return true;
    }


    @Override
    public Object getItem(String id) {

        return items.get(id);
    }
    @Override
    public String key() {
        return this.key;
    }

}
