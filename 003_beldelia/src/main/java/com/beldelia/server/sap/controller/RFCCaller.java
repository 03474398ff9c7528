/*
 * Base for periodic RFC collectors of one SAP instance: tick hands execute to the controller's
 * thread pool with at most one run in flight, and reports a run that exceeds timeout through an
 * alert. Subclasses declare checklist checks with defineCheck and wrap their work in collectCheck
 * or requestCheck. finishCheck installs a per-thread CheckProgress, so checkFailure, checkPartial,
 * checkSummary and measure calls made while the action runs land on that run, and afterwards turns
 * the outcome into success, partial or failure. When the instance is not ABAP and the connector is
 * not set, checks are not registered and actions run without a check run.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.reporting.ReportFacts;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

public abstract class RFCCaller implements MetricCollector {

    /**
     * Work done inside a check; returning false with no failure recorded ends the run with a
     * generic failure.
     */
    @FunctionalInterface
    protected interface CheckAction {
        boolean collect() throws Exception;
    }

    /**
     * Starts an asynchronous request and passes it the listener that will receive the result.
     */
    @FunctionalInterface
    protected interface CheckRequest {
        void submit(RFCRequestListener listener) throws Exception;
    }

    /**
     * State gathered while one action runs; only the first failure message is kept, and partial
     * turns that failure into a partial result.
     */
    private static final class CheckProgress {
        CheckRun run;
        String failure;
        String summary;
        boolean partial;
    }

    /**
     * Keyed by check code; defining the same code again replaces the stored definition.
     */
    private final Map<String, CheckDefinition> checklistChecks = new ConcurrentHashMap<>();
    /**
     * Thread-local so runs on different pool threads keep separate progress; finishCheck saves and
     * restores any outer progress, so nested runs don't clobber each other.
     */
    private final ThreadLocal<CheckProgress> checklistProgress = new ThreadLocal<>();

	public Time timer = new Time();
	public String name;
	/**
	 * In milliseconds: 300000 is five minutes, compared with the time since started in
	 * checkTimeout.
	 */
	public long timeout = 300000;
	/**
	 * Set when tick schedules a run and cleared when the run ends or scheduling fails, keeping at
	 * most one execute in flight per caller.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);
	private long started = 0;
	protected Manager manager;
	protected SAPRFCConnector connector;
	protected SAPRFCController controller;
	protected Instance instance;
	private ThreadPoolExecutor executor;
	protected SAPSystem system;
	private final String threadName;
	
	public abstract boolean execute();
	
	public boolean busy() {
		return running.get();
	}
	/**
	 * Throttles tick so scheduling is attempted at most once per 5000 ms.
	 */
	private Time timeInterval = new Time();

	public RFCCaller(String name,SAPRFCController controller) {
		this.name = name;
		connector = controller.connector();
		this.controller=controller;
		this.manager=controller.instance().manager();
		this.instance=controller.instance();
		executor = controller.executor();
		system = controller.instance().system();
        threadName = "BeldeLiaExecuterPool-" + system.getCode() + "-" + instance.nr + "-" + this.name;
	}

    protected final void defineCheck(String code, String name, long standardIntervalMs) {
        defineCheck(code, name, () -> standardIntervalMs);
    }

    /**
     * The interval is read through a supplier, so it follows a period that can change later;
     * registration is skipped when checks don't apply, and tick repeats it on every call.
     */
    protected final void defineCheck(String code, String name, LongSupplier standardIntervalMs) {
        CheckDefinition definition = new CheckDefinition("instance", instance.id, code, name, "SAP RFC", standardIntervalMs);
        checklistChecks.put(code, definition);
        if (checklistApplicable()) manager.checklist.register(definition);
    }

    @Override
    public final Collection<CheckDefinition> checks() {
        // Returns a copy, or an empty list when checks don't apply, so callers can't change the
        // map.
        return checklistApplicable() ? List.copyOf(checklistChecks.values()) : List.of();
    }

    private boolean checklistApplicable() {
        return instance.abap || connector.isSet();
    }

    protected final CheckRun startCheck(String code) {
        // The code must have been defined; an unknown code passes null to checkStarted.
        return manager.checklist.checkStarted(checklistChecks.get(code));
    }

    protected final void checkUnavailable(String code, String reason, String message) {
        if (checklistApplicable()) manager.checklist.unavailable(checklistChecks.get(code), reason, message);
    }

    protected final void removeCheck(String code) {
        CheckDefinition definition = checklistChecks.remove(code);
        if (definition != null) manager.checklist.removeCheck(definition);
    }

    public final void checksUnavailable(String reason, String message) {
        // Covers only applicable checks, since checks() is empty otherwise.
        for (CheckDefinition definition : checks()) manager.checklist.unavailable(definition, reason, message);
    }

    /**
     * Without the checklist the action runs directly, an exception becomes an RFC error alert, and
     * checkFailure, checkSummary and measure find no progress and do nothing.
     */
    protected final boolean collectCheck(String code, String summary, CheckAction action) {
        if (!checklistApplicable()) {
            try {
                return action.collect();
            } catch (Exception exception) {
                error(Utils.exception(exception));
                return false;
            }
        }
        return finishCheck(startCheck(code), summary, action);
    }

    protected final boolean finishCheck(CheckRun run, String summary, CheckAction action) {
        // A run that is already finished is not run again and counts as not completed.
        if (run.finished()) return false;
        CheckProgress previous = checklistProgress.get();
        CheckProgress progress = new CheckProgress();
        progress.run = run;
        checklistProgress.set(progress);
        try {
            boolean completed = action.collect();
            // A recorded failure wins over the return value: an action that calls
            // checkFailure("x") and returns true yields run.failure("x") and false.
            if (progress.failure != null) {
                if (progress.partial) run.partial(progress.failure);
                else run.failure(progress.failure);
            } else if (completed) {
                run.success(progress.summary == null ? summary : progress.summary);
            } else {
                run.failure("The check could not be completed.");
            }
            return completed && progress.failure == null;
        } catch (Exception exception) {
            // An exception without a message is reported by its class's simple name.
            run.failure(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
            return false;
        } finally {
            // Closing the run and restoring the thread-local happen on every path; remove clears
            // the slot on the pool thread when there was no outer run.
            run.close();
            if (previous == null) checklistProgress.remove();
            else checklistProgress.set(previous);
        }
    }

    protected final boolean checkFailure(String message) {
        CheckProgress progress = checklistProgress.get();
        // Keeps only the first message, replaces a null or blank one with a default, and always
        // returns false so callers can write return checkFailure(...).
        if (progress != null && progress.failure == null) progress.failure = message == null || message.isBlank() ? "Check processing failed." : message;
        return false;
    }

    protected final void checkPartial(String message) {
        // Records the message only if no failure exists yet, then marks the run partial, which
        // applies to whichever failure came first.
        checkFailure(message);
        CheckProgress progress = checklistProgress.get();
        if (progress != null) progress.partial = true;
    }

    protected final void checkSummary(String text) {
        CheckProgress progress = checklistProgress.get();
        if (progress != null) progress.summary = text;
    }

    /** Records a measurement on the check currently run by finishCheck on this thread. */
    protected final void measure(String name, String label, double value) {
        measure(name, label, value, "", "");
    }

    protected final void measure(String name, String label, double value, String unit, String description) {
        CheckProgress progress = checklistProgress.get();
        // Dropped silently outside a check run or when reporting is not configured.
        if (progress == null || progress.run == null || manager.reporting == null) return;
        try {
            progress.run.measure(new CheckMeasurement(name, ReportFacts.label(label), value, unit, description));
        } catch (IllegalArgumentException ignored) {
            // An invalid measurement downgrades the run to partial instead of throwing out of the
            // action.
            checkPartial("A reporting measurement was invalid.");
        }
    }

    protected final boolean reportingRequested(String metric) {
        return manager.reporting != null && manager.reporting.expansion.requested("instance", instance.id, metric);
    }

    /**
     * The run starts now but finishes inside the result callback, so finishCheck installs progress
     * on the thread that delivers the result.
     */
    protected final boolean requestCheck(String code, String name, RFCRequestListener listener, CheckRequest request) {
        if (!checklistApplicable()) {
            try {
                request.submit(listener);
                return true;
            } catch (Exception exception) {
                error(Utils.exception(exception));
                return false;
            }
        }
        CheckRun run = startCheck(code);
        try {
            // The wrapper finishes the run with name as summary; an error result is recorded as a
            // failure before the original listener runs, so the listener's return value can't turn
            // it into success.
            request.submit(result -> finishCheck(run, name, () -> {
                if (result.error) checkFailure(result.errorText);
                return listener.completed(result);
            }));
            return true;
        } catch (Exception exception) {
            run.failure(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
            return false;
        }
    }
	
	public void tick() {
		try {
            // Registers the checks on every call, including throttled ones, before the interval
            // test.
            for (CheckDefinition definition : checks()) manager.checklist.register(definition);
            if(!timeInterval.elapsed(5000)) return;
			// compareAndSet lets only one tick claim the run; a tick that loses checks how long
			// the current run has taken.
			if(!running.compareAndSet(false, true)) {
				checkTimeout();
				return;
			}
			started=System.currentTimeMillis();
			// Taken before queueing, so the queue duration is the wait in the pool, e.g. queued at
			// 1000 and started at 1250 gives 250 ms.
			long startedAt = System.currentTimeMillis();
            executor.execute(() -> {
                long startTime = System.currentTimeMillis();
                try {
                    Thread.currentThread().setName(threadName);
                    long duration = startTime - startedAt;
                    controller.threadRunning(name, 0);
                    // simulates a slow call in test mode
                    if (Data.test && Math.random() < 1d) Utils.interruptibleSleep(10000);
                    execute();
                    long took = System.currentTimeMillis() - startTime;
                    log("After Execute RFC: " + name + " took " + took + "ms Queue Duration:" + duration + "-- Active Threads:" + executor.getActiveCount() + " of " + executor.getMaximumPoolSize() + "-- Queue Size:" + executor.getQueue().size());
                } finally {
                    // Cleared in finally, so an exception from execute does not block later ticks.
                    running.set(false);
                    controller.threadFinished(name);
                }
            });
        } catch (RejectedExecutionException exception) {
            // The pool refused the task, so running is cleared here because the task's finally
            // will never run.
            error("All threads are blocked");
            running.set(false);
        } catch (Exception exception) {
            error(Utils.exception(exception));
            running.set(false);
        }
	}
	
	private void checkTimeout() {
		// The elapsed time is passed to the controller on each call; an alert is queued only above
		// timeout, e.g. 310000 ms against 300000, and only if the setting rates a count of 1.
		long took = System.currentTimeMillis()-started;
		AlertSetting setting = AlertSettings.get(instance,237);
		controller.threadRunning(name, took);
		if(took>timeout) {
			log("ERROR - Timeout - "+name);
            byte type = setting.getType(1);
            if(type>0) {
				String message = name+" "+took+" > "+timeout; 
				manager.alerts.creator.queue(instance, type, setting.code, setting.name, "RFC Controller Error", message);
			}
		}
	}

	/**
	 * Queues an alert with code 232 when the setting rates a count of 1, then logs; any exception
	 * raised on the way is caught and passed to Debugger, so error reporting does not propagate
	 * it.
	 */
	private void error(String message) {
		try {
			AlertSetting setting = AlertSettings.get(instance,232);
			message+=" - "+name;
            byte type = setting.getType(1);
            if(type>0) manager.alerts.creator.queue(instance, type, 232,"RFC Error", "RFC Controller Error", message);
			log("ERROR "+message);
		}catch(Exception ex) {Debugger.error(Utils.exception(ex));}
		
	}
	
	 private void log(String text) {
		 // Log file name is per system code and instance number, written daily.
		 SRFileLogger.logDaily("sap_rfc_controller_"+system.getCode()+"_"+instance.nr, instance.sCode()+" - "+text);
	 }

}
