package io.dbmaster.api.services;

/**
 * Marks the services that scripts may obtain through the dbm object.
 */
public interface PublicService {
}
