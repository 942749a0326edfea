/*
 * Lists, creates, updates and deletes cron-scheduled tool runs stored as Quartz jobs, one job
 * group per project, named after the current project. pageLoad turns each job's data map and
 * trigger into a UIToolJob row, then filters, sorts and pages the rows. createOrUpdateJob checks
 * the tool, shortcut, cron text and e-mail lists. It then stores a durable job and adds a cron
 * trigger only when the row is enabled. Quartz later runs ToolJob, which rebuilds the user and
 * project context from the job data and runs the tool. When a run fails, ToolJob removes the
 * triggers and records a message that pageLoad shows. The short key constants tie the writing side
 * and the reading side together.
 */
package com.sydeto.dbmaster.gwt.module.tools.handler;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.tools.client.model.UIToolJob;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.persistence.server.handler.BackendHandler;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.Status;
import com.sydeto.persistence.shared.ValidationException;
import com.sydeto.service.base.api.ProjectService;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.base.impl.BaseSecurityContext;
import com.sydeto.service.base.impl.LicenseService;
import com.sydeto.service.base.impl.SecurityContextGateUtil;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.CheckedAccessClass;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.service.core.exception.LicenseExceededApiException;
import com.sydeto.tools.api.ExportType;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.api.ToolViolationException;
import com.sydeto.tools.impl.api.ToolService2;
import com.sydeto.tools.model.AdhocReportConfig;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.util.InjectorUtil;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.common.html.HtmlEscapers;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.persist.UnitOfWork;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CheckedAccessClass
public class ToolSchedulerBackendHandler extends BackendHandler<UIToolJob> {
    /**
     * Keys into each job's JobDataMap. createOrUpdateJob writes them and pageLoad and ToolJob read
     * them back, so changing a value leaves already stored jobs unreadable under the new key.
     */
    private static final String TOOL_ID_PARAM = "t";
    private static final String SHORTCUT_ID_PARAM = "s";
    private static final String USER_PARAM = "u";
    private static final String CRON_PARAM = "c";
    /**
     * Only ToolJob writes this key, when it disables a job after a failure; a later successful run
     * removes it.
     */
    private static final String EXCEPTION_PARAM = "e";
    private static final String SUCCESS_EMAILS = "se";
    private static final String FAILURE_EMAILS = "fe";

    @Inject
    Provider<Scheduler> schedulerProvider;

    @Inject
    LicenseService licenseService;

    @Inject
    Provider<ToolService> toolServiceProvider;

