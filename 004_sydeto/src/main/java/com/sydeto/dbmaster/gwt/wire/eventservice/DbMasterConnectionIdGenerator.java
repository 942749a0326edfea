/*
 * Uses the current web session's id as the event-service connection id, so generating and looking
 * up an id both ignore the request and yield the same value.
 */
package com.sydeto.dbmaster.gwt.wire.eventservice;

import com.sydeto.gwt.service.impl.WebSecurityUtil;

import de.novanic.eventservice.service.connection.id.ConnectionIdGenerator;

import javax.servlet.http.HttpServletRequest;

public class DbMasterConnectionIdGenerator implements ConnectionIdGenerator {

	@Override
	public String generateConnectionId(HttpServletRequest aRequest) {
		return WebSecurityUtil.getSession().getId();
	}

	@Override
	public String getConnectionId(HttpServletRequest aRequest) {
		return WebSecurityUtil.getSession().getId();
	}

}
