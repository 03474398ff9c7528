/*
 * Reads three kinds of modifiability settings over RFC: the global flag on the SYST entry of
 * TADIR, one flag per software component from DLV_SYSTC, and one per namespace from TRNSPACE. Each
 * read runs under its own check id, in fixed order. A failed read does not stop the others, and
 * `execute` returns true whenever the controller is connected. Results go into the volatile
 * `globalModifiability` and into the concurrent `components` map, where entries are only added or
 * overwritten. `json` serialises both, together with the last error text.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.data.Periods;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.sap.SAPRFCController;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

public class SAPModificationSettings extends RFCCaller {

    /**
     * "Unknown" until read. `json` derives globalopen only from whether this text contains
     * "closed".
     */
    public volatile String globalModifiability  = "Unknown";

    /**
     * Component entries are keyed "C_" plus the code and namespace entries "N_" plus the
     * namespace, so the same code can appear in both.
     */
    private ConcurrentHashMap<String, SRComponentModification> components = new ConcurrentHashMap<>();
    /**
     * Set only by `error`, so it keeps the last failure message even after later reads succeed.
     */
    private volatile String lastError = "";



    public SAPModificationSettings(SAPRFCController controller){
        super(SAPModificationSettings.class.getSimpleName(), controller);
        LongSupplier supplier = () -> Periods.SAP_MODIFICATION_SETTINGS.time;
        defineCheck("sap.modifiability.global", "Global modifiability", supplier);
        defineCheck("sap.modifiability.components", "Component modifiability", supplier);
        defineCheck("sap.modifiability.namespaces", "Namespace modifiability", supplier);
    }

    private void log(String msg){
        SRFileLogger.logDaily("sap_modifiability", msg );
    }


    /**
     * Always reports the caller as enabled.
     */
    public boolean disabled(){
        return false;
    }

    @Override
    public boolean execute(){

        // When the controller is not connected, none of the three reads run and false is returned.
        if(!controller.connected()) return false;
        log("READ " + instance.sCode());

        collectCheck("sap.modifiability.global", "Global modification settings read.", this::readGlobalSettings);
        collectCheck("sap.modifiability.components", "Component modification settings read.", this::readComponentSettings);
        collectCheck("sap.modifiability.namespaces", "Namespace modification settings read.", this::readNamespaceSettings);

        return true;
    }

    /**
     * Records the check failure, the debug error, the last error and the log line, then returns
     * false so a read method can return it directly.
     */
    private boolean error(String msg){
        checkFailure(msg);
        Debugger.error("Error occured on while reading SAP modification settings. SID:" + instance.sCode()  + " ERROR:" + msg);
        lastError = msg;
        log("ERROR in "+instance.sCode()+" - " + msg);
        return false;
    }

    private boolean readGlobalSettings(){

        /*
        EDTFLAG of the SYST entry in TADIR:

            'N' = system is closed (non changeable)

            '(blank)' = system is open (changeable)

        */

        String  flag = null;
        SAPRFCTableReader reader = new SAPRFCTableReader(connector);
        reader.table(SAPRFCTables.TADIR)
                .fields(new String[]{"EDTFLAG", "AUTHOR", "SRCSYSTEM"})
                .filter("PGMID = 'HEAD' AND OBJECT = 'SYST'")
                .filter(" AND ( OBJ_NAME = '' OR OBJ_NAME = ' ' )");
        reader.read();
        if(reader.error) return error("Table error:" + reader.errorText);
        reader.reset();
        if(reader.empty()) return error("Global system modifiability option is not found in TADIR");
        SAPRFCTableRow row = reader.next();
        if(row == null) return error("Cannot read global system modifiability option");

        flag = row.get("EDTFLAG");

        // "N", in any case, means closed (measure 0), and blank means open (measure 1). Any other
        // value sets Unknown, records no measure and marks the check partial.
        if(flag.equalsIgnoreCase("N")){
            measure("system_modifiable", "global setting", 0.0);
            globalModifiability = "Not modifiable (closed)";
        }
        else if(flag.isBlank()) {
            measure("system_modifiable", "global setting", 1.0);
            globalModifiability = "Modifiable (open)";
        }
        else{
            globalModifiability = "Unknown";
            checkPartial("Global modifiability flag is not recognized.");
        }


        SRFileLogger.logDaily("sap_modifiability", "COMPLETED " + instance.sCode()  + " - "+"Global Setting:"+globalModifiability);

        checkSummary("Global setting: " + globalModifiability + ".");
        return true;
    }

    private boolean readComponentSettings(){
        SAPRFCTableReader reader = new SAPRFCTableReader(connector);
        reader.table(SAPRFCTables.DLV_SYSTC)
                .fields(new String[]{"DLVUNIT", "CHANGEABLE"});

        reader.read();
        if(reader.error) return error("Table error:" + reader.errorText);
        if(reader.empty()) return error("System component modifiability option is not found in DLV_SYSTC");
        reader.reset();

       // Counts rows per raw CHANGEABLE value; unknown values are counted too, so they can be
       // detected below.
       Map<String,Integer> flagCounts = new TreeMap<>();
        SAPRFCTableRow row;
        while((row = reader.next()) != null) {
            String code = row.get("DLVUNIT");
            String flag = row.get("CHANGEABLE");
            flagCounts.merge(flag, 1, Integer::sum);
            String status;
            String errorDesc = "";
            // Higher levels mean more modifiable: F and unrecognised flags stay at 3, C and R get
            // 2, E gets 1 and N gets 0.
            int criticalLevel = 3;
            switch(flag){
                case "F": {
                    status = "Fully Modifiable";
                    break;
                }
                case "C": {
                    status = "Restricted Modifiable";
                    criticalLevel = 2;
                    break;
                }
                case "R": {
                    status =  "Restricted Modifiable";
                    criticalLevel = 2;
                    break;
                }
                case "N": {
                    status = "Not Modifiable";
                    criticalLevel = 0;
                    break;
                }
                case "E": {
                    status = "Not Modifiable, enhanceable only";
                    criticalLevel = 1;
                    break;
                }
                default:
                    // An unrecognised flag keeps level 3, and its raw value is shown in the status
                    // text.
                    status = "Unknown"+" ("+flag+")";
            }

            SRComponentModification item = new SRComponentModification();
            item.code = code;
            item.flag = flag;
            item.status = status;
            item.critical = (byte) criticalLevel;

            components.put("C_" + item.code, item);
        }

        log("COMPLETED " + instance.sCode()  + " - "+"Component Settings:"+reader.rowCount());
        // Each of the five known flags gets a measure, 0 when absent, so the series are reported
        // every run.
        for(String flag:List.of("F", "C", "R", "N", "E")){
            measure("modifiable_components", "flag " + flag,  flagCounts.getOrDefault(flag,0));
        }
        // Unrecognised flags are in the count map but get no measure, so the check is marked
        // partial instead.
        if(flagCounts.keySet().stream().anyMatch(flag -> !Set.of("F", "C", "R", "N", "E").contains(flag))){
            checkPartial("Unrecognized component modifiability flags were omitted.");
        }

        return true;
    }


    private boolean readNamespaceSettings(){

        SAPRFCTableReader reader = new SAPRFCTableReader(connector);
        reader.table(SAPRFCTables.TRNSPACE).fields(new String[]{"NAMESPACE", "EDITFLAG"});

        reader.read();
        if(reader.error) return error("Table [TRNSPACE] error:" + reader.errorText);
        if(reader.empty()) return error("Namescape modifiability settings are not found in TRNSPACE");
        reader.reset();

        int modifiableNamespaces = 0;
        SAPRFCTableRow row;
        while((row = reader.next()) != null){
            SRComponentModification item = new SRComponentModification();

            item.code = row.get("NAMESPACE");
            item.flag = row.get("EDITFLAG");

            // Only EDITFLAG "X", in any case, counts as modifiable and gets level 3.
            if(item.flag.equalsIgnoreCase("X")){
                modifiableNamespaces++;
                item.status = "Modifiable";
                item.critical = 3;
            }
            else{
                item.status = "Not modifiable";
            }
            item.namespace = true;
            components.put("N_" + item.code, item);
        }

        log("COMPLETED " + instance.sCode()  + " - "+"Namespace Settings:"+reader.rowCount());
        measure("modifiable_namespaces", "modifiable namespaces", modifiableNamespaces);

        return true;
    }

    /**
     * Builds a JSON object with the global setting text, an open flag, the last error, and two
     * arrays filled from `components`. The namespace flag of each entry chooses the array. Since
     * only text containing "closed" counts as closed, "Unknown" gives globalopen true.
     */
    public String json(){

        SRJson json = new SRJson();

        boolean systemOpen = !globalModifiability.contains("closed");

        json.add("globalsetting", globalModifiability);
        json.add("globalopen", systemOpen);
        json.add("lasterror", lastError);

        SRJsonNode settingsArray = json.addArray("components");
        SRJsonNode namespacesArray = json.addArray("namespaces");
        SRJsonNode node;
        for(SRComponentModification item:components.values()){
            node = new SRJsonNode();
            node.add("code", item.code);
            node.add("status", item.status);
            node.add("name", item.name);
            node.add("c", item.critical);

            if(item.namespace) namespacesArray.addToArray(node);
            else settingsArray.addToArray(node);
        }

        return json.toString();
    }
}