    /**
     * Builds the whole list for the project in memory from the scheduler and then pages it, so the
     * total reflects the filter and not the raw number of jobs.
     */
    @CheckedAccess
    public ExPagingLoadResult<UIToolJob> pageLoad(int offset, int limit, SortInfo sort, ModelData config)
            throws DispatchException {
        try {
            ISecurityContext context = InjectorUtil.getInstance(ISecurityContext.class);
            final Project project = context.getCurrentProject();
            Scheduler scheduler = schedulerProvider.get();
            // The group equals the project name, so only jobs created under the current project
            // are listed.
            final Set<JobKey> jobs = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(project.getName()));
            final ToolService toolService = toolServiceProvider.get();

            List<UIToolJob> result = new ArrayList<UIToolJob>();
            for (JobKey job : jobs) {
                JobDetail detail = scheduler.getJobDetail(job);
                JobDataMap jobDataMap = detail.getJobDataMap();
                UIToolJob clientJob = new UIToolJob();
                clientJob.setJobName(job.getName());
                clientJob.setJobNameKey(job.getName());
                clientJob.setAuthor(jobDataMap.getString(USER_PARAM));
                clientJob.setToolId(jobDataMap.getString(TOOL_ID_PARAM));
                // The stored expression carries the seconds field added by createOrUpdateJob;
                // dropping the first two characters gives back the form the client edits, e.g. "0
                // 30 2 * * ?" becomes "30 2 * * ?".
                clientJob.setCronSchedule(jobDataMap.getString(CRON_PARAM).substring("0 ".length()));
                clientJob.setException(jobDataMap.getString(EXCEPTION_PARAM));
                clientJob.setSuccessEmails(jobDataMap.getString(SUCCESS_EMAILS));
                clientJob.setFailureEmails(jobDataMap.getString(FAILURE_EMAILS));
                // A job whose tool the current user may not access is dropped from the list
                // entirely; a tool that is not found (null) keeps the row with no tool name.
                try {
                    ToolConfig toolConfig = toolService.findToolConfig(clientJob.getToolId());
                    if (toolConfig!=null) {
                        clientJob.setToolName(toolConfig.getTitle());
                    }
                } catch (AuthorizationApiException e) {
                    continue;
                }
                clientJob.setShortcut(jobDataMap.getString(SHORTCUT_ID_PARAM));
                clientJob.setDescription(detail.getDescription());
                List<? extends Trigger> triggersOfJob = scheduler.getTriggersOfJob(job);
                // Having a trigger is what makes a job count as enabled; jobs stored without one
                // (switched off by the user or by ToolJob after a failure) stay disabled with no
                // next run. Only the first trigger is read, and it is cast to CronTrigger because
                // createOrUpdateJob builds only cron triggers.
                if (!triggersOfJob.isEmpty()) {
                    CronTrigger trigger = (CronTrigger) triggersOfJob.get(0);
                    clientJob.setNextRun(trigger.getNextFireTime());
                    clientJob.setEnabled(true);
                }
                result.add(clientJob);
            }
            // A row survives the query when any of the listed fields contains the text,
            // case-sensitively; fields that are null count as not matching.
            String query = (String) config.get("q");
            if (query != null) {
                Iterator<UIToolJob> it = result.iterator();
                while (it.hasNext()) {
                    UIToolJob job = it.next();
                    if (!job.getJobName().contains(query)
                        && (job.getToolName() == null || !job.getToolName().contains(query))
                        && !job.getToolId().contains(query)
                        && !job.getAuthor().contains(query)
                        && (job.getDescription() == null || !job.getDescription().contains(query))
                        && !job.getCronSchedule().contains(query)
                        && (job.getShortcut() == null || !job.getShortcut().contains(query))) {
                        it.remove();
                    }
                }
            }

            Comparator<UIToolJob> comparator;
            // The sort field picks the comparator, and each one breaks ties with a second field
            // where one is given: tool name then shortcut, author then job name, enabled then
            // error message. An unknown or null field falls through to job name ignoring case.
            if ("t".equals(sort.getSortField())) {
                comparator = new Ordering<UIToolJob>() {
                    @Override
                    public int compare(UIToolJob o1, UIToolJob o2) {
                        return ComparisonChain
                            .start()
                            .compare(o1.getToolName(), o2.getToolName(), Ordering.natural().nullsLast())
                            .compare(o1.getShortcut(), o2.getShortcut(), Ordering.natural().nullsFirst())
                            .result();
                    }
                };
            } else if ("schedule".equals(sort.getSortField())) {
                comparator = new Comparator<UIToolJob>() {
                    @Override
                    public int compare(UIToolJob o1, UIToolJob o2) {
                        return o1.getCronSchedule().compareTo(o2.getCronSchedule());
                    }
                };
            } else if ("author".equals(sort.getSortField())) {
                comparator = new Ordering<UIToolJob>() {
                    @Override
                    public int compare(UIToolJob o1, UIToolJob o2) {
                        return ComparisonChain
                            .start()
                            .compare(o1.getAuthor(), o2.getAuthor(), Ordering.natural().nullsLast())
                            .compare(o1.getJobName(), o2.getJobName(), Ordering.natural().nullsFirst())
                            .result();
                    }
                };
            } else if ("enabled".equals(sort.getSortField())) {
                // Disabled rows come before enabled ones; among them, rows with an error message
                // sort by it and rows without one go last.
                comparator = new Ordering<UIToolJob>() {
                    @Override
                    public int compare(UIToolJob o1, UIToolJob o2) {
                        return ComparisonChain
                            .start()
                            .compareFalseFirst(o1.isEnabled(), o2.isEnabled())
                            .compare(o1.getException(), o2.getException(), Ordering.natural().nullsLast())
                            .result();
                    }
                };
            } else if ("description".equals(sort.getSortField())) {
                comparator = new Ordering<UIToolJob>() {
                    @Override
                    public int compare(UIToolJob o1, UIToolJob o2) {
                        return ComparisonChain
                            .start()
                            .compare(o1.getDescription(), o2.getDescription(), Ordering.natural().nullsLast())
                            .result();
                    }
                };
            } else if ("nextRun".equals(sort.getSortField())) {
                comparator = new Ordering<UIToolJob>() {
                    @Override
                    public int compare(UIToolJob o1, UIToolJob o2) {
                        return ComparisonChain
                            .start()
                            .compare(o1.getNextRun(), o2.getNextRun(), Ordering.natural().nullsLast())
                            .result();
                    }
                };
            } else {
                comparator = new Comparator<UIToolJob>() {
                    @Override
                    public int compare(UIToolJob o1, UIToolJob o2) {
                        return o1.getJobName().compareToIgnoreCase(o2.getJobName());
                    }
                };
            }

            // Reversing wraps the whole chain, so tie-breakers and the placement of nulls flip as
            // well.
            if (sort.getSortDir() == Style.SortDir.DESC) {
                comparator = Collections.reverseOrder(comparator);
            }

            Collections.sort(result, comparator);

            int total = result.size();
            // Paging happens after filtering and sorting. An offset beyond the filtered total gives
            // an empty page. The copy detaches the page from the full list, since subList is only a view.
            result = result.subList(Math.min(offset, total), Math.min(total, offset + limit));
            // The reported total is the filtered count. For example, 25 matching rows with offset
            // 20 and limit 10 give a page of 5 rows and a total of 25.
            return new ExPagingLoadResult<UIToolJob>(new ArrayList<UIToolJob>(result), offset, total);
        } catch (SchedulerException e) {
            // Scheduler storage failures reach the client as an illegal-state API error.
            throw new IllegalStateApiException(e);
        }

    }

    /**
     * Adds at most one message under the given key: either the length limit or the first address
     * that fails parsing. Empty or null input passes. The split pattern accepts comma, semicolon
     * or newline with any surrounding spaces, the same pattern ToolJob uses at run time.
     */
    private void validateEmails(String emails, Map<String, String> validataion, String key) {
        if (StringUtils.isEmpty(emails)) {
            return;
        }
        // The limit applies to the raw text, separators included.
        if (emails.length()<=1024) {
            for (String email:emails.split("\\s*[,;\\n]\\s*")) {
                try {
                    InternetAddress.parse(email);
                } catch (AddressException e) {
                    validataion.put(key, "Email '" + email + "' is invalid");
                    return ;
                }
            }
        } else {
            validataion.put(key,"Emails length shoud be less 1024");
        }
    }

    /**
     * Gathers every field error first, under the client keys "q" (shortcut), "c" (cron), "s" and
     * "f" (e-mails), and throws them together before the scheduler is changed. Only then is the
     * job built and stored.
     */
    private Status<UIToolJob> createOrUpdateJob(UIToolJob model, boolean update) throws ActionException {
        Map<String, String> validataion = new HashMap<String, String>();
        
        ToolService toolService = toolServiceProvider.get();
        ToolConfig toolConfig = null;
        Scheduler scheduler = schedulerProvider.get();
        try {
            // With no shortcut the parameters stay null, and validateToolParameters decides
            // whether the tool can run without any.
            try {
                toolConfig = toolService.findToolConfig(model.getToolId());
                Map<String, Object> parameters;
                if (StringUtils.isEmpty(model.getShortcut())) {
                    parameters = null;
                }
                else {
                    AdhocReportConfig shortcut = toolService
                            .findQuickLink(model.getToolId(), model.getShortcut());
                    parameters = shortcut.getParameterMap();
                }
                
                toolService.validateToolParameters(toolConfig, parameters);
            } catch (EntityNotFoundApiException e) {
                // Any not-found error raised in this block, including the tool lookup, is reported
                // as a missing shortcut.
                validataion.put("q", "Shortcut is not found");
            } catch (ToolViolationException e) {
                // Without a shortcut, a violation means the tool needs one; with a shortcut, the
                // individual violations are listed as HTML through toHtml.
                validataion.put(
                        "q",
                        StringUtils.isEmpty(model.getShortcut()) ? "Shortcut is required for this tool" : "Tool can not be run with this shortcut:<br/>"
                                + toHtml(e));
            }

            // Quartz cron expressions begin with a seconds field
            String cronExpression = "0 " + model.getCronSchedule();
            // The builder stays null after a parse error, but that error is recorded and makes the
            // validation check throw before the builder is used.
            CronScheduleBuilder cronSchedule = null;
            try {
                cronSchedule = CronScheduleBuilder.cronSchedule(cronExpression);
            } catch (RuntimeException e) {
                // CronScheduleBuilder reports bad syntax as a RuntimeException wrapping
                // ParseException. Only that case becomes a field error; anything else propagates.
                if (e.getCause() instanceof ParseException) {
                    validataion.put("c", ((ParseException) e.getCause()).getMessage());
                } else {
                    throw e;
                }
            }
            
            validateEmails(model.getSuccessEmails(),validataion,"s");
            validateEmails(model.getFailureEmails(),validataion,"f");
            
            if (!validataion.isEmpty()) {
                throw new ValidationException(validataion);
            }
            
            ISecurityContext context = InjectorUtil.getInstance(ISecurityContext.class);
            Project project = context.getCurrentProject();
            User user = context.getCurrentUser();
            // The job key is (job name, project name), matching what pageLoad lists. Durable
            // storage keeps a job that has no trigger. The author is always set to the caller, so
            // an update changes the author to whoever saved it.
            JobDetail jobDetail = JobBuilder.newJob(ToolJob.class).withIdentity(model.getJobName(), project.getName())
                    .withDescription(model.getDescription()).usingJobData(TOOL_ID_PARAM, model.getToolId())
                    .usingJobData(SHORTCUT_ID_PARAM, model.getShortcut())
                    .usingJobData(USER_PARAM, user.getUserName())
                    .usingJobData(CRON_PARAM, cronExpression)
                    .usingJobData(SUCCESS_EMAILS, model.getSuccessEmails())
                    .usingJobData(FAILURE_EMAILS, model.getFailureEmails())
                    .storeDurably()
                    .build();
            Trigger trigger = null;
            // A disabled row gets no trigger at all; the trigger shares the job's name and group.
            if (model.isEnabled()) {
                trigger = TriggerBuilder.newTrigger().withIdentity(model.getJobName(), project.getName())
                        .forJob(jobDetail).withSchedule(cronSchedule).build();
            }

            // With no license, a new job is refused once two jobs exist across all groups, so at
            // most two can be created; updates are exempt.
            if (!update && licenseService.getLicenseList().isEmpty() && scheduler.getJobKeys(GroupMatcher.anyJobGroup()).size() >= 2) {
                throw new LicenseExceededApiException(LicenseExceededApiException.LimitType.SCHEDULE, false,
                        "Unlicensed copy doesn't allow to create more schedules");
            }
            
            // A fire time after null means the first fire time from now. This check runs before
            // the old job is deleted, so an update with a schedule that never fires leaves the
            // existing job in place; the catch below turns it into an illegal-state error.
            if (trigger != null && trigger.getFireTimeAfter(null) == null) {
                throw new SchedulerException("Based on configured schedule, the given trigger will never fire.");
            }

            // An update replaces the job under its original key (jobNameKey). When the name
            // changes, an existing job with the new name is rejected first and reported as
            // Error.ADDED.
            if (update) {
                if (!model.getJobName().equals(model.getJobNameKey())) {
                    if (scheduler.getJobDetail(JobKey.jobKey(model.getJobName(), project.getName()))!=null) {
                        throw new ObjectAlreadyExistsException(jobDetail);
                    }
                }
                // Deleting the job also removes its triggers, which lets the new trigger reuse the
                // same key.
                scheduler.deleteJob(JobKey.jobKey(model.getJobNameKey(), project.getName()));
            }
            
            // On create, a job name that already exists makes either call throw
            // ObjectAlreadyExistsException. On update, addJob is allowed to replace the job.
            if (trigger!=null) {
                scheduler.scheduleJob(jobDetail, trigger);
            } else {
                scheduler.addJob(jobDetail, update);
            }
            // The model sent back carries the stored author, the tool title and the next fire time
            // read from the stored trigger. Its error is cleared because the new data map has no
            // error entry.
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            model.setAuthor(jobDataMap.getString(USER_PARAM));
            if (toolConfig!=null) {
                model.setToolName(toolConfig.getTitle());
            }
            if (trigger!=null) {
                model.setNextRun(scheduler.getTrigger(trigger.getKey()).getNextFireTime());
            } else {
                model.setNextRun(null);
            }
            model.setException(null);
            return new Status<UIToolJob>(model);
        } catch (ObjectAlreadyExistsException e) {
            // A name clash is returned as a status with the ADDED error instead of an exception.
            return new Status<UIToolJob>(Status.Error.ADDED, null);
        } catch (SchedulerException e) {
            throw new IllegalStateApiException(e);
        }
    }

    /**
     * Creating refuses existing names and is subject to the license limit.
     */
    @Override
    @CheckedAccess
    public Status<UIToolJob> onCreate(RpcMap config, UIToolJob model) throws DispatchException {
        return createOrUpdateJob(model, false);
    }

    /**
     * The changes map is ignored; the whole model is rebuilt and stored again under its original
     * key.
     */
    @Override
    @CheckedAccess
    public com.sydeto.persistence.shared.Status<UIToolJob> onUpdate(RpcMap config, UIToolJob model,
            Map<String, Object> changes) throws DispatchException {
        return createOrUpdateJob(model, true);
    }

    /**
     * Deletes by the original key, so it still works when the row's name was edited; a key that
     * does not exist gives Error.DELETED.
     */
    @Override
    @CheckedAccess
    public Status<UIToolJob> onDelete(RpcMap config, UIToolJob model) throws DispatchException {
        try {
            ISecurityContext context = InjectorUtil.getInstance(ISecurityContext.class);
            Project project = context.getCurrentProject();
            JobKey key = JobKey.jobKey(model.getJobNameKey(), project.getName());
            if (schedulerProvider.get().deleteJob(key)) {
                return new Status<UIToolJob>();
            } else {
                return new Status<UIToolJob>(Status.Error.DELETED);
            }
        } catch (SchedulerException e) {
            throw new IllegalStateApiException(e);
        }
    }
    
    /**
     * Builds "key:value" lines, both parts HTML-escaped and joined by <br/>, e.g. {a: "x<y"} gives
     * "a:x&lt;y"; the substring drops the leading separator, so at least one violation is
     * expected.
     */
    static String toHtml(ToolViolationException e) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry: e.getViolations().entrySet()) {
            builder.append("<br/>");
            builder.append(HtmlEscapers.htmlEscaper().escape(entry.getKey()));
            builder.append(":");
            builder.append(HtmlEscapers.htmlEscaper().escape(entry.getValue()));
        }
        return builder.substring("<br/>".length());
    }
    
    /**
     * Quartz job that performs one scheduled run. It needs the injector field set before execute
     * and relies on the data map written by createOrUpdateJob.
     */
    static class ToolJob implements Job {
        static final Logger logger = LoggerFactory.getLogger("tools-job");
        @Inject
        Injector injector;

        /**
         * Turns a failure into a disabled job. It formats the message, removes every trigger of
         * the job, stores the message under the error key and re-adds the durable job with
         * replace. The job stays listed with no next run and shows the message. Scheduler errors
         * here are only logged.
         */
        private void disableJobWithError(JobExecutionContext context, String pattern, Object... params)
                throws JobExecutionException {
            try {
                // Non-string arguments are turned into their string form before formatting; nulls
                // are left as they are.
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null && !(params[i] instanceof String)) {
                        params[i] = params[i].toString();
                    }
                }
                String msg = String.format(pattern, params);
                Scheduler scheduler = context.getScheduler();
                List<? extends Trigger> list = scheduler.getTriggersOfJob(context.getJobDetail().getKey());
                List<TriggerKey> keys = new ArrayList<TriggerKey>(list.size());
                for (Trigger t : list) {
                    keys.add(t.getKey());
                }
                // Triggers are removed before the job is re-added; because the job is durable, it
                // outlives losing them.
                scheduler.unscheduleJobs(keys);
                context.getJobDetail().getJobDataMap().put(EXCEPTION_PARAM, msg);
                scheduler.addJob(context.getJobDetail(), true);
            } catch (SchedulerException e) {
                logger.error("Exception occurs during unshedule job {}", context.getJobDetail().getKey(), e);
            }
        }

        /**
         * Removes the job and its triggers outright. It is used when the job's project no longer
         * exists, and failures are only logged.
         */
        private final void deleteJob(JobExecutionContext context) {
            try {
                Scheduler scheduler = context.getScheduler();
                scheduler.deleteJob(context.getJobDetail().getKey());
            } catch (SchedulerException e) {
                logger.error("Exception occurs during delete job {}", context.getJobDetail().getKey(), e);
            }
        }

        /**
         * Each run opens a unit of work and a thread-bound security context for the stored user
         * and project, and releases both in finally. Every outcome other than success is mapped to
         * a log entry and, for most outcomes, a disabled job.
         */
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            UnitOfWork unitOfWork = injector.getInstance(UnitOfWork.class);
            unitOfWork.begin();
            JobDetail jobDetail = context.getJobDetail();

            String projectName = jobDetail.getKey().getGroup();
            String userName = jobDetail.getJobDataMap().getString(USER_PARAM);
            String toolId = jobDetail.getJobDataMap().getString(TOOL_ID_PARAM);
            String shortcut = jobDetail.getJobDataMap().getString(SHORTCUT_ID_PARAM);
            // The e-mail lists use the same separators as validateEmails; an absent key gives null
            // rather than an empty list.
            Collection<String> successEmails = (jobDetail.getJobDataMap().get(SUCCESS_EMAILS)!=null) ? 
                    Arrays.asList(jobDetail.getJobDataMap().getString(SUCCESS_EMAILS).split("\\s*[,;\\n]\\s*")) : null;
            Collection<String> failureEmails = (jobDetail.getJobDataMap().get(FAILURE_EMAILS)!=null) ? 
                    Arrays.asList(jobDetail.getJobDataMap().getString(FAILURE_EMAILS).split("\\s*[,;\\n]\\s*")) : null;
            try {
                // Persistence and security calls below run as the job's author within the job's
                // project.
                BaseSecurityContext ctx = new BaseSecurityContext(injector);
                SecurityContextGateUtil.get().set(ctx);

                UserService userService = injector.getInstance(UserService.class);
                User user = userService.findUserByName(userName);
                ctx.setCurrentUserId(user.getId());

                ProjectService projectService = injector.getInstance(ProjectService.class);
                Project project = projectService.findProjectByName(projectName);
                ctx.checkAndSetCurrentProjectId(project.getId());

                ToolService2 toolService = injector.getInstance(ToolService2.class);
                ToolConfig toolConfig = toolService.findToolConfig(toolId);
                // A missing tool becomes a not-found error for ToolConfig, so it follows the same
                // disable path as the other missing entities.
                if (toolConfig == null) {
                    throw new EntityNotFoundApiException(ToolConfig.class, toolId);
                }
                Map<String, Object> parameters = null;
                if (!StringUtils.isEmpty(shortcut)) {
                    AdhocReportConfig shortcutConfig = toolService.findQuickLink(toolId, shortcut);
                    parameters = shortcutConfig.getParameterMap();
                }
                // The run exports HTML and uses the two e-mail lists. Its failures arrive as the
                // interruption, execution, cancellation and violation exceptions caught below.
                toolService.toolExecutor(toolId, parameters, ExportType.HTML, successEmails, failureEmails).execute();
                
                // After a successful run, an earlier error message is removed and the job
                // re-stored so the list stops showing it; nothing is rewritten when there was no
                // message.
                if (jobDetail.getJobDataMap().containsKey(EXCEPTION_PARAM)) {
                    jobDetail.getJobDataMap().remove(EXCEPTION_PARAM);
                    try {
                        Scheduler scheduler = context.getScheduler();
                        scheduler.addJob(context.getJobDetail(), true);
                    } catch (SchedulerException e) {
                        logger.error("Exception occurs during update job {}", context.getJobDetail().getKey(), e);
                    }
                }
            } catch (EntityNotFoundApiException e) {
                // Not-found errors are split by entity type. A missing user, tool, shortcut or
                // other entity disables the job with a message, while a missing project deletes
                // the job.
                if (e.getEntityClazz() == User.class) {
                    logger.error("User '{}' is not found for {}", e.getEntityId(), context.getJobDetail().getKey());
                    disableJobWithError(context, "User '%s' is not found", e.getEntityId());
                } else if (e.getEntityClazz() == Project.class) {
                    logger.error("Project '{}' is not found for {}", e.getEntityId(), context.getJobDetail().getKey());
                    deleteJob(context);
                } else if (e.getEntityClazz() == ToolConfig.class) {
                    logger.error("Tool config '{}' is not found for {}", e.getEntityId(), context.getJobDetail().getKey());
                    disableJobWithError(context, "Tool config '%s' is not found", e.getEntityId());
                } else if (e.getEntityClazz() == AdhocReportConfig.class) {
                    logger.error("Shortcut config '{}'/'{}' is not found for {}", toolId, e.getEntityId(), context.getJobDetail().getKey());
                    disableJobWithError(context, "Shortcut '%s/%s' is not found", toolId, e.getEntityId());
                } else {
                    logger.error("Uncatched exception occurs for {}", context.getJobDetail().getKey(), e);
                    disableJobWithError(context, "Uncatched exception occurs:<br/>%s",
                            e.getMessage()==null ? e : e.getMessage());
                }
            } catch (AuthorizationApiException e) {
                logger.error("User '{}' doesn't have permission for {}", userName, context.getJobDetail().getKey(), e);
                disableJobWithError(context, "User '%s' doesn't have permission", userName);
            } catch (InterruptedException e) {
                logger.warn("Schedule '{}' was derminated", context.getJobDetail().getKey());
                // Interruption keeps the job scheduled and restores the thread's interrupt flag.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                logger.error("Tool throws an exception for {}", context.getJobDetail().getKey(), e);
                disableJobWithError(context,"Tool throws an exception:<br/>%s",
                        e.getMessage()==null ? e : e.getMessage());
            } catch (ToolViolationException e) {
                logger.error("Tool parameters violation exception {}", context.getJobDetail().getKey(), e);
                // Without a shortcut, the violation means the tool needs one; otherwise the
                // violations are shown as HTML.
                if (StringUtils.isEmpty(shortcut)) {
                    disableJobWithError(context, "Tool requires shortcut for running");
                } else {
                    disableJobWithError(context, "Shortcut parameters validation is not passed:<br/>%s", toHtml(e));
                }
            } catch (CancellationException e) {
                // Cancellation is only traced; the job keeps its triggers.
                logger.trace("Job {}/{} cancelled by user", toolId, shortcut);
            } catch (Exception e) {
                logger.error("Uncatched exception occurs for {}", context.getJobDetail().getKey(), e);
                // Any other exception disables the job, showing its message, or the exception
                // itself when it has no message.
                disableJobWithError(context, "Uncatched exception occurs:<br/>%s",
                        e.getMessage()==null ? e : e.getMessage());
            } finally {
                // Clearing the thread's context before ending the unit of work happens on every
                // path, so the next job run on this thread starts without this user and project.
                SecurityContextGateUtil.get().remove();
                unitOfWork.end();
            }
        }
    }
}
