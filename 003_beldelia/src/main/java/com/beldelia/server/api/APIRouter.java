/*
 * Checks the license and the session for an API operation name, then hands the request to the
 * handler that builds its JSON reply. The license check is skipped for a small set of operations,
 * and the session check is skipped only for login. Most handlers are created from the request
 * container for each call and answer through get(). The four handlers built in the constructor are
 * instead given the container as an argument. Every path returns a JSON string: the handler's
 * output, an error for a refused or unknown operation, or a generic error after an exception,
 * which is logged with the operation name.
 */
package com.beldelia.server.api;

import com.beldelia.common.JavaSystemInfo;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.api.dashboards.overview.SAPIOverview;
import com.beldelia.server.api.dashboards.system.SAPISystemDashboard;
import com.beldelia.server.api.database.SAPIHana;
import com.beldelia.server.api.discovery.SAPIAutoDiscovery;
import com.beldelia.server.api.topology.SAPITopology;
import com.beldelia.server.autodiscovery.Autodiscovery;
import com.beldelia.server.license.SRLicense;

public class APIRouter {
    /**
     * Singleton fetched once per router and passed to each SAPIAutoDiscovery created for the
     * "autodiscovery" operation.
     */
    private final Autodiscovery autodiscovery = Autodiscovery.instance();

    /**
     * Public and not final, so code holding the router can swap the instance, and route uses
     * whatever the field holds at call time.
     */
    public SAPIPortScan portScanner;

    public SAPINetworkScanner networkScanner;

    public SAPIUnit unit;

    private SAPITopology topology;

    /**
     * portScanner, networkScanner, unit and topology are built once here and reused for every
     * request. Any state they hold is therefore shared across callers. All other handlers, login
     * among them, are built new for each request.
     */
    public APIRouter() {
        portScanner = new SAPIPortScan();
        networkScanner = new SAPINetworkScanner();
        unit = new SAPIUnit();

        topology = new SAPITopology();
    }

