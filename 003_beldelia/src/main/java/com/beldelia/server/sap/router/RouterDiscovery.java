/*
 * Runs SAProuter discovery checks and the imports that follow them as in-memory jobs that belong
 * to a user and a system. start validates the limits and runs a Probe on a two-thread pool; the
 * job moves from checking to ready, or to failed. Callers poll status, may cancel, and call add
 * with a selection of rows; this runs an Importer that moves the job to adding and then to added,
 * or back to ready if the import fails. Jobs expire TTL after start and again after each import
 * outcome. cleanup, called from start and get, drops expired jobs but never those that are adding.
 * The job map is guarded by this object's monitor and each job's fields by the job's own monitor.
 */
package com.beldelia.server.sap.router;

import com.beldelia.server.environment.EnvironmentCode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class RouterDiscovery implements AutoCloseable {
	public static final int MAX_ROWS=32;
	/**
	 * 15 minutes, that is 900000 milliseconds.
	 */
	private static final long TTL=15L*60L*1000L;

	public static final class Unavailable extends IllegalArgumentException {
		public Unavailable() {super("This check is unavailable or expired. Run Check again.");}
	}

	public record Input(String target,String number,String client,String user,String password,String route,String alias,String environment,int osType) {
		/**
		 * Text fields are trimmed before they are checked, except the password, which is kept
		 * exactly as given.
		 */
		public Input {
			if (!EnvironmentCode.assignable(environment)) throw new IllegalArgumentException("Select an environment.");
			target=target.trim();number=number.trim();client=client.trim();user=user.trim();route=route.trim();alias=alias.trim();
			// The instance number must be two digits and the client three digits. The route must
			// start with "/H/", be at most 1024 characters and hold no CR, LF or NUL. The user
			// must be 1 to 100 characters, the password 1 to 256 characters and the alias at most
			// 50 characters. osType must be between 0 and 3.
			if (!hostValid(target) || !number.matches("[0-9]{2}") || !client.matches("[0-9]{3}")
					|| user.isEmpty() || user.length()>100 || password.isEmpty() || password.length()>256
					|| !route.startsWith("/H/") || route.length()>1024 || route.matches("(?s).*[\\r\\n\\x00].*")
					|| alias.length()>50 || osType<0 || osType>3)
				throw new IllegalArgumentException("Enter a target hostname/IP, two-digit instance, three-digit client, RFC credentials and SAProuter route.");
		}
		/**
		 * Hides every field, including the password, when an Input is printed or logged.
		 */
		@Override public String toString() {return "SAProuter connection details (redacted)";}
	}

	public record Sample(String label,String value) {}
	public record CcmsContext(String system,String name,int resources,boolean matched) {}
	public record CcmsContexts(String configuredHost,String partnerHost,List<CcmsContext> contexts) {
		/**
		 * List.copyOf keeps an immutable copy, and null elements are rejected.
		 */
		public CcmsContexts {contexts=List.copyOf(contexts);}
	}
	public record Capability(String state,String detail,List<Sample> samples,CcmsContexts contextDiscovery) {
		public Capability(String state,String detail,List<Sample> samples) {this(state,detail,samples,null);}
		public Capability {samples=List.copyOf(samples);}
		public static Capability unavailable(String detail) {return new Capability("unavailable",detail,List.of());}
	}
	public record Row(String key,String host,String number,String name,String target,boolean connected,boolean selectable,String release,String os,String rfcDetail,Capability ccms,Capability sapTune) {}
	public record Result(String sapSid,List<Row> rows,List<String> warnings) {public Result{rows=List.copyOf(rows);warnings=List.copyOf(warnings);}}

	@FunctionalInterface public interface Progress {void update(String stage,int done,int total);}
	@FunctionalInterface public interface Probe {Result scan(Input input,Progress progress) throws Exception;}
	@FunctionalInterface public interface Importer {Map<String,Object> add(String jobId,Input input,List<Row> selected,Progress progress) throws Exception;}

	private static final class Job {
		/**
		 * A job starts in "checking". Its other states are ready, failed, cancelled, adding, added
		 * and expired.
		 */
		final String id=UUID.randomUUID().toString();final long user;final int system;long expires;Input input;String state="checking",stage="Waiting for a discovery worker",error="";
		int done,total;Result result;Map<String,Object> added;Set<String> selection;
		Job(long user,int system,long expires,Input input){this.user=user;this.system=system;this.expires=expires;this.input=input;}
	}
	private final Map<String,Job> jobs=new HashMap<>();
	/**
	 * Two threads and a queue of 8 tasks; any further task makes execute throw
	 * RejectedExecutionException. Threads are daemons and, once idle for 30 seconds, end.
	 */
	private final ThreadPoolExecutor workers=new ThreadPoolExecutor(2,2,30,TimeUnit.SECONDS,new ArrayBlockingQueue<>(8),r->{Thread t=new Thread(r,"BeldeLia-RouterDiscovery");t.setDaemon(true);return t;});
	private final LongSupplier clock;
	public RouterDiscovery(){this(System::currentTimeMillis);}
	public RouterDiscovery(LongSupplier clock){this.clock=clock;workers.allowCoreThreadTimeOut(true);}

	public synchronized String start(long user,int system,Input input,Probe probe){
		// Expired and cancelled jobs are removed first, so the limits below count only live jobs.
		cleanup();
		jobs.values().removeIf(job->{synchronized(job){return job.state.equals("cancelled");}});
		// At most 16 jobs in total and 4 per user.
		if(jobs.size()>=16 || jobs.values().stream().filter(job->job.user==user).count()>=4)throw new IllegalArgumentException("Too many discovery results are open. Cancel an earlier check or wait for it to expire.");
		// A user may have only one check or import running at a time.
		for(Job existing:jobs.values())synchronized(existing){if(existing.user==user && (existing.state.equals("checking")||existing.state.equals("adding")))throw new IllegalArgumentException("A discovery or import is already running for your account.");}
		Job job=new Job(user,system,clock.getAsLong()+TTL,input);jobs.put(job.id,job);
		// Progress callbacks call checkActive, which throws CancellationException once the job is
		// cancelled or expired; that exception is ignored here. The result is stored only if the
		// job is still checking and not expired. Any other failure marks a job that is still
		// checking as failed and drops its credentials.
		try{workers.execute(()->{try{Result result=probe.scan(input,(stage,done,total)->progress(job,"checking",stage,done,total));synchronized(job){checkActive(job,"checking");job.result=result;job.state="ready";job.stage="Discovery complete. Review and select the inventory to add.";job.done=job.total;}
		}catch(CancellationException ignored){}
		catch(Exception|LinkageError e){synchronized(job){if(job.state.equals("checking")){job.state="failed";job.stage="Discovery failed";job.error="Could not connect to SAP. Check the target, route, instance number, credentials and RFC permissions.";job.input=null;}}}});
		}catch(RejectedExecutionException e){jobs.remove(job.id);throw new IllegalArgumentException("Discovery workers are busy. Please retry shortly.");}
		return job.id;
	}

	public Map<String,Object> status(long user,int system,String id){
		Job job=get(user,system,id);
		// The snapshot is built under the job lock, so its fields agree with each other.
		// selectionLocked is true once an add has been accepted.
		synchronized(job){Map<String,Object> value=new LinkedHashMap<>();value.put("id",job.id);value.put("state",job.state);value.put("stage",job.stage);value.put("done",job.done);value.put("total",job.total);value.put("error",job.error);value.put("expiresAt",job.expires);value.put("selectionLocked",job.selection!=null);if(job.result!=null)value.put("result",job.result);if(job.added!=null)value.put("added",job.added);return value;}
	}

	/**
	 * Cancel is refused while adding and has no effect once added. Otherwise the input and result
	 * are dropped; the job stays in the map until the next start or cleanup.
	 */
	public void cancel(long user,int system,String id){Job job=get(user,system,id);synchronized(job){if(job.state.equals("adding"))throw new IllegalArgumentException("The selected inventory is already being saved. Wait for the result.");if(!job.state.equals("added")){job.state="cancelled";job.stage="Check cancelled";job.input=null;job.result=null;}}}

	public void add(long user,int system,String id,Set<String> selected,Importer importer){
		Job job=get(user,system,id);List<Row> rows;Input input;
		synchronized(job){
			// Resubmitting the same selection after an import has started or finished returns
			// quietly, so retries are idempotent.
			if(job.state.equals("adding")||job.state.equals("added")){if(selected.equals(job.selection))return;throw new IllegalArgumentException("This check has already been submitted with a different selection.");}
			// Once an add is accepted, its selection stays on the job, so after a failure or a
			// rejection only that same selection can be retried. The state is set to adding before
			// the task is queued.
			checkActive(job,"ready");if(job.selection!=null&&!selected.equals(job.selection))throw new IllegalArgumentException("Retry the original selection; an earlier import may still be completing.");rows=select(job.result,selected);input=job.input;job.state="adding";job.stage="Waiting to save selected inventory";job.done=0;job.total=rows.size();job.selection=Set.copyOf(selected);job.error="";
			// On success the job stores an immutable copy of the result, drops the input and
			// renews its expiry. On failure it returns to ready with a renewed expiry;
			// IllegalArgumentException messages are shown as they are, and other errors get a
			// generic message.
			try{workers.execute(()->{try{Map<String,Object> result=importer.add(job.id,input,rows,(stage,done,total)->progress(job,"adding",stage,done,total));synchronized(job){job.added=Map.copyOf(result);job.state="added";job.stage="Selected hosts and instances saved";job.done=job.total;job.input=null;job.expires=clock.getAsLong()+TTL;}
			}catch(Exception e){synchronized(job){job.state="ready";job.expires=clock.getAsLong()+TTL;job.stage="Could not finish adding inventory";job.error=e instanceof IllegalArgumentException?e.getMessage():"The import did not finish. Retry the same selection to reconcile the result safely.";}}});
			}catch(RejectedExecutionException e){job.state="ready";throw new IllegalArgumentException("Discovery workers are busy. Please retry shortly.");}
		}
	}

	/**
	 * The selection must hold 1 to 32 keys, and each must match a selectable row. For example, if
	 * {a,b} is selected and b is not selectable, one row remains, 1 is not 2, and the call is
	 * refused.
	 */
	public static List<Row> select(Result result,Set<String> selected){if(selected.isEmpty()||selected.size()>MAX_ROWS)throw new IllegalArgumentException("Select at least one discovered instance.");List<Row> rows=result.rows().stream().filter(row->row.selectable()&&selected.contains(row.key())).toList();if(rows.size()!=selected.size())throw new IllegalArgumentException("The selection contains unavailable or unknown instances. Run Check again.");return rows;}
	/**
	 * An unknown id and a job that belongs to another user or system raise the same Unavailable,
	 * so a caller cannot tell them apart.
	 */
	private synchronized Job get(long user,int system,String id){cleanup();Job job=jobs.get(id);if(job==null||job.user!=user||job.system!=system)throw new Unavailable();return job;}
	/**
	 * Expiry is not checked while adding, so a running import is never cut off. An expired job is
	 * marked as such and loses its input.
	 */
	private void checkActive(Job job,String state){if(!job.state.equals(state))throw new CancellationException("Check is no longer active");if(!state.equals("adding")&&clock.getAsLong()>=job.expires){job.input=null;job.state="expired";throw new CancellationException("Check expired");}}
	private void progress(Job job,String state,String stage,int done,int total){synchronized(job){checkActive(job,state);job.stage=stage;job.done=done;job.total=total;}}
	/**
	 * Marking a removed job as expired lets a worker that still holds it see this at its next
	 * checkActive.
	 */
	public synchronized void cleanup(){jobs.values().removeIf(job->{synchronized(job){if(clock.getAsLong()<job.expires||job.state.equals("adding"))return false;job.state="expired";job.input=null;job.result=null;return true;}});}
	/**
	 * Up to 250 characters, starting with a letter or digit; after that only letters, digits, "_",
	 * ".", ":" and "-" are allowed.
	 */
	public static boolean hostValid(String host){return host!=null&&host.length()<=250&&host.matches("[A-Za-z0-9][A-Za-z0-9_.:-]*");}

	/**
	 * Jobs that are not adding are cancelled, so running probes stop at their next progress call.
	 * shutdown lets tasks already queued still run.
	 */
	@Override public synchronized void close(){for(Job job:jobs.values())synchronized(job){if(!job.state.equals("adding")){job.state="cancelled";}job.input=null;}jobs.clear();workers.shutdown();}
}
