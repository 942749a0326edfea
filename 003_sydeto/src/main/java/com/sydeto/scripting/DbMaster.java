package com.sydeto.scripting;

import javax.persistence.EntityTransaction;

/**
 * The object scripts get as "dbm": the application's services, and control of a transaction on
 * the current entity manager.
 */
public interface DbMaster extends EntityTransaction {

    <T> T getService(Class<T> clazz);

    /**
     * Releases what the scripts left open: a transaction begun through this object and not ended
     * is rolled back.
     */
    void closeResources();
}
