/*
 * Read-only set of string-valued criteria for searching tool history; Guice binds it to
 * ToolHistorySearchParameterImpl by default through @ImplementedBy.
 */
package com.sydeto.tools.impl.api;

import com.sydeto.tools.impl.ToolHistorySearchParameterImpl;
import com.google.inject.ImplementedBy;

@ImplementedBy(ToolHistorySearchParameterImpl.class)
public interface ToolHistorySearchParameter {
    String getName();
    String getStart();
    String getEnd();
    String getDuration();
    String getStarted();
    String getStatus();
    String getId();
    String getToolId();
}
