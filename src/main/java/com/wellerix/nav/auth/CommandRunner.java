package com.wellerix.nav.auth;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Runs an external command and captures its output as UTF-8 strings. Failures are reported through
 * CommandResult instead of being thrown.
 */
public class CommandRunner {

  /**
   * The result of a command line execution.
   *
   */
  public static class CommandResult {
    /**
     * Process standard output, or null if there was an error running the command.
     */
    public String stdout;

    /**
     * Process error output, or null if there was an error running the command.
     */
    public String stderr;

    /**
     * Process return code.
     */
    public int retcode;

    /**
     * Exception raised while running the command or copying its streams, if any.
     */
    public Throwable exception;
  }

  /**
   * Helper to copy the input/output streams.
   */
  private static class Drain extends Thread {
    private Reader reader;
    private Writer output;
    private Throwable error;
    Drain(String name, Reader input, Writer output) {
      super(name);
      // Daemon, so a drain blocked on a stream never keeps the JVM alive.
      setDaemon(true);
      this.reader = input;
      this.output = output;
    }
    @Override
    public void run() {
      try {
        IOUtils.copy(reader, output);
      } catch (Throwable e) {
        error = e;
        return;
      } finally {
        IOUtils.closeQuietly(reader);
        IOUtils.closeQuietly(output);
      }
    }
  }

  /**
   * Runs the provided command, storing stderr and stdout strings.
   *
   * @param command Command to run, list of command name and arguments.
   */
  public static CommandResult run(List<String> command) {
    return run(command, null);
  }

  /**
   * Runs the provided command storing stderr and stdout strings. Process' stdin is
   * read from the given reader.
   *
   * @param command Command to run, list of command name and arguments.
   * @param stdin Reader to feed to the process' stdin, or null.
   */
  public static CommandResult run(List<String> command, Reader stdin) {
    CommandResult result = new CommandResult();

    ProcessBuilder builder = new ProcessBuilder(command);
    Process process;
    try {
      process = builder.start();
    } catch (IOException e) {
      result.exception = e;
      return result;
    }

    // stderr and stdout are drained on separate threads at the same time. Reading them one after
    // the other could block once the process fills the other pipe's buffer.
    final StringWriter error = new StringWriter();
    final StringWriter output = new StringWriter();
    final Drain errorDrain;
    final Drain outputDrain;
    Drain inputDrain;
    try {
      errorDrain = new Drain(command.get(0) + "-stderr",
          new InputStreamReader(process.getErrorStream(), "UTF-8"), error);

      outputDrain = new Drain(command.get(0) + "-stdout",
          new InputStreamReader(process.getInputStream(), "UTF-8"), output);

      inputDrain = (null == stdin) ? null
           : new Drain(command.get(0) + "-stdin", stdin,
            new OutputStreamWriter(process.getOutputStream(), "UTF-8"));
    } catch(UnsupportedEncodingException e) {
      result.exception = e;
      return result;
    }

    errorDrain.start();
    outputDrain.start();
    if (null != inputDrain) {
      inputDrain.start();
    }

    int ret;
    try {
      // If interrupted, the result holds only the exception: no output strings and no return code.
      ret = process.waitFor();
    } catch (InterruptedException e) {
      result.exception = e;
      return result;
    }

    try {
      if (null != inputDrain) {
        inputDrain.join();
      }
      // Joining after the process exits means all output has been copied before the writers are
      // read.
      errorDrain.join();
      outputDrain.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      result.exception = e;
      process.destroy();
      return result;
    }
    // Closes the input streams.
    process.destroy();

    result.retcode = ret;
    result.stderr = error.toString();
    result.stdout = output.toString();

    // When both drains fail, the stdout error is the one reported because it is assigned last.
    if (errorDrain.error != null) {
      result.exception = errorDrain.error;
    }
    if (outputDrain.error != null) {
      result.exception = outputDrain.error;
    }

    return result;
  }
}
