package de.novanic.eventservice.client.event;

/**
 * An event that must reach its listener; gwteventservice 1.2.1 lacks this type, so it is kept
 * here as a plain event.
 */
public interface GuaranteedEvent extends Event {
}
