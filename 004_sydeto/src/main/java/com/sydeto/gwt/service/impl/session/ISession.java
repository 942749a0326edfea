/*
 * Contract for a server-side session: an id, a last-access time, an inactivity limit, and named
 * attributes read back as a caller-chosen type.
 */
package com.sydeto.gwt.service.impl.session;

public interface ISession {
    public String getId();

    public long getLastAccessedTime();

    public void setMaxInactiveInterval (int interval);

    public int getMaxInactiveInterval ();

    public <T> T getAttribute(String name);

    public void setAttribute(String name, Object value);

    public void removeAttribute(String name);

}
