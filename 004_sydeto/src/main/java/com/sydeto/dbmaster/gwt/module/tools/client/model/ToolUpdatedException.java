package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.gwt.dispatch.shared.DispatchException;

/**
 * Marker exception with no fields or message; callers rely on the type alone.
 */
public class ToolUpdatedException extends DispatchException
{
}
