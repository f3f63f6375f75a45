/*
 * Runs one lineage export on two pooled daemon threads: a calculator task puts batches of nodes
 * into a bounded blocking queue, and a serializer task takes them and hands them to the writer
 * until it sees END_OF_DATA. The calling thread blocks in run until the serializer finishes. It
 * then shuts the pool down, closes the calculator, writes any error and finally closes the writer.
 * Both tasks are wrapped so that an exception is kept in subtaskError and the pool is shut down,
 * which interrupts the other task's blocking queue call.
 */
package com.wellerix.nav.lineage.export;

import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer-Consumer implementation for running a task. A task consists of
 * a calculator thread producing the lineage and a serialization thread
 * writing it.
 *
 * This class takes ownership of it's inputs, and ensures cleanup is called. The
 * {@link LineageWriter} and the {@link LineageCalculator} are closed in either a
 * success or failure scenario.
 */
public class ExportTaskRunner implements Runnable {

    /**
     * End marker for the queue; the serializer compares by reference, so only this very instance
     * stops its loop.
     */
    static final Collection<LineageNode> END_OF_DATA = Collections.emptyList();

    private static Logger LOG = LoggerFactory.getLogger(ExportTaskRunner.class);
    private final ExecutorService executorService;
    private final BlockingQueue<Collection<LineageNode>> sharedQueue;
    private final ExportRequest request;
    private final LineageWriter writer;
    private final LineageCalculator calculator;
    // this should always be visible to readers
    private volatile Throwable subtaskError;

    public ExportTaskRunner(ExportRequest request, LineageWriter writer,
            LineageCalculator calculator, NavOptions options) {
        this.request = request;
        this.writer = writer;
        this.calculator = calculator;
        // The capacity bounds how many batches can wait; once the queue is full, the calculator's
        // put blocks until the serializer takes one.
        this.sharedQueue = createSharedQueue(options.getLineageExportMaxQueueSize());
        this.executorService = Executors.newFixedThreadPool(2,
                new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("lineage-export-task-runner-%d")
                .build());
    }

    private BlockingQueue<Collection<LineageNode>> createSharedQueue(int capacity) {
        return Queues.newArrayBlockingQueue(capacity);
    }

    @VisibleForTesting
    BlockingQueue<Collection<LineageNode>> getSharedQueue() {
        return sharedQueue;
    }

    @Override
    public void run() {
        Throwable clientError = null;
        final Runnable calcRunner = wrapRunner(createCalculatorRunner());
        final Runnable serRunner = wrapRunner(createSerializerRunner());
        Future<?> serFuture = executorService.submit(serRunner);
        executorService.submit(calcRunner);
        try {
            serFuture.get();
        } catch (InterruptedException e) {
            clientError = new RuntimeException("Lineage export aborted");
        } catch (ExecutionException e) {
            // Both tasks catch Exception in wrapRunner, so this branch is reached only by other
            // throwables from the serializer, such as an Error.
            clientError = e;
        } finally {
            // An error from a subtask takes precedence
            if (subtaskError != null) {
                clientError = subtaskError;
            }
            // Interrupts a calculator that may still be blocked on a full queue, so its thread
            // does not stay stuck after the serializer has stopped.
            executorService.shutdownNow();
            IOUtils.closeQuietly(calculator);
            try {
                sendError(clientError);
            } finally {
                // The writer is closed even if writing the error throws.
                IOUtils.closeQuietly(writer);
            }
        }
    }

    private void sendError(Throwable clientError) {
        if (clientError != null) {
            writer.writeError(clientError);
        }
    }

    private Runnable wrapRunner(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    // The exception is kept here instead of reaching the Future. Shutting the pool
                    // down interrupts the other task, whose InterruptedException handler returns
                    // quietly, so the serializer's future completes normally and run reads the
                    // error from subtaskError.
                    subtaskError = e;
                    executorService.shutdownNow();
                }
            }
        };
    }

    @VisibleForTesting
    Runnable createCalculatorRunner() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    for (Collection<LineageNode> nodes : calculator.calculateLineage(request)) {
                        // Empty batches are skipped so that none can end the serializer early: an
                        // empty list such as Collections.emptyList() may be the very instance used
                        // as END_OF_DATA.
                        if (!nodes.isEmpty()) {
                            getSharedQueue().put(nodes);
                        }
                    }
                    getSharedQueue().put(END_OF_DATA);
                } catch (InterruptedException e) {
                    LOG.debug("Lineage calculator interrupted", e);
                }
            }
        };
    }

   @VisibleForTesting
   Runnable createSerializerRunner() {
       return new Runnable() {
           @Override
           public void run() {
               try {
                   writer.begin();
                   Collection<LineageNode> nodes;
                   // take blocks until a batch arrives; writer.end is reached only after the end
                   // marker, not after an interrupt.
                   while ((nodes = getSharedQueue().take()) != END_OF_DATA) {
                       writer.writeLineage(nodes);
                   }
                   writer.end();
               } catch (InterruptedException e) {
                   LOG.debug("Serializer interrupted", e);
               }
           }
       };
    }
}
