/*
 * Builds a table of the certificates held by the system's trust manager, read at once through the
 * RFC instance's controller. It lists at most 30 certificates, those with the fewest remaining
 * days first. The table is stored in items under "table", and progress is set to 50 once it
 * exists.
 */
package com.beldelia.server.sap.report;

import com.beldelia.common.pdf.PDFTable;
import com.beldelia.common.pdf.PDFTableRow;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.sap.controller.SAPTrustManagerCertificate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class SAPReportSAPLicenses implements SAPReportFrame {
    private SAPReportCreator src;
    private String key="SAP Security Certificates";
    public HashMap<String,Object> items=new HashMap<>();
    private SAPReportTranslator T;
    /**
     * A fixed limit, unlike the sections that take maxRows from the creator.
     */
    private int maxRows=30;

    public SAPReportSAPLicenses(SAPReportCreator src){
        this.src=src;
        this.T=this.src.translator();
    }

    @Override
    public void load() {
        src.progress(key,"Getting data...",0.0f);


        // Read directly in load with no queued RFC request, so the table is ready as soon as load
        // returns.
        ArrayList<SAPTrustManagerCertificate> cers=this.src.rfc.instance().rfcController().trustManager().certificates();
        PDFTable table=new PDFTable();
        table.heading(this.T.t("SAP Security Certificates (STRUST)"))
                .addColumnn(this.T.t("Group"),140,(byte)2)
                .addColumnn(this.T.t("Name"),120,(byte)2)
                .addColumnn(this.T.t("Issuer"),120,(byte)2)
                .addColumnn(this.T.t("Subject"),120,(byte)2)
                .addColumnn(this.T.t("Valid From"),70,(byte)2)
                .addColumnn(this.T.t("Valid To"),70,(byte)2)
                .addColumnn(this.T.t("Remaining Days"),100,(byte)1);



        // Sorts ascending by remainingDays, so certificates closest to expiry come first, for
        // example 5, 40, 300.
        cers.sort(new Comparator<SAPTrustManagerCertificate>() {
            @Override
            public int compare(SAPTrustManagerCertificate t0, SAPTrustManagerCertificate t1) {
                return (int)(t0.remainingDays-t1.remainingDays);
            }
        });
        SAPTrustManagerCertificate c;
        PDFTableRow r;
        for(int i =0;i<cers.size() && i<this.maxRows;i++){
            c=cers.get(i);
            r=new PDFTableRow();
            // Text columns are cut to 25 or 20 chars to fit the narrow column widths set above.
            r.add(Utils.trim(c.pseDescription,25));
            r.add(Utils.trim(c.commonName,20));
            r.add(Utils.trim(c.issuer,20));
            r.add(Utils.trim(c.subject,20));
            r.add(c.validFromStr);
            r.add(c.validToStr);
            r.add(c.remainingDays);
            table.addRow(r);
        }
        items.put("table",table);
        this.src.progress(key,"Table created",50.0f,(byte)50);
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
