/*
 * Decides how close a host's operating system is to the end of extended support and turns that
 * into an alert severity. init fills a static map from lookup keys such as "win_server_2016",
 * "sles_15-SP2" or "ubuntu_20.04" to an OSLifeCycle holding a display name and two
 * epoch-millisecond end times. check reads the host's SROS, get dispatches on the OS type to a
 * Windows or Linux matcher that builds the key from the OS strings, and the months left until the
 * extended end are compared with the host's thresholds for alert setting 40. init has to run
 * before check or list; until then no lifecycle is found and check returns null.
 */
package com.beldelia.server.host;

import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlertInfo;
import com.beldelia.common.host.SROS;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OSLifeCycleChecker
{
    /**
     * Shared by all callers; static and concurrent, so it can be filled and read from different
     * threads.
     */
    private static ConcurrentHashMap<String,OSLifeCycle> cycles = new ConcurrentHashMap<>();

    /**
     * Checked in array order with contains, so the first year found in the OS string picks the
     * key.
     */
    private static final String[] WSVersions = new String[] { "2003", "2008", "2012", "2016", "2019", "2022" };
    /**
     * Matched exactly against version2, ignoring case, so the order of this array does not change
     * which entry is found.
     */
    private static final String[] SLESVersions = new String[] { "15-SP4", "15-SP3", "15-SP2", "15-SP1", "15", "12-SP5", "12-SP4", "12-SP3", "12-SP2", "12-SP1", "12" };
    private static final String[] UbuntuVersions = new String[] { "14.04", "16.04", "18.04", "20.04", "22.04" };
    
    public static void init()
    {
        cycles.put( "win_server_2003", new OSLifeCycle( "Windows Server 2003", 1278968400000L, 1436821200000L ) );
        cycles.put( "win_server_2008", new OSLifeCycle( "Windows Server 2008", 1310418000000L, 1578949200000L ) );
        cycles.put( "win_server_2012", new OSLifeCycle( "Windows Server 2012", 1665262800000L, 1696885200000L ) );
        cycles.put( "win_server_2016", new OSLifeCycle( "Windows Server 2016", 1641848400000L, 1799787600000L ) );
        cycles.put( "win_server_2019", new OSLifeCycle( "Windows Server 2019", 1704747600000L, 1862600400000L ) );
        cycles.put( "win_server_2022", new OSLifeCycle( "Windows Server 2022", 1791838800000L, 1949691600000L ) );

        cycles.put( "sles_12", new OSLifeCycle( "SUSE SLES 12", 1467234000000L, 1561928400000L ) );
        cycles.put( "sles_12-SP1", new OSLifeCycle( "SUSE SLES 12-SP1", 1496178000000L, 1590872400000L ) );
        cycles.put( "sles_12-SP2", new OSLifeCycle( "SUSE SLES 12-SP2", 1522443600000L, 1617138000000L ) );
        cycles.put( "sles_12-SP3", new OSLifeCycle( "SUSE SLES 12-SP3", 1561842000000L, 1656536400000L ) );
        cycles.put( "sles_12-SP4", new OSLifeCycle( "SUSE SLES 12-SP4", 1593464400000L, 1688072400000L ) );
        cycles.put( "sles_12-SP5", new OSLifeCycle( "SUSE SLES 12-SP5", 1730322000000L, 1824930000000L ) );

        cycles.put( "sles_15", new OSLifeCycle( "SUSE SLES 15", 1577739600000L, 1672434000000L ) );
        cycles.put( "sles_15-SP1", new OSLifeCycle( "SUSE SLES 15 SP1", 1612040400000L, 1706648400000L ) );
        cycles.put( "sles_15-SP2", new OSLifeCycle( "SUSE SLES 15 SP2", 1640898000000L, 1735592400000L ) );
        cycles.put( "sles_15-SP3", new OSLifeCycle( "SUSE SLES 15 SP3", 1672434000000L, 1767128400000L ) );
        cycles.put( "sles_15-SP4", new OSLifeCycle( "SUSE SLES 15 SP4", 1703970000000L, 1798664400000L ) );

        cycles.put( "ubuntu_14.04", new OSLifeCycle( "Ubuntu 14.04", 1554066000000L, 1711918800000L ) );
        cycles.put( "ubuntu_16.04", new OSLifeCycle( "Ubuntu 16.04", 1617224400000L, 1774990800000L ) );
        cycles.put( "ubuntu_18.04", new OSLifeCycle( "Ubuntu 18.04", 1685566800000L, 1838149200000L ) );
        cycles.put( "ubuntu_20.04", new OSLifeCycle( "Ubuntu 20.04", 1743454800000L, 1901221200000L ) );
        cycles.put( "ubuntu_22.04", new OSLifeCycle( "Ubuntu 22.04", 1811797200000L, 1964379600000L ) );
    }
    

    // returns an alert info
    public static SRAlertInfo check(Host h)
    {
        SROS os = h.os();
        if ( os.all == null ) return null;
        if ( os.all.isEmpty() ) return null;

        // Returns null for unknown OS types, unmatched versions, or before init has filled the
        // map.
        OSLifeCycle lifecycle = get(os);
        if( lifecycle == null ) return null;

        long now = System.currentTimeMillis();

        // remaining extended support in 30-day months
        long monthsSupported = ( lifecycle.extended - now ) / ( 86400L * 30L * 1000L );

        AlertSetting setting = AlertSettings.get(h, 40);

        // Thresholds are tested from fatal down to info, and the first one passed sets the
        // severity, 4 down to 1; null means no alert.
        if ( monthsSupported < setting.fatal ) return new SRAlertInfo((byte) 4, 40, "OS Support ended", Utils.day(lifecycle.extended)+" is the last support date for "+lifecycle.name);
        if ( monthsSupported < setting.critical ) return new SRAlertInfo((byte) 3, 40, "OS Support is ending", Utils.day(lifecycle.extended)+" is the last support date for "+lifecycle.name);
        if ( monthsSupported < setting.warning ) return new SRAlertInfo((byte) 2, 40, "OS Support is ending", Utils.day(lifecycle.extended)+" is the last support date for "+lifecycle.name);
        if ( monthsSupported < setting.info ) return new SRAlertInfo((byte) 1, 40, "OS Support is ending", Utils.day(lifecycle.extended)+" is the last support date for "+lifecycle.name);

        return null;
    }

    public static OSLifeCycle get(SROS os)
    {
        // Type 1 is handled as Windows and type 2 as Linux; any other type has no lifecycle.
        switch (os.type)
        {
            case 1: return windows(os);
            case 2: return linux(os);
            default: return null;
        }
    }

    private static OSLifeCycle windows(SROS os)
    {
        String base = "win_";
        // Only server editions are tracked; any Windows string without "Server" returns null.
        if ( os.all.contains("Server") )
        {
            base += "server_";
            return cycles.get( base + windowsServerVersion(os) );
        }
        return null;
    }

    private static String windowsServerVersion(SROS os)
    {
        for ( int i=0;  i<WSVersions.length; i++ )
        {
            String v = WSVersions[i];
            if ( os.all.contains(v) ) return v;
        }
        // With no known year the key becomes "win_server_", which has no entry, so the lookup
        // returns null.
        return "";
    }

    private static OSLifeCycle linux(SROS os)
    {
        // SLES is tested before Ubuntu, so a string containing both is treated as SLES.
        if( os.all.contains("SLES") ) return SLES(os);
        if( os.all.contains("Ubuntu") ) return ubuntu(os);
        return null;
    }

    private static OSLifeCycle SLES(SROS os)
    {
        for ( int i=0;  i<SLESVersions.length; i++ )
        {
            String v = SLESVersions[i];
            // SLES is matched on version2, while the Ubuntu and Windows matchers search the full
            // OS string.
            if ( os.version2.equalsIgnoreCase(v) ) return cycles.get("sles_" + v);
        }
        return null;
    }

    private static OSLifeCycle ubuntu(SROS os)
    {
        for ( int i=0;  i<UbuntuVersions.length; i++ )
        {
            String v = UbuntuVersions[i];
            if ( os.all.contains(v) ) return cycles.get("ubuntu_" + v);
        }
        return null;
    }

    // returns all the cycles as JSON
    public static String list()
    {
        SRJson json = new SRJson();
        SRJsonNode list = json.addArray("cycles");

        for ( Map.Entry<String, OSLifeCycle> set : cycles.entrySet() )
        {
            OSLifeCycle cycle = set.getValue();
            SRJsonNode node = new SRJsonNode();
            node.add("nm", cycle.name);
            // Both end times are written in seconds under the short keys nm, se and le; entries
            // follow the map's iteration order, which is not sorted.
            node.add("se", Long.valueOf(cycle.shortEnd / 1000L ));
            node.add("le", Long.valueOf(cycle.extended / 1000L));
            list.addToArray(node);
        }

        return json.toString();
    }
}
