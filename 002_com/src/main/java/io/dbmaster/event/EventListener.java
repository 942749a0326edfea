package io.dbmaster.event;

/**
 * Receives every event fired through the EventManager it is registered with.
 */
public interface EventListener {

    void onEvent(Event event);
}
