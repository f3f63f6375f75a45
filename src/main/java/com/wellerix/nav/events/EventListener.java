package com.wellerix.nav.events;

import java.util.Queue;

/**
 * Receives the events the EventService dispatches, one batch at a time.
 */
public interface EventListener {

  void onEvents(Queue<? extends Event> events) throws Exception;
}
