/*
 * Runs paid AI report generation on one background worker thread and records each run's lifecycle
 * in the sr_report_run table through the ingestion writer. create validates the configuration and
 * uses a fingerprint in active to return an existing run for a repeated request. It then inserts a
 * queued row and hands generate to the executor. generate drives the client, mirrors its stage and
 * usage callbacks into the row, writes the PDF and marks the run completed or failed. list,
 * spending and get read rows back, keeping only those whose saved scope authorizes the caller;
 * active is touched only while holding this instance's monitor.
 */
package com.beldelia.server.reporting;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.server.RequestContainer;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class ReportJobs implements AutoCloseable {
    private final ReportingRepository repository;
    private final ReportingIngestionService ingestion;
    private final Path directory;
    private final Supplier<OpenAIReportClient> clients;
    /**
     * One core and one maximum thread with a queue of 4 allows at most one running report plus
     * four waiting. The daemon thread does not keep the JVM alive at shutdown.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4),
            r -> {
                Thread t = new Thread(r, "BeldeLia-AIReport");
                t.setDaemon(true);
                return t;
            });
    /**
     * Maps a request fingerprint to the id of its queued or running report. Entries are added in
     * create and removed in generate's finally block or on rejection, always under this object's
     * monitor.
     */
    private final Map<String, String> active = new HashMap<>();

    /**
     * Takes the repository and ingestion service directly from the reporting service's fields.
     */
    public ReportJobs(ReportingService service, Path directory) throws Exception {
        this(service.repository, service.ingestion, directory);
    }

    ReportJobs(ReportingRepository repository, ReportingIngestionService ingestion, Path directory) throws Exception {
        this(repository, ingestion, directory, OpenAIReportClient::new);
    }

    /**
     * A new instance starts with an empty queue, so no worker owns any run still queued or
     * generating. Those runs are marked failed here rather than being restarted, which would cost
     * money again.
     */
    ReportJobs(ReportingRepository repository, ReportingIngestionService ingestion, Path directory, Supplier<OpenAIReportClient> clients) throws Exception {
        this.repository = repository;
        this.ingestion = ingestion;
        this.clients = Objects.requireNonNull(clients);
        this.directory = directory.toAbsolutePath().normalize();
        Files.createDirectories(this.directory);
        long now = System.currentTimeMillis();
        write(ReportUsageStatistics.interrupted(now),
                new SRQuery("UPDATE sr_report_run SET status='failed',finished_ms=?,error='Server restarted before completion; no automatic paid retry was made' WHERE status IN ('queued','generating')", now));
    }

    /**
     * Sends all queries as one batch on the reporting_writer channel and blocks up to 20 seconds.
     * A timeout or a failed write surfaces as an exception from Future.get.
     */
    private void write(SRQuery...queries) throws Exception {
        var batch=new SRQueryBatch("reporting_writer"); for(var query:queries) batch.addMixed(query);
        ingestion.submit(batch).get(20,TimeUnit.SECONDS);
    }

    /**
     * started_ms is set only while it is still 0, so the first stage keeps the start time. The
     * status guard stops a late callback from reopening a completed or failed run.
     */
    void stage(String id, ReportStage stage) throws Exception {
        long now = System.currentTimeMillis();
        write(new SRQuery("UPDATE sr_report_run SET status='generating',stage=?,stage_ms=?,started_ms=CASE WHEN started_ms=0 THEN ? ELSE started_ms END WHERE id=? AND status IN ('queued','generating')", stage.code(), now, now, id));
    }

    /**
     * Usage is saved first, in order of preference: a result with usage is recorded as completed;
     * otherwise a GenerationException supplies provider status, reason and artifact flag;
     * otherwise only the raw token counts. A failure in that step is kept as a diagnostic so the
     * failed status below is still written.
     */
    void failed(String id, Exception error, OpenAIReportClient.Result result) throws Exception {
        Map<String,Object> diagnostics=error instanceof OpenAIReportClient.FailureException failure
                ? new LinkedHashMap<>(failure.details) : new LinkedHashMap<>();
        try{
        if(result!=null&&result.usage()!=null)
                recordResponse(id,result.responseId(),result.usage(),"completed","",true);
        else if(error instanceof OpenAIReportClient.GenerationException generation)
                recordResponse(id,generation.responseId,generation.usage,generation.providerStatus,generation.incompleteReason,generation.artifactsAvailable);
        else if(result!=null)
                write(new SRQuery("UPDATE sr_report_run SET response_id=?,input_tokens=?,output_tokens=? WHERE id=?",result.responseId(),result.inputTokens(),result.outputTokens(),id));
        }catch(Exception cause){
            diagnostics.put("usagePersistenceError","Report usage could not be saved. Review the AI log before starting another paid report.");
        }
        // Empty diagnostics are stored as an empty string, which addDiagnostics later turns into
        // an empty map. The error text is shortened to 240 characters, with a default when the
        // exception has no message.
        String json=diagnostics.isEmpty()?"":ReportEvidence.JSON.writeValueAsString(diagnostics); long now=System.currentTimeMillis();
        write(new SRQuery("UPDATE sr_report_run SET status='failed',finished_ms=?,error=?,diagnostics_json=? WHERE id=? AND status IN ('queued','generating')", now, ReportingService.shortText(error.getMessage()==null?"Report generation failed":error.getMessage(),240), json, id),ReportUsageStatistics.finish(id,"failed",now));
    }

    /**
     * Defaults the report language to English.
     */
    public synchronized String create(RequestContainer request, ReportScope scope, Map<String, Object> type) throws Exception {
        return create(request,scope,type,ReportLanguage.ENGLISH);
    }
    /**
     * Passes the freshly read configuration's own revision as the expected one, so the revision
     * check in the full overload always passes on this path.
     */
    public synchronized String create(RequestContainer request, ReportScope scope, Map<String, Object> type, ReportLanguage language) throws Exception {
        var probe=OpenAIReportClient.configuration(request.manager.ai);
        return create(request,scope,type,language,probe,probe.revision());
    }
    public synchronized String create(RequestContainer request, ReportScope scope, Map<String, Object> type, ReportLanguage language, OpenAIReportClient.Configuration configuration, String expectedRevision) throws Exception {
        // A revision that differs from the one the caller estimated with means the settings
        // changed since the estimate was shown, so the request is refused.
        if(configuration==null||!configuration.revision().equals(expectedRevision))
            throw new IllegalArgumentException("AI report settings changed. Refresh the report estimate before creating a report.");
        if(configuration.key().isBlank()) throw new IllegalArgumentException("Configure OpenAI in Settings > AI API before generating reports");
        // type must carry a non-null metrics list; an empty list means there is nothing to report
        // on.
        if(((List<?>)type.get("metrics")).isEmpty()) throw new IllegalArgumentException("No collected measurements in this period; enable collection and try a populated period");
        String scopeJson = ReportEvidence.JSON.writeValueAsString(scope.json());
        String fingerprint = activeKey(request.getUser().id, scopeJson, type, language,configuration);
        // A repeated identical request while the first is queued or running gets the same id
        // instead of a second paid run.
        if (active.containsKey(fingerprint)) return active.get(fingerprint);
        // Because every create call holds the monitor and only create adds tasks, this check
        // normally prevents RejectedExecutionException for a full queue.
        if (executor.getQueue().remainingCapacity() == 0) throw new IllegalArgumentException("The report queue is full; try again later");
        String evidence = ReportEvidence.compact(type);
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        var estimate=ReportEstimate.build(type,configuration,language,repository,request);
        // The row is inserted before the task is queued, so the worker's UPDATE statements always
        // find it.
        write(new SRQuery("INSERT INTO sr_report_run(id,owner,created_ms,status,scope_json,evidence_json,model,stage,stage_ms,report_type,report_period,report_label,report_language,max_output_tokens,requested_effort,reasoning_effort,effort_origin,workflow_version,estimate_json,pdf_security_checks,configuration_revision) VALUES(?,?,?,'queued',?,?,?,'queued',?,?,?,?,?,?,?,?,?,?,?,?,?)",
                id, request.getUser().id, now, scopeJson, evidence, configuration.model(), now, type.get("type"), type.get("period"), scope.label(), language.code, configuration.maxOutputTokens(), configuration.effort().requested(),configuration.effort().effective(),configuration.effort().origin(),"management-pdf-v3-effort",ReportEvidence.JSON.writeValueAsString(estimate),configuration.pdfSecurityChecks()?1:0,configuration.revision()),ReportUsageStatistics.initialize(id,configuration,evidence,scope,language,estimate,now));
        // Recorded before execute. The worker's finally block needs this monitor, which create
        // still holds, so the entry cannot be removed before create returns.
        active.put(fingerprint, id);
        try {
            executor.execute(() -> generate(id, fingerprint, configuration, evidence, type.get("period").toString(), language));
        } catch (RejectedExecutionException ex) {
            // Rejection happens once close has shut the executor down. The fingerprint is released
            // and the inserted row is marked failed before the exception is rethrown.
            active.remove(fingerprint);
            long rejected = System.currentTimeMillis();
            write(new SRQuery("UPDATE sr_report_run SET status='failed',finished_ms=?,error='Report queue is stopping' WHERE id=?", rejected, id),ReportUsageStatistics.finish(id,"failed",rejected));
            throw ex;
        }
        return id;
    }

    /**
     * Joins the fields with colons. For example, user 7 with scope {"s":1}, type monthly, period
     * P1, maintenance true and English gives "7:{"s":1}:monthly:P1:true:en".
     */
    static String activeKey(long user,String scope,Map<String,Object>type,ReportLanguage language){return user+":"+scope+":"+type.get("type")+":"+type.get("period")+":"+type.get("includeMaintenance")+":"+language.code;}
    /**
     * Adds model, effective effort, output token limit, PDF check flag and workflow tag. Changing
     * any of these makes a new run instead of reusing an active one.
     */
    static String activeKey(long user,String scope,Map<String,Object>type,ReportLanguage language,OpenAIReportClient.Configuration configuration){return activeKey(user,scope,type,language)+":"+configuration.model()+":"+configuration.effort().effective()+":"+configuration.maxOutputTokens()+":"+configuration.pdfSecurityChecks()+":management-pdf-v3-effort";}

    /**
     * Interim usage callback: records tokens and cost with blank provider status and reason and no
     * artifacts.
     */
    void recordUsage(String id, String responseId, ReportCost.Usage usage) throws Exception {
        recordResponse(id,responseId,usage,"","",false);
    }

    /**
     * Synchronized so two read-merge-write cycles on stored usage cannot interleave within this
     * instance. A null usage is ignored. A blank incoming response id keeps the recorded one, and
     * a different non-blank id is rejected.
     */
    synchronized void recordResponse(String id,String responseId,ReportCost.Usage incoming,String status,String reason,boolean artifacts) throws Exception {
        if(incoming==null) return;
        var current=repository.read("SELECT model,response_id,cost_json FROM sr_report_run WHERE id=?",id);
        if(current.isEmpty()) throw new IllegalArgumentException("Report not found");
        String recorded=Objects.toString(current.get(0).get("response_id"),"");
        if(!recorded.isBlank()&&!responseId.isBlank()&&!recorded.equals(responseId))
            throw new IllegalArgumentException("A different provider response is already recorded for this report.");
        if(responseId.isBlank()) responseId=recorded;
        String saved=Objects.toString(current.get(0).get("cost_json"),"");
        // Usage already stored in cost_json is merged with the incoming usage, so a partial late
        // update does not erase earlier counts.
        if(!saved.isBlank()){var node=ReportEvidence.JSON.readTree(saved).path("usage");if(node.isObject())incoming=mergeUsage(ReportEvidence.JSON.treeToValue(node,ReportCost.Usage.class),incoming);}
        var estimate=ReportCost.estimate(current.get(0).get("model").toString(),incoming);
        // Null token counts are written as 0. NULLIF stores NULL when the estimate's nano-USD
        // value is an empty string, and spending then counts the run as unavailable.
        write(new SRQuery("UPDATE sr_report_run SET response_id=?,input_tokens=?,output_tokens=?,cost_json=?,cost_nano_usd=NULLIF(?,'') WHERE id=?",
                responseId,incoming.input()==null?0L:incoming.input(),incoming.output()==null?0L:incoming.output(),
                ReportEvidence.JSON.writeValueAsString(estimate.details()),estimate.nanoUsd(),id),
                ReportUsageStatistics.recordUsage(id,responseId,incoming),ReportUsageStatistics.providerOutcome(id,responseId,status,reason,artifacts));
    }
    /**
     * Each field takes the late value unless it is null, or blank for model and tier. Example:
     * previous input 1000 and output 200, late input null and output 350, gives input 1000 and
     * output 350.
     */
    private static ReportCost.Usage mergeUsage(ReportCost.Usage previous,ReportCost.Usage late){
        return new ReportCost.Usage(late.model().isBlank()?previous.model():late.model(),
                late.tier().isBlank()?previous.tier():late.tier(),
                late.input()==null?previous.input():late.input(),
                late.cached()==null?previous.cached():late.cached(),
                late.cacheWrites()==null?previous.cacheWrites():late.cacheWrites(),
                late.output()==null?previous.output():late.output(),
                late.containers()==null?previous.containers():late.containers(),
                late.reasoningTokens()==null?previous.reasoningTokens():late.reasoningTokens());
    }

    /**
     * Runs on the worker thread. Each run gets its own client from the supplier, and the progress
     * callbacks are bound to this run's id.
     */
    private void generate(String id, String fingerprint, OpenAIReportClient.Configuration configuration, String evidence, String period, ReportLanguage language) {
        OpenAIReportClient.Result result = null;
        try {
            var client=clients.get();
            result = client.generate(configuration, evidence, period,language,new OpenAIReportClient.Progress(){
                @Override public void stage(ReportStage stage)throws Exception{ReportJobs.this.stage(id,stage);}
                @Override public void usage(String responseId,ReportCost.Usage usage)throws Exception{ReportJobs.this.recordUsage(id,responseId,usage);}
                @Override public void response(String responseId,ReportCost.Usage usage,String status,String reason,boolean artifacts)throws Exception{ReportJobs.this.recordResponse(id,responseId,usage,status,reason,artifacts);}
            });
            stage(id,ReportStage.SAVING);
            // The bytes go to a .part file first and are then moved, so a .pdf never appears
            // half-written. A plain move is used when the file system cannot move atomically.
            Path temporary = directory.resolve(id + ".part");
            Path file = directory.resolve(id + ".pdf");
            Files.write(temporary, result.pdf());
            try {
                Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temporary, file);
            }
            long now = System.currentTimeMillis();
            // Records the final response id, token counts and file name together with the
            // completed status.
            write(new SRQuery("UPDATE sr_report_run SET status='completed',stage='completed',stage_ms=?,finished_ms=?,response_id=?,input_tokens=?,output_tokens=?,filename=? WHERE id=?", now, now, result.responseId(), result.inputTokens(), result.outputTokens(), id + ".pdf", id),ReportUsageStatistics.finish(id,"completed",now));
        } catch (Exception ex) {
            // If saving the failure also fails, only a console message is left. The row stays in
            // its last state until the constructor's startup sweep marks it failed.
            try {
                failed(id,ex,result);
            } catch (Exception e) {
                System.err.println("Could not persist report failure status");
            }
        } finally {
            // Released whatever the outcome, so an identical request can start a new run
            // afterwards.
            synchronized (this) {
                active.remove(fingerprint);
            }
        }
    }

    /**
     * Reads the newest 200 runs and keeps at most 50 that the caller's saved-scope check accepts,
     * so fewer than 50 may be returned. Only IllegalArgumentException skips a row; other
     * exceptions propagate.
     */
    public List<Map<String, Object>> list(RequestContainer request) throws Exception {
        List<Map<String, Object>> rows = repository.read("SELECT id,owner,created_ms,status,scope_json,model,input_tokens,output_tokens,error,stage,stage_ms,started_ms,finished_ms,report_type,report_period,report_label,report_language,cost_json,diagnostics_json,max_output_tokens,response_id,requested_effort,reasoning_effort,effort_origin,workflow_version FROM sr_report_run ORDER BY created_ms DESC LIMIT 200");
        List<Map<String, Object>> authorized = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            try {
                ReportScope.authorizeSaved(request, ReportEvidence.JSON.readTree(row.get("scope_json").toString()));
            } catch (IllegalArgumentException e) {
                continue; // skip reports outside the caller's authorized scope
            }
            // The scope JSON is dropped from the response once it has been used for authorization.
            row.remove("scope_json");
            addCost(row);
            addDiagnostics(row);
            authorized.add(row);
            if (authorized.size() >= 50) break;
        }
        return authorized;
    }

    /**
     * Replaces cost_json with a parsed cost tree. A blank value gets a placeholder explaining that
     * pricing was not recorded.
     */
    private static void addCost(Map<String,Object>row)throws Exception{String json=Objects.toString(row.remove("cost_json"),"");row.put("cost",json.isBlank()?Map.of("status","unavailable","reason","Usage and pricing details were not recorded for this report."):ReportEvidence.JSON.readTree(json));}

    /**
     * Replaces diagnostics_json with its parsed tree, or with an empty map when blank.
     */
    private static void addDiagnostics(Map<String,Object>row)throws Exception{ String json=Objects.toString(row.remove("diagnostics_json"),""); row.put("diagnostics",json.isBlank()?Map.of():ReportEvidence.JSON.readTree(json));}

    public Map<String,Object> spending(RequestContainer request)throws Exception{return spending(request,System.currentTimeMillis());}

    /**
     * month is 00:00 UTC on the first day of now's UTC month, so a time on the 15th gives the 1st
     * at midnight. Rows are grouped by scope_json, so authorization runs once per distinct scope.
     * Totals use Math.addExact and throw ArithmeticException on overflow.
     */
    Map<String,Object> spending(RequestContainer request,long now)throws Exception{
        long month=Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // Only finished runs count. COUNT skips NULL costs, so known plus unknown equals the
        // number of finished runs in the group.
        var rows=repository.read("SELECT scope_json,SUM(cost_nano_usd) total,COUNT(cost_nano_usd) known,SUM(CASE WHEN cost_nano_usd IS NULL THEN 1 ELSE 0 END) unknown,SUM(CASE WHEN created_ms>=? AND created_ms<=? THEN cost_nano_usd END) month_total,SUM(CASE WHEN created_ms>=? AND created_ms<=? AND cost_nano_usd IS NOT NULL THEN 1 ELSE 0 END) month_known,SUM(CASE WHEN created_ms>=? AND created_ms<=? AND cost_nano_usd IS NULL THEN 1 ELSE 0 END) month_unknown FROM sr_report_run WHERE status IN ('completed','failed') GROUP BY scope_json",month,now,month,now,month,now);
        long total=0,known=0,unknown=0,monthTotal=0,monthKnown=0,monthUnknown=0;
        for(var row:rows){
            try{ReportScope.authorizeSaved(request,ReportEvidence.JSON.readTree(row.get("scope_json").toString()));}catch(IllegalArgumentException ignored){continue;}
            total=Math.addExact(total,number(row,"total"));known+=number(row,"known");unknown+=number(row,"unknown");
            monthTotal=Math.addExact(monthTotal,number(row,"month_total"));monthKnown+=number(row,"month_known");monthUnknown+=number(row,"month_unknown");
        }
        // Taking the first 7 characters of the ISO date gives the year-month label.
        return Map.of("currency","USD","month",Instant.ofEpochMilli(month).atZone(ZoneOffset.UTC).toLocalDate().toString().substring(0,7),"all",Map.of("estimatedUsd",ReportCost.usd(total),"known",Long.valueOf(known),"unavailable",Long.valueOf(unknown)),"monthly",Map.of("estimatedUsd",ReportCost.usd(monthTotal),"known",Long.valueOf(monthKnown),"unavailable",Long.valueOf(monthUnknown)));
    }

    /**
     * SUM over a group with no non-null values returns NULL, which becomes 0 here.
     */
    private static long number(Map<String,Object>row,String key){return row.get(key) instanceof Number n?n.longValue():0L;}

    public Map<String, Object> get(RequestContainer request, String id, boolean pdf) throws Exception {
        // Only 36 characters of lowercase hex digits and hyphens are accepted, the UUID shape
        // create generates. Such a value has no slash or dot, so the resolved file stays inside
        // directory.
        if (!id.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Invalid report identifier");
        List<Map<String, Object>> rows = repository.read("SELECT * FROM sr_report_run WHERE id=?", id);
        if (rows.isEmpty()) throw new IllegalArgumentException("Report not found");
        Map<String, Object> row = rows.get(0);
        // Throws when the caller is not authorized for the saved scope.
        ReportScope.authorizeSaved(request, ReportEvidence.JSON.readTree(row.get("scope_json").toString()));
        row.remove("scope_json");
        // PDF mode needs a completed run and an existing file. It returns the bytes as Base64 with
        // a download name that ends in the report language code.
        if (pdf) {
            if (!row.get("status").equals("completed")) throw new IllegalArgumentException("Report is not ready");
            Path file = directory.resolve(id + ".pdf");
            if (!Files.isRegularFile(file)) throw new IllegalArgumentException("Report file unavailable");
            return Map.of("filename", "SAP-Resource-Review-" + id + "-" + ReportLanguage.parse(row.get("report_language").toString()).code + ".pdf", "base64", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
        }
        // Otherwise returns the whole row with evidence parsed to JSON and the stored file name
        // removed.
        row.put("evidence", ReportEvidence.JSON.readTree(row.remove("evidence_json").toString()));
        row.remove("filename");
        addCost(row);
        addDiagnostics(row);
        return row;
    }

    @Override
    public void close() {
        // Interrupts a running generation and discards queued tasks, whose rows stay queued until
        // the next startup sweep. Any later create is rejected and takes the failure path there.
        executor.shutdownNow();
    }
}
