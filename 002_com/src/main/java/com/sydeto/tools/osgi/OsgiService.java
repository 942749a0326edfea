/*
 * Declares bundle operations: install, update and uninstall by URL and symbolic name, enable and
 * disable by id, update all, and abort.
 */
package com.sydeto.tools.osgi;

public interface OsgiService {
    
    void install(String URL, String symbolicName);

    void update(String URL, String symbolicName);

    void updateAll();

    void uninstall(String URL, String symbolicName);

    void enable(String id, String symbolicName);

    void disable(String id, String symbolicName);

    void abort();
}
