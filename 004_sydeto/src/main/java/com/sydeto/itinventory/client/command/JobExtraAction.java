/*
 * Dispatch action identifying a job by server, type and name, answered with a StringResult.
 */
package com.sydeto.itinventory.client.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.StringResult;

public class JobExtraAction implements Action<StringResult> {
    private String serverName;
    private String jobName;
    private String jobType;
    
    JobExtraAction() {};
    /**
     * Arguments come as server, type, name. Since all three are Strings, swapping type and name at
     * a call site still compiles.
     */
    public JobExtraAction(String serverName,String jobType,String jobName) {
        this.jobName = jobName;
        this.serverName = serverName;
        this.jobType = jobType;
    }
	public final String getJobName() {
		return jobName;
	}
	public final String getServerName() {
		return serverName;
	}
    public final String getJobType() {
        return jobType;
    }

}
