/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.sydeto.persistence.shared.entity;

public interface IEntity {

}
