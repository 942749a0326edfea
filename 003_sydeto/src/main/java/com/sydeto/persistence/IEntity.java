package com.sydeto.persistence;

/**
 * Marks the server-side entities handled by the generic store services.
 */
public interface IEntity {
}