    /**
     * Names are matched case-sensitively, so "Login" is neither exempt from the license check nor
     * a known case. A null operation throws NullPointerException at the first equals call, before
     * the try block, so it reaches the caller instead of becoming a JSON error.
     */
    public String route(RequestContainer ci, String operation) {
        boolean unlicensedAPI = false;
        boolean loginAPI = operation.equals("login");

        // Seven names skip the license check. Keeping licensemanager among them lets an unlicensed
        // installation still reach the operation that the license error below points to.
        if (loginAPI || operation.equals("licensemanager") || operation.equals("settings") || operation.equals("aisettings") || operation.equals("usersettings") || operation.equals("alerts") || operation.equals("dashboard")) {
            unlicensedAPI = true;
        }

        // apart from the unlicensed APIs, check license
        if (SRLicense.valid() == false && unlicensedAPI == false) {
            // The license check runs before the session check, so an unlicensed, logged-out
            // request for "hosts" gets this error, ending in ":hosts", and not "Please login".
            return JsonUtils.error("No license. Please visit Menu > Settings > License for activation:" + operation);
        }

        // if not login, check session
        if (loginAPI == false && ci.getUser() == null) {
            // Exempt operations such as settings or dashboard still need a user here. Only login
            // passes without one.
            return JsonUtils.error("Please login");
        }

        // Each switch branch and the catch assign json or return, so this initial value never
        // reaches the return on its own.
        String json = "";

        try {

            switch (operation) {
                case "systeminfo":
                    json = new JavaSystemInfo().get();
                    break;

                case "addprobe":
                    // Returns exactly the same system information as "systeminfo".
                    json = new JavaSystemInfo().get();
                    break;

                case "unitsysteminfo":
                    json = new SAPIUnitSystemInfo(ci).get();
                    break;

                case "unithardwareinfo":
                    json = new SAPIUnitHardwareInfo(ci).get();
                    break;

                case "unitprocessinfo":
                    json = new SAPIUnitProcessInfo(ci).get();
                    break;

                case "unitservices":
                    json = new SAPIUnitServices(ci).get();
                    break;

                case "unitdisks":
                    json = new SAPIUnitDisks(ci).get();
                    break;

                case "hostapplications":
                    json = new SAPIUnitApplications(ci).get();
                    break;

                case "unitbrowser":
                    json = new SAPIFileBrowser(ci).get();
                    break;

                case "databasebrowser":
                    json = new SAPIDatabaseBrowser(ci).get();
                    break;

                case "databases":
                    json = new SAPIDatabases(ci).get();
                    break;

                case "hana":
                    json = new SAPIHana(ci).get();
                    break;

                case "autodiscovery":
                    // Passes the router's shared autodiscovery singleton to a handler created for
                    // this request.
                    json = new SAPIAutoDiscovery(ci, autodiscovery).get();
                    break;

                case "settings":
                    // With op=set and name=autodiscovery.config, the request is refused before
                    // SAPISettings is built. Any other op for that name, such as a read, still
                    // goes through. The literals sit on the left of equals, so a null parameter
                    // gives false instead of an exception.
                    if ("set".equals(Web.getParameterString(ci.request, "op")) && "autodiscovery.config".equals(Web.getParameterString(ci.request, "name"))) {
                        return JsonUtils.error("Use the Autodiscovery settings page to change this setting");
                    }
                    json = new SAPISettings(ci).get();
                    break;

                case "usersettings":
                    json = new SAPIUserSettings(ci).get();
                    break;

                case "itemsettings":
                    json = new SAPIItemSettings(ci).get();
                    break;

                case "alertsettings":
                    json = new SAPIAlertSettings(ci).get();
                    break;

                case "smtpsettings":
                    json = new SAPISMTPSettings(ci).get();
                    break;

                case "aisettings":
                    json = new SAPIAISettings(ci).get();
                    break;

                case "recyclebin":
                    json = new SAPIRecycleBin(ci).get();
                    break;

                case "eventviewer":
                    json = new SAPIEventViewer(ci).get();
                    break;

                case "scheduledtasks":
                    json = new SAPIScheduledTasks(ci).get();
                    break;

                case "systems":
                    json = new SAPISystems(ci).get();
                    break;

                case "groups":
                    json = new SAPIGroups(ci).get();
                    break;

                case "dashboard":
                    json = new SAPIDashboard(ci).get();
                    break;

                case "environments":
                    json = new SAPIEnvironments(ci).get();
                    break;
                    
                case "overview":
                	json = new SAPIOverview(ci).get();
                	break;
                	
                case "systemdashboard":
                    json = new SAPISystemDashboard(ci).get();
                    break;
                    
                case "systemchecklist":
                    json = new SAPISystemChecklist(ci).get();
                    break;

                case "instances":
                    json = new SAPIInstances(ci).get();
                    break;

                case "audit":
                    json = new SAPIAudit(ci).get();
                    break;

                case "javainstance":
                    json = new SAPIJavaInstance(ci).get();
                    break;

                case "saprfc":
                    json = new SAPISAPRfc(ci).get();
                    break;

                case "sapperformance":
                    json = new SAPISAPPerformance(ci).get();
                    break;

                case "sapreport":
                    json = new SAPISAPReport(ci).get();
                    break;

                case "managementreport":
                	json = new SAPIManagementReport(ci).get();
                	break;

                case "sapdashboard":
                    json = new SAPISAPDashboard(ci).get();
                    break;

                case "sapsystemdashboard":
                    json = new SAPISAPSystemDashboard(ci).get();
                    break;

                case "sapusers":
                    json = new SAPISAPUsers(ci).get();
                    break;

                case "saptune":
                    json = new SAPISAPTune(ci).get();
                    break;

                case "sapccms":
                    json = new SAPICCMS(ci).get();
                    break;

                case "hosts":
                    json = new SAPIHosts(ci).get();
                    break;

                case "alerts":
                    json = new SAPIAlerts(ci).get();
                    break;

                case "mails":
                    json = new SAPIMails(ci).get();
                    break;

                case "login":
                    // A login handler per call: it keeps the request it serves in a field.
                    json = new SAPILogin().get(ci);
                    break;

                case "probe":
                    json = new SAPIProbe(ci).get();
                    break;

                case "sapscanner":
                    json = new SAPISAPScanner(ci).get();
                    break;

                case "blacklist":
                    json = new SAPIBlackList(ci).get();
                    break;

                case "saptablelocks":
                    json = new SAPISAPTableLocks(ci).get();
                    break;

                case "sapcustomrfm":
                    json = new SAPICustomRFC(ci).get();
                    break;

                case "unit":
                    // One shared instance serves every request, so the container is passed per
                    // call and not held from construction.
                    json = unit.get(ci);
                    break;

                case "scanports":
                    json = portScanner.get(ci);
                    break;

                case "scannetwork":
                    json = networkScanner.get(ci);
                    break;

                case "debug":
                    json = new SAPIDebug(ci).get();
                    break;

                case "application":
                    json = new SAPIApplication(ci).get();
                    break;

                case "topology":
                    json = topology.get(ci);
                    break;

                case "licensemanager":
                    json = new SAPILicense(ci).get();
                    break;

                case "info":
                    json = new SAPIInfo(ci).get();
                    break;

                case "availability":
                    json = new SAPIAvailability(ci).get();
                    break;

                case "inventory":
                    json = new SAPIInventory(ci).get();
                    break;

                case "sms":
                    json = new SAPISMS(ci).get();
                    break;

                case "notifications":
                    json = new SAPINotifications(ci).get();
                    break;

                case "remote":
                    json = new SAPIRemote(ci).get();
                    break;

                case "sap":
                    json = new SAPISAP(ci).get();
                    break;

                case "company":
                    json = new SAPICompany(ci).get();
                    break;

                case "vcenter":
                    json = new SAPIVCenter(ci).get();
                    break;

                case "userrights":
                    json = new SAPIUserRights(ci).get();
                    break;

                default:
                    // Reached only after both gates pass. For example, "foo" with a valid license
                    // and a logged-in user gives "Invalid API Call:foo", while the same call
                    // without a session gives "Please login".
                    json = JsonUtils.error("Invalid API Call:" + operation);
                    break;
            }
        } catch (Exception e) {
            // Exceptions from a handler's constructor and from its get both land here. The log
            // keeps the operation and the exception text, while the client only sees the fixed
            // message below.
            SRFileLogger.log("APIRouter", "ERROR - Command - " + operation + " " + Utils.exception(e));
            json = JsonUtils.error("Error while calling api");
        }

        return json;
    }
}
