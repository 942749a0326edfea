package com.sydeto.tools.impl;

/**
 * Licence limit of the tools: how many tools may be used, null for no limit.
 */
public interface ToolLicense {
    Integer getLimit();
}
