/*
 * Declares two no-argument operations: install and update of the DbMaster API.
 */
package com.sydeto.tools.osgi;

public interface DbMasterApiService {
    void installDbMasterApi();
    void updateDbMasterApi();
}
