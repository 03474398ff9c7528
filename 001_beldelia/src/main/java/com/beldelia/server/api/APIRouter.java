/*
 * Dispatches a named API call for a request to the handler that serves it and returns that
 * handler's response text. route first blocks most calls when SRLicense.valid() is false, then
 * requires a logged-in user for everything except login, and only then picks the handler by an
 * exact, case-sensitive name match. Five handlers are held in fields and reused by every call on
 * the same router, while all others are built fresh around the request container on each call. Any
 * exception a handler throws is caught and turned into a generic JSON error.
 */
package com.beldelia.server.api;

import com.beldelia.common.JavaSystemInfo;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.api.database.SAPIHana;
import com.beldelia.server.license.SRLicense;

public class APIRouter {

    /**
     * Direct access variable
     */
    public SAPIPortScan portScanner = new SAPIPortScan();
    public SAPINetworkScanner networkScanner = new SAPINetworkScanner();
    public SAPIUnit unit = new SAPIUnit();
    /**
     * login and topology are reached only through route's "login" and "topology" cases, while the
     * three public fields above can also be used directly from outside.
     */
    private SAPILogin login = new SAPILogin();
    private SAPITopology topology = new SAPITopology();
    
    /**
     * apiName must not be null: equals is called on it before the try block, so a null name throws
     * instead of producing an error response.
     */
    public String route( RequestContainer container, String apiName )
    {               
        String ret;

        boolean isLogin = apiName.equals( "login" );

        // Only login, licensemanager, settings, usersettings, alerts and dashboard pass without a
        // valid license, so a license can still be entered and basic pages shown; e.g. apiName
        // "hosts" with no license returns the license error text ending in ":hosts".
        if ( !isLogin && !apiName.equals( "licensemanager" ) && !apiName.equals( "settings" ) && !apiName.equals( "usersettings" ) && !apiName.equals( "alerts" ) && !apiName.equals( "dashboard" ) && !SRLicense.valid() )
            return JsonUtils.error( "No license. Please visit Menu > Settings > License for activation"+":"+apiName );

        // Runs after the license check, so a logged-out request for a licensed API with no valid
        // license gets the license error rather than this one; this reply is plain text, not JSON.
        if ( !isLogin && container.getUser() == null )
        {
            return "Please login";
        }

        try
        {
            // Each case returns directly, so only the default path and the catch block reach the
            // final return through ret.
            switch ( apiName )
            {
    
                case "systeminfo":      
                    return new JavaSystemInfo().get();
                    
                case "addprobe":       
                    return new JavaSystemInfo().get();   
                
                case "unitsysteminfo":      
                    return new SAPIUnitSystemInfo( container ).get();
                    
                case "unithardwareinfo":
                    return new SAPIUnitHardwareInfo( container ).get();
                    
                case "unitprocessinfo":
                    return new SAPIUnitProcessInfo( container ).get();

                case "unitservices":          
                    return new SAPIUnitServices( container ).get();
                   
                case "unitdisks":       
                    return new SAPIUnitDisks( container ).get();

                case "hostapplications":       
                    return new SAPIUnitApplications( container ).get();
                    
                case "unitbrowser":       
                    return new SAPIFileBrowser( container ).get();
                    
                case "databasebrowser":       
                    return new SAPIDatabaseBrowser( container ).get();

                case "databases":      
                    return new SAPIDatabases( container ).get();
                
                case "hana":      
                    return new SAPIHana( container ).get();
                
                case "settings":       
                    return new SAPISettings( container ).get();

                case "usersettings":       
                    return new SAPIUserSettings( container ).get();
                    
                case "itemsettings":       
                    return new SAPIItemSettings( container ).get();

                case "alertsettings":       
                    return new SAPIAlertSettings( container ).get();
                    
                case "smtpsettings":       
                    return new SAPISMTPSettings( container ).get();
                
                case "recyclebin":       
                    return new SAPIRecycleBin( container ).get();

                case "eventviewer":        
                    return new SAPIEventViewer( container ).get();
                    
                case "scheduledtasks":        
                    return new SAPIScheduledTasks( container ).get();
                    
                case "systems":        
                    return new SAPISystems( container ).get();
                    
                case "groups":        
                    return new SAPIGroups( container ).get();
                    
                case "dashboard":        
                    return new SAPIDashboard( container ).get();
                    
                case "instances":        
                    return new SAPIInstances( container ).get();

                case "audit":        
                    return new SAPIAudit( container ).get();
                    
                case "javainstance":        
                    return new SAPIJavaInstance( container ).get();
                    
                case "saprfc":        
                    return new SAPISAPRfc( container ).get();

                case "sapdashboard":        
                    return new SAPISAPDashboard( container ).get();
                    
                case "sapsystemdashboard":        
                    return new SAPISAPSystemDashboard( container ).get();
                
                case "hosts":        
                    return new SAPIHosts( container ).get();
                    
                case "alerts":        
                    return new SAPIAlerts( container ).get();
                    
                case "mails":        
                    return new SAPIMails( container ).get();
                    
                case "login":
                    // Login uses the shared field and is the only case reachable without a user.
                    return login.get( container );
                    
                case "probe":        
                    return new SAPIProbe( container ).get();
                    
                // Both names fall through to the same log reader handler.
                case "developertrace":
                case "instancelogs":        
                    return new SAPILogReader( container ).get();
                    
                case "sapscanner":        
                    return new SAPISAPScanner( container ).get();
                    
                case "unit":        
                    // unit, scanports, scannetwork and topology go through long-lived instances,
                    // so any state those handlers keep carries over between requests on this
                    // router.
                    return unit.get( container );
                    
                case "scanports":        
                    return portScanner.get( container );
                
                case "scannetwork":        
                    return networkScanner.get( container );
                
                case "application":        
                    return new SAPIApplication( container ).get();
                    
                case "topology":        
                    return topology.get( container );
                    
                case "licensemanager":        
                    return new SAPILicense( container ).get();
                    
                case "info":        
                    return new SAPIInfo( container ).get();
                    
                case "availability":        
                    return new SAPIAvailability( container ).get();
                    
                case "inventory":        
                    return new SAPIInventory( container ).get();
                    
                case "sms":        
                    return new SAPISMS( container ).get();
                    
                case "notifications":        
                    return new SAPINotifications( container ).get();
                    
                case "sap":        
                    return new SAPISAP( container ).get();
                    
                case "company":        
                    return new SAPICompany( container ).get();
                    
                case "vcenter":        
                    return new SAPIVCenter( container ).get();
                    
                case "userrights":        
                    return new SAPIUserRights( container ).get();
                    
                // Unknown names yield a JSON error naming the call, e.g. "Invalid API Call:foo".
                default:                    
                    ret = JsonUtils.error( "Invalid API Call:" + apiName );
                
            }
        }
        catch ( Exception e )
        {
            // Any exception from a handler, unchecked ones included, is printed to standard error
            // and reported to the caller only as a fixed message.
            e.printStackTrace();
            ret = JsonUtils.error( "Error while calling api" );
        }
        
        return ret;
    }
}
