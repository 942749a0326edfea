/*
 * Marker dispatch exception: it adds no fields or methods to DispatchException.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.gwt.dispatch.shared.DispatchException;

public class ToolNotFoundException extends DispatchException
{
}
