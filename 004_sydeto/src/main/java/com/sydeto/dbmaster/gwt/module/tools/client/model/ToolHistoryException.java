/*
 * Dispatch exception that tags a failure with one ExceptionType and, when built with two
 * arguments, a version string.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.gwt.dispatch.shared.DispatchException;

public class ToolHistoryException  extends DispatchException {
    
    public enum ExceptionType {
        INVALID_CLASS_VERSION,
        PLUGIN_NOT_FOUND,
        NO_RESULT,
        NO_HTML_SUPPORT
    }
    
    private ExceptionType exceptionType;
    /**
     * Set only by the two-argument constructor. It stays null otherwise and is read back through
     * getTargetVersion.
     */
    private String requiredVersion;
    
    public ToolHistoryException(ExceptionType exceptionType,String requiredVersion){
        this.exceptionType=exceptionType;
        this.requiredVersion=requiredVersion;
    }
    
    /**
     * The no-argument constructor leaves both fields null.
     */
    ToolHistoryException(){}
    
    public ToolHistoryException(ExceptionType exceptionType) {
        this.exceptionType=exceptionType;
    }

    public ExceptionType getExceptionType() {
        return exceptionType;
    }
    
    public String getTargetVersion(){
        return requiredVersion;
    }
}
