/*
 * Runs LineageGraph.main on a classpath lineage fixture with seed "1" and compares what it logs,
 * captured from the class's logger, with the expected tree text.
 */
package com.wellerix.nav.persist.impl.processors;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

/** The offline tool prints a lineage file as a tree from the seed. */
public class LineageGraphTest {

  @Test
  public void printsLineageFile() throws Exception {
    StringWriter printed = new StringWriter();
    Logger log = Logger.getLogger(LineageGraph.class);
    // The "%m%n" pattern keeps only the message and a line end, with no time or level prefix, so
    // the output can be compared as plain text.
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), printed);
    log.addAppender(appender);
    // Setting INFO makes sure the tool's info lines reach the appender whatever level the logger
    // had.
    log.setLevel(Level.INFO);
    try {
      LineageGraph.main(new String[] {
          new ClassPathResource("lineage-graph.json").getFile().getPath(), "1"});
    } finally {
      // Removed in finally so the appender collects nothing from later tests, even if main throws.
      log.removeAppender(appender);
    }
    // Indentation marks depth: a relation under its entity by two spaces and its target by four,
    // and children under "Children:" by two.
    assertEquals("------- Lineage Graph ------------------\n"
        + "Type: [FSEntity], Name: [/in/f], Id: [in]\n"
        + "  DATA_FLOW, 10\n"
        + "    --> Type: [FSEntity], Name: [/out/f], Id: [out]\n"
        + "Type: [FSEntity], Name: [/out], Id: [outdir]\n"
        + "Children:\n"
        + "  Type: [FSEntity], Name: [/out/f], Id: [out]\n"
        + "------- Unconnected relations ------------------\n"
        + "12: [2], [99]\n", printed.toString());
  }
}
