/*
 * Dispatch exception that carries a string-to-string map, exposed through getViolations.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.gwt.dispatch.shared.DispatchException;

import java.util.HashMap;
import java.util.Map;

public class ToolViolationException extends DispatchException
{
    private HashMap<String, String> map;

    ToolViolationException(){};
    public ToolViolationException(HashMap<String, String> map)
    {
        this.map = map;
    }

    /**
     * Returns the stored HashMap itself, typed as Map. It is null after the no-argument
     * constructor.
     */
    public Map<String, String> getViolations()
    {
        return map;
    }
}
