/*
 * Client model of a tool job: its name and name key, the tool it uses with that tool's name and
 * shortcut, a cron schedule string, author, enabled flag, next run time, description, exception
 * text, and success and failure email strings. get maps column keys to values and builds HTML for
 * two of them: the tool column and an actions column of three anchors. refreshTo copies every
 * field from another job after the UIBaseEntity fields. Each field has a plain getter and setter.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.dbmaster.gwt.activity4gwt.util.UIUtil;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Date;

public class UIToolJob extends UIBaseEntity {

    public static final String NAME = "name";
    public static final String CRON_SCHEDULER = "schedule";
    public static final String AUTHOR = "author";
    public static final String ENABLED = "enabled";
    public static final String NEXT_RUN = "nextRun";
    public static final String DESCRIPTION = "description";

    /**
     * Short keys for the two computed HTML columns served by get.
     */
    public static final String TOOL = "t";
    public static final String ACTIONS = "a";
    
    /**
     * get has no key for jobNameKey, exception or the email strings; they are reached only through
     * refreshTo and their getters and setters.
     */
    String jobNameKey;
    String jobName;
    String toolId;
    String toolName;
    String shortcut;
    String cronSchedule;
    String author;
    boolean enabled;
    Date nextRun;
    String description;
    String exception;
    String successEmails;
    String failureEmails;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getCronSchedule() {
        return cronSchedule;
    }


    public void setCronSchedule(String cronSchedule) {
        this.cronSchedule = cronSchedule;
    }

    public Date getNextRun() {
        return nextRun;
    }


    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * The casts to X are unchecked. The ACTIONS key returns three HTML anchors built by
     * UIUtil.anchor, "Edit", "Delete" and "View history", separated by two non-breaking spaces
     * each.
     */
    @Override
    public <X> X get(String property) {
        if (NAME.equals(property)) return (X) jobName;
        else if (TOOL.equals(property)) {
            // Shows the tool's name and falls back to its id when toolName is null.
            String render = toolName!=null?toolName:toolId;
            if (shortcut!=null) {
                // The result is HTML: for example, the name "Export" with the shortcut "ex"
                // renders as "Export&nbsp;(ex)".
                render+="&nbsp;("+shortcut+")";
            }
            return (X) render;
        }
        else if (CRON_SCHEDULER.equals(property)) return (X) cronSchedule;
        else if (AUTHOR.equals(property)) return (X) author;
        else if (NEXT_RUN.equals(property)) return (X) nextRun;
        else if (DESCRIPTION.equals(property)) return (X) description;
        else if (ACTIONS.equals(property))
            return (X)(UIUtil.anchor("Edit")+"&nbsp;&nbsp;"+UIUtil.anchor("Delete")+"&nbsp;&nbsp;"+UIUtil.anchor("View history"));
        // Any other key, ENABLED among them, goes to UIBaseEntity.get.
        return super.get(property);
    };

    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        // Throws ClassCastException if model is not a UIToolJob. Each field is then copied by
        // reference after the parent's fields.
        UIToolJob m = (UIToolJob) model;
        jobNameKey=m.jobNameKey;
        jobName=m.jobName;
        toolId=m.toolId;
        toolName=m.toolName;
        shortcut=m.shortcut;
        cronSchedule=m.cronSchedule;
        author=m.author;
        enabled=m.enabled;
        nextRun=m.nextRun;
        description=m.description;
        exception=m.exception;
        successEmails=m.successEmails;
        failureEmails=m.failureEmails;
    }

	public String getToolId() {
		return toolId;
	}

	public void setToolId(String toolId) {
		this.toolId = toolId;
	}

	public String getShortcut() {
        return shortcut;
    }

	public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

	public String getAuthor() {
        return author;
    }

	public void setAuthor(String author) {
        this.author = author;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public String getJobNameKey() {
        return jobNameKey;
    }

    public void setJobNameKey(String jobNameKey) {
        this.jobNameKey = jobNameKey;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getSuccessEmails() {
        return successEmails;
    }

    public void setSuccessEmails(String successEmails) {
        this.successEmails = successEmails;
    }

    public String getFailureEmails() {
        return failureEmails;
    }

    public void setFailureEmails(String failureEmails) {
        this.failureEmails = failureEmails;
    }
}
