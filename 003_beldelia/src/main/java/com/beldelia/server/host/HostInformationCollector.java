/*
 * Runs one background thread per host that asks the connected host agent for hardware and
 * operating system details, installed applications, disks and CPU, memory and uptime figures. It
 * records each outcome on one of four registered checklist checks, with measurements, and queues
 * restart, long-uptime and OS-support alerts. The constructor registers the checks, creates the
 * process lister and starts the thread. The thread waits 10 seconds, then calls collect every 2
 * seconds until dispose is called. In fromProbe, each request kind waits on its own Time throttle.
 * Agent replies arrive in ProbeRequestListener callbacks, which write into the shared Host, its OS
 * object and its CPUMemory.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.SRAlertInfo;
import com.beldelia.common.host.SROS;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.logs.AlertSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public class HostInformationCollector extends Thread implements MetricCollector {

    /**
     * Built once in the constructor; checks() returns them in this order, and it is the list
     * registered and marked unavailable when the agent is gone.
     */
    private final CheckDefinition hardwareCheck, applicationsCheck, resourcesCheck, supportCheck;
    private Host host;
    private boolean exited = false;
    /**
     * Each Time gates one request kind through its elapsed call, so a 2-second loop pass sends a
     * request only when that kind's period has passed.
     */
    private Time timeHardwareInfo = new Time(), timeApplications = new Time(), timeDisks = new Time(), timeOSSupport = new Time();
    private Time timeCheckProbe = new Time();
    private Time timeCPUMemory = new Time();
    private HostProcessLister hpl;
    /**
     * Zero until run sets it after the initial sleep; elapsed() measures the 2- and 5-minute
     * warm-up delays from here.
     */
    private long started = 0L;
    /**
     * Starts as true, so probeRunning() reports true until the first collect pass has checked the
     * connection.
     */
    private boolean probeRunning = true;

    public HostInformationCollector(Host host) {
        super("HostInformationCollector-" + host.name);
        this.host = host;
        // 3_600_000 ms is one hour; the resources and support checks take their period from a
        // supplier that reads the Periods value.
        hardwareCheck = new CheckDefinition("host", host.id, "host.hardware", "Hardware and operating system", "Host", 3_600_000L);
        applicationsCheck = new CheckDefinition("host", host.id, "host.applications", "Installed applications", "Host", 3_600_000L);
        resourcesCheck = new CheckDefinition("host", host.id, "host.resources", "CPU, memory and uptime", "Host", () -> Periods.CPU.time);
        supportCheck = new CheckDefinition("host", host.id, "host.os-support", "Operating system support", "Host", () -> Periods.OS_LIFETIME.time);
        // Registration happens before start(), so the checks exist before any request can report
        // on them.
        for (CheckDefinition check : checks()) host.getManager().checklist.register(check);
        hpl = new HostProcessLister(host);
        // Started last, so the thread only runs once every field above is set.
        start();
    }

    @Override
    public Collection<CheckDefinition> checks() {
        return Arrays.asList(hardwareCheck, applicationsCheck, resourcesCheck, supportCheck);
    }

    @Override
    public void run() {
        Utils.sleep(10000L);
        started = System.currentTimeMillis();
        while (!exited) {
            collect();
            Utils.sleep(2000L);
            this.host.tick();
        }
    }

    /**
     * True once more than the given time has passed since started; for example started 1_000_000,
     * now 1_130_000 and 120_000 gives 1_000_000 < 1_010_000, so true.
     */
    private boolean elapsed(final long milliseconds) {
        return this.started < (System.currentTimeMillis() - milliseconds);
    }

    private boolean collect() {
        // Process listing begins two minutes after the loop starts; tick(false) then applies its
        // own hourly throttle.
        if (elapsed(120_000L))
            hpl.tick(false);
        // The agent connection check waits five minutes after start, then runs once per
        // CHECK_PROBE_CONNECTION period.
        if (elapsed(300_000L))
            if (timeCheckProbe.elapsed(Periods.CHECK_PROBE_CONNECTION))
                host.checkProbe("");
        probeRunning = fromProbe();
        if (probeRunning) return true;
        return false;
    }

    public boolean probeRunning() {
        return probeRunning;
    }

    private boolean fromProbe() {
        // Without an agent, all four checks and the disks are marked unavailable on every pass,
        // and probeRunning becomes false.
        if (!host.probeConnected()) {
            for (CheckDefinition check : checks()) host.agentCheckUnavailable(check, "The host agent is not connected.");
            host.disksUnavailable("The host agent is not connected.");
            return false;
        }
        if (timeHardwareInfo.elapsed(3_600_000L))
            hardwareInfo();
        // Applications are collected only on Windows; on other systems the check is marked
        // disabled on every pass instead.
        if (host.os().isWindows() && timeApplications.elapsed(3_600_000L))
            programs();
        else if (!host.os().isWindows()) host.getManager().checklist.unavailable(applicationsCheck, "disabled", "Installed application collection is available for Windows hosts.");
        if (timeDisks.elapsed(Periods.DISK))
            host.readProbeDisks();
        // The response to this request also runs checkAlerts, so alert checks follow the CPU
        // period.
        if (timeCPUMemory.elapsed(Periods.CPU))
            probeInfo();
        return true;
    }

    private boolean hardwareInfo() {
        ProbeHandler ph = host.getProbeIfConnected();
        if (ph == null) return false;
        ProbeRequest request = new ProbeRequest("hardwareinfo", "hostinformationcollector", new ProbeRequestListener() {
            public boolean completed(ProbeRequest request) {
                // On an error or an empty body, the callback returns false and records no check
                // outcome here.
                if (!request.error && request.json != null) {
                    try {
                        JsonNode json = request.json;
                        SROS osinfo = host.os();
                        // JsonNode.get returns null for a missing key, so any absent field below
                        // raises an exception that the catch turns into a check failure.
                        osinfo.all = Jackson.read(json, "os.all");
                        osinfo.family = json.get("os.family").asText();
                        osinfo.manufacturer = json.get("os.manufacturer").asText();
                        osinfo.bitness = json.get("os.bitness").asText();
                        osinfo.version = json.get("os.version").asText();
                        osinfo.build = json.get("os.version.build").asText();
                        osinfo.codeName = json.get("os.version.codename").asText();
                        osinfo.version2 = json.get("os.version.version").asText();
                        osinfo.elevated = json.get("os.elevated").asText();
                        // The display name joins three fields with spaces; manufacturer "A",
                        // family "B" and version2 "C" give "A B C".
                        osinfo.name = osinfo.manufacturer + " " + osinfo.family + " " + osinfo.version2;
                        osinfo.setType();
                        host.setProperty("os.all", osinfo.all);
                        host.setProperty("os.family", osinfo.family);
                        host.setProperty("cpu.identifier.name", json.get("cpu.identifier.name").asText());
                        host.setProperty("cpu.physical.processor.count", json.get("cpu.physical.processor.count").asText());
                        host.setProperty("hardware.type", json.get("hardware.type").asText());
                        host.setProperty("os.system.boot.time", json.get("os.system.boot.time").asText());
                        host.setProperty("os.system.uptime", json.get("os.system.uptime").asText());
                        host.getCPU().coreCount = Jackson.readInt(json, "cpu.logical.processor.count");
                        String vm = json.hasNonNull("vm") ? json.get("vm").asText() : "";
                        // The machine type is set only while it is UNKNOWN; a blank or absent "vm"
                        // value means PHYSICAL and anything else means VIRTUAL, and later replies
                        // leave it alone.
                        if (host.machine == HostType.UNKNOWN) host.setMachineType(vm.isBlank() ? HostType.PHYSICAL : HostType.VIRTUAL);
                        request.checkSuccess("Read hardware and operating system information: " + osinfo.name + ".");
                        // path() yields a missing node instead of null, so asInt gives 0 rather
                        // than throwing.
                        request.measure("host_cpu_packages", "", json.path("cpu.physical.processor.count").asInt());
                        request.measure("host_cpu_cores", "", host.getCPU().coreCount);
                        request.measure("host_virtual", "", host.machine == HostType.VIRTUAL ? 1.0 : 0.0);
                        // The label carries the name and build, and the value is a constant 1.
                        request.measure("host_os", "" + osinfo.name + " / " + osinfo.build, 1.0);
                        request.measure("host_cpu_model", json.path("cpu.identifier.name").asText(), 1.0);
                        return true;
                    } catch (final Exception e) {
                        request.checkFailure("Cannot process hardware information: " + e.getMessage());
                    }
                }
                return false;
            }
        });
        ph.addCheckRequest(request, hardwareCheck);
        return false;
    }

    private boolean programs() {
        ProbeHandler ph = host.getProbeIfConnected();
        if (ph == null) return false;
        ProbeRequest request = new ProbeRequest("programs", "hostinformationcollector", new ProbeRequestListener() {
            public boolean completed(ProbeRequest request) {
                if (!request.error && request.json != null) {
                    try {
                        JsonNode json = request.json;
                        JsonNode apps = json.get("apps");
                        // A missing or non-array "apps" value returns false without recording a
                        // check outcome.
                        if (apps == null || apps.isNull() || !apps.isArray()) {
                            return false;
                        }
                        for (JsonNode appnn: apps) {
                            String app = appnn.asText();
                            // Blank entries are skipped, but apps.size() below counts every
                            // element; ["a","","b"] adds two programs but reports 3.
                            if (app != null && !app.isEmpty())
                                host.addProgram(app);
                        }
                        request.checkSuccess("Read " + apps.size() + " installed applications.");
                        request.measure("host_apps", "Windows", apps.size());
                        return true;
                    } catch (final Exception e) {
                        request.checkFailure("Cannot process installed applications: " + e.getMessage());
                    }
                }
                return false;
            }
        });
        ph.addCheckRequest(request, applicationsCheck);
        return true;
    }

    private boolean probeInfo() {
        ProbeHandler ph = host.getProbeIfConnected();
        if (ph == null) return false;
        ProbeRequest request = new ProbeRequest("info", "hostinformationcollector", new ProbeRequestListener() {
            public boolean completed(ProbeRequest request) {
                if (!request.error && request.json != null) {
                    CPUMemory cpu = host.getCPU();
                    try {
                        JsonNode json = request.json;
                        JsonNode cpun = json.get("cpu");
                        // Without a "cpu" value, the callback returns false and leaves every CPU
                        // and memory field unchanged.
                        if (cpun == null || cpun.isNull()) return false;
                        cpu.cpuLoad = cpun.asDouble();
                        cpu.memoryTotal = json.get("mt").asLong();
                        cpu.memoryFree = json.get("mf").asLong();
                        cpu.swapTotal = json.get("st").asLong();
                        cpu.swapFree = json.get("sf").asLong();
                        cpu.virtualTotal = json.get("vt").asLong();
                        cpu.virtualFree = json.get("vf").asLong();
                        cpu.source = "probe";
                        // The agent sends boot time and uptime in seconds; multiplying by 1000
                        // stores milliseconds.
                        host.bootTime = Jackson.readLong(json, "bt") * 1000L;
                        host.upTime = Jackson.readLong(json, "ut") * 1000L;
                        // Uptime is derived from the boot time when none is reported; boot
                        // 1_000_000 ms with now 4_600_000 gives 3_600_000, one hour.
                        if (host.upTime < 1 && host.bootTime > 0) {
                            host.upTime = System.currentTimeMillis() - host.bootTime;
                        }
                        host.lastActivity = System.currentTimeMillis();
                        // calculate runs before memoryPercentage is read below.
                        cpu.calculate();
                        request.measure("host_cpu_pct", "", cpu.cpuLoad);
                        request.measure("host_memory_total", "", cpu.memoryTotal);
                        request.measure("host_memory_free", "", cpu.memoryFree);
                        request.measure("host_memory_used_pct", "", cpu.memoryPercentage);
                        request.measure("host_swap_total", "", cpu.swapTotal);
                        request.measure("host_swap_free", "", cpu.swapFree);
                        // Only a positive swap total is used, which avoids dividing by zero; total
                        // 8000 with 2000 free gives 75.0.
                        if (cpu.swapTotal > 0) request.measure("host_swap_used_pct", "", 100.0 * (cpu.swapTotal - cpu.swapFree) / cpu.swapTotal);
                        request.measure("host_uptime_ms", "", host.upTime);
                        checkAlerts();
                        // Locale.ROOT keeps a dot as the decimal separator, whatever the server's
                        // default locale.
                        request.checkSuccess(String.format(Locale.ROOT, "CPU %.1f%%; memory %.1f%% used; uptime %s.", cpu.cpuLoad, cpu.memoryPercentage, Utils.timePast(host.upTime)));
                        return true;
                    }
                    catch (final Exception e) {
                        e.printStackTrace();
                        request.checkFailure("Cannot process CPU and memory information: " + e.getMessage());
                    }
                }
                return false;
            }
        });
        request.cancellable = true;
        ph.addCheckRequest(request, resourcesCheck);
        return true;
    }
   
    /**
     * The loop sees the flag only after its current collect and 2-second sleep, so the thread
     * stops up to one pass later.
     */
    public synchronized void dispose() {
        this.exited = true;
    }

    /**
     * Runs after each successful resource reading, using the upTime that was just stored.
     */
    private void checkAlerts() {
        host.getCPU().checkAlerts(host);
        // Uptime under 600_000 ms (ten minutes) counts as a recent restart; zero is excluded
        // because it means unknown.
        if (host.upTime > 0 && host.upTime < 600_000) {
            byte alertType = AlertSettings.get(host, 22).getType(1);
            if (alertType > 0) {
                createAlert(
                    alertType,
                    22,
                    host.name + " Host is restarted",
                    "",
                    Utils.timePast(host.upTime) + " ago"
                );
            }
        }
        // Integer division truncates; 277_200_000 ms (3 days 5 hours) gives 3.
        long uptimeDays = (host.upTime / (1000 * 60 * 60 * 24));
        // The setting maps the day count to an alert level, and only a level above zero queues an
        // alert.
        byte alertType = AlertSettings.get(host, 32).getType(uptimeDays);
        if (alertType > 0) {
            createAlert(
                alertType,
                32,
                host.name + " is up for long time",
                "",
                "Host is up for " + uptimeDays + " days"
            );
        }
        // Support dates are evaluated only once OS details have arrived (os.all non-empty) and
        // once per OS_LIFETIME period.
        if (!host.os.all.isEmpty() && timeOSSupport.elapsed(Periods.OS_LIFETIME)) {
            if (OSLifeCycleChecker.get(host.os()) == null) {
                host.getManager().checklist.unavailable(supportCheck, "disabled", "No support lifecycle is available for this operating system.");
            } else try (CheckRun run = host.getManager().checklist.checkStarted(supportCheck)) {
                OSLifeCycle osdate = OSLifeCycleChecker.get(host.os());
                // floorDiv rounds toward negative infinity, so 1.5 days left gives 1 and half a
                // day past the end gives -1.
                if (osdate != null) run.measure(new CheckMeasurement("os_support_days", "local lifecycle catalogue; verify vendor support", Math.floorDiv((osdate.extended - System.currentTimeMillis()), 86_400_000L)));
                SRAlertInfo ainfo = OSLifeCycleChecker.check(host);
                if (ainfo != null) createAlert(ainfo.type, ainfo.code, ainfo.message, ainfo.details, "");
                run.success(ainfo == null ? "Operating system support dates evaluated." : ainfo.message + ".");
            }
        }
    }

    /**
     * Alerts are queued through the manager's alert creator rather than raised directly.
     */
    private void createAlert(byte level, int type, String text, String description, String info) {
        host.getManager().alerts.creator.queue(host, level, type, text, description, info);
    }

    public HostProcessLister processLister() { return hpl; }
}
