package com.wellerix.nav.events;

/**
 * Something published to the EventService for its listeners.
 */
public interface Event {
}
