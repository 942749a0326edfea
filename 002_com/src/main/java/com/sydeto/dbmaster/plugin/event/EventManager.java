package com.sydeto.dbmaster.plugin.event;

import com.google.inject.Singleton;

import io.dbmaster.event.Event;
import io.dbmaster.event.EventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each fired event to the registered listeners, in the order they were added, on the
 * caller's thread. A failing listener is logged and does not stop the others.
 */
@Singleton
public class EventManager {
    private final Logger logger = LoggerFactory.getLogger(EventManager.class);

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void fireEvent(String type, Object data) {
        Event event = new Event(type, data);
        for (EventListener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (RuntimeException e) {
                logger.error("Event listener {} failed on {}", listener, type, e);
            }
        }
    }
}
