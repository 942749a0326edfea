/*
 * Dispatch action for the system log configuration, where the kind of request is encoded only by
 * which fields are set. No XML and no permanent flag means load, any XML means save, and no XML
 * with the permanent flag means restore the permanent configuration. The static factories build
 * each kind, and the result carries the XML, two flags and a version.
 */
package com.sydeto.dbmaster.gwt.module.systemlog.client.action;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.gwt.dispatch.shared.Result;

public class ReconfigureSystemLogAction implements Action<ReconfigureSystemLogAction.SystemLogReconfigurationResult> {
    
    private boolean permanentConfig;
    private String loggerXmlConfig;
    private long version;
    
    public static class SystemLogReconfigurationResult implements Result {
        
        private boolean permanentUpdateAllowed;
        private boolean permanentConfig;
        private String loggerXmlConfig;
        private long version;
        
        SystemLogReconfigurationResult() {
        }
        
        public SystemLogReconfigurationResult(boolean permanentUpdateAllowed, boolean permanentConfig, 
                                              String loggerXmlConfig, long version) {
            this.permanentUpdateAllowed = permanentUpdateAllowed;
            this.permanentConfig = permanentConfig;
            this.loggerXmlConfig = loggerXmlConfig;
            this.version = version;
        }
        
        public boolean isPermanentUpdateAllowed() {
            return permanentUpdateAllowed;
        }
        
        public boolean isPermanentConfig() {
            return permanentConfig;
        }
        
        public String getLoggerXmlConfig() {
            return loggerXmlConfig;
        }
        
        public long getVersion() {
            return version;
        }
        
    }
    
    ReconfigureSystemLogAction() {
    }
    
    public static ReconfigureSystemLogAction loadConfig() {
        ReconfigureSystemLogAction action = new ReconfigureSystemLogAction();
        return action;
    }
    
    /**
     * A save built with null XML is not recognized as a save; it reads as a load or a restore,
     * depending on permanentConfig.
     */
    public static ReconfigureSystemLogAction saveConfig(String loggerXmlConfig, boolean permanentConfig, long version) {
        ReconfigureSystemLogAction action = new ReconfigureSystemLogAction();
        action.loggerXmlConfig = loggerXmlConfig;
        action.permanentConfig = permanentConfig;
        action.version = version;
        return action;
    }
    
    /**
     * Leaving the XML null is what makes isRestorePermanent true and isSaveConfig false.
     */
    public static ReconfigureSystemLogAction restorePermanent(long version) {
        ReconfigureSystemLogAction action = new ReconfigureSystemLogAction();
        action.permanentConfig = true;
        action.version = version;
        return action;
    }
    
    /**
     * The three predicates are mutually exclusive and cover every field combination, so exactly
     * one holds for any action.
     */
    public final boolean isLoadConfig() {
        return ((loggerXmlConfig == null) && (!permanentConfig));
    }
    
    public final boolean isSaveConfig() {
        return (loggerXmlConfig != null);
    }
    
    public final boolean isRestorePermanent() {
        return ((loggerXmlConfig == null) && permanentConfig);
    }
    
    public boolean isParmanentConfig() {
        return permanentConfig;
    }
    
    public String getLoggerXmlConfig() {
        return loggerXmlConfig;
    }
    
    /**
     * loadConfig leaves this at zero.
     */
    public long getVersion() {
        return version;
    }
    
}
