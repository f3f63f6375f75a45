/*
 * Holds published events in a bounded queue and hands them in batches to registered listeners on a
 * background daemon thread. start must run once to launch the dispatcher, which sleeps a fixed
 * interval, then drains the queue batch by batch until it is empty. stop clears the shared running
 * flag and interrupts the thread to end it.
 */
package com.wellerix.nav.events;

import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventService {

  private static final Logger LOG = LoggerFactory.getLogger(EventService.class);

  private final BlockingQueue<Event> events;
  private final Thread processorThread;

  private volatile boolean running;

  private ConcurrentLinkedQueue<EventListener> listeners =
      Queues.newConcurrentLinkedQueue();
  private final int dispatcherWaitTime;
  private final int dispatcherBatchSize;

  @Autowired
  public EventService(NavOptions options) {
    this.events = new LinkedBlockingQueue<>(options.getEventServiceQueueSize());

    processorThread = new Thread(new AsyncDispatcher(), "Nav-Policy-Async-Dispatcher");
    processorThread.setDaemon(true);

    dispatcherWaitTime = options.getEventServiceDispatchIntervalMs();
    dispatcherBatchSize = options.getEventServiceDispatchBatchSize();
  }

  @PostConstruct
  void start() {
    // A stopped service cannot be restarted either: running is false again, but a Thread can only
    // be started once.
    if (running) {
      throw new IllegalStateException("Already started");
    }
    running = true;
    processorThread.start();
  }

  @PreDestroy
  void stop() {
    running = false;
    processorThread.interrupt();
  }

  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  public void publish(Event event) {
    // add throws IllegalStateException once the queue holds its configured size, rather than
    // blocking the publisher.
    events.add(event);
  }

  private class AsyncDispatcher implements Runnable {

    @Override
    public void run() {
      try {
        Queue<Event> list = Lists.newLinkedList();
        while (running) {
          Thread.sleep(dispatcherWaitTime);

          if (events.peek() != null) {
            events.drainTo(list, dispatcherBatchSize);
            // Keeps draining until the queue is empty, so with a batch size of 100 and 250 queued
            // events the listeners get 100, 100, then 50 before the next sleep.
            while (!list.isEmpty()) {
              processEvents(list);
              list.clear();
              events.drainTo(list, dispatcherBatchSize);
            }
          }
        }
      } catch (InterruptedException ex) {
        // Ignore
      }
    }
  };

  private void processEvents(Queue<Event> list) {
    for (EventListener listener : listeners) {
      try {
        listener.onEvents(list);
      } catch (Exception e) {
        LOG.debug("Exception processing events for listener: " + listener, e);
      }
    }
  }
}
