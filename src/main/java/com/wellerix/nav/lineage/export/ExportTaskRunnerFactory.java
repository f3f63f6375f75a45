/*
 * Builds an ExportTaskRunner for one request and output stream. It gives the runner a streaming
 * writer over the stream and a calculator with its own element and relation managers, taken from
 * the shared factories. The runner then owns the writer and the calculator and closes both when it
 * finishes.
 */
package com.wellerix.nav.lineage.export;

import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persistence.relational.dao.LineageExportCacheDAO;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Factory class for creating task runners out of the required objects.
 */
public class ExportTaskRunnerFactory {
    private final ObjectMapper objectMapper;
    private final LineageExportCacheDAO cache;
    private final NavOptions options;
    private final ElementManagerFactory emf;
    private final RelationManagerFactory rmf;

    public ExportTaskRunnerFactory(ObjectMapper objectMapper, LineageExportCacheDAO cache,
            NavOptions options, ElementManagerFactory emf, RelationManagerFactory rmf) {
        this.objectMapper = objectMapper;
        this.cache = cache;
        this.options = options;
        this.rmf = rmf;
        this.emf = emf;
    }

    public ExportTaskRunner newRunner(ExportRequest request, OutputStream stream) {
        LineageWriter writer = createWriter(stream);
        final LineageCalculator calculator = createCalculator();
        return new ExportTaskRunner(request, writer, calculator, options);
    }

    /**
     * Opens an element manager and a relation manager, which the calculator later closes in its
     * own close. If either open or the constructor fails, whatever was opened is closed quietly
     * (closeQuietly ignores null). The exception is then rethrown, wrapped in a RuntimeException
     * when it is checked.
     */
    private LineageCalculator createCalculator() {
        ElementManager em = null;
        RelationManager rm = null;
        try {
            em = emf.createElementManager();
            rm = rmf.createRelationManager();
            return new LineageCalculatorImpl(em, rm, options);
        } catch (Exception e) {
            IOUtils.closeQuietly(rm);
            IOUtils.closeQuietly(em);
            throw Throwables.propagate(e);
        }
    }

    private LineageWriter createWriter(OutputStream stream) {
        return new StreamingLineageWriter(stream, options, cache, objectMapper);
    }

}
