// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// reads the records of a stream from the files of a local folder, in the order of their names.
// A file (*.json, or *.json.gz when gzipped) holds a JSON array of records, or one record; each
// record names its kind in "@type". commit moves the files read to the folder's "done" folder
// and keeps the place in a partly read file in ".offset"; rollback goes back to that place.
package com.wellerix.cdx.client.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.cdx.extractor.model.Entity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FileImporter implements CdxImporter {

  private static final long WAIT_MS = 200;

  private final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule());
  private final File dir;
  private final File doneDir;
  private final File offsetFile;
  private String committedFile;
  private int committedIndex;
  private String currentFile;
  private List<Entity> records;
  private int next;

  public FileImporter(File dir) {
    this.dir = dir;
    this.doneDir = new File(dir, "done");
    this.offsetFile = new File(dir, ".offset");
    readOffset();
  }

  @Override
  public Optional<Entity> poll(long timeoutMs) throws IOException {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      if (records != null && next < records.size()) {
        return Optional.of(records.get(next++));
      }
      File file = nextFile();
      if (file != null) {
        currentFile = file.getName();
        records = read(file);
        next = currentFile.equals(committedFile) ? committedIndex : 0;
        continue;
      }
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        return Optional.absent();
      }
      try {
        Thread.sleep(Math.min(WAIT_MS, left));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return Optional.absent();
      }
    }
  }

  @Override
  public void commit() {
    if (currentFile == null) {
      return;
    }
    boolean whole = next >= records.size();
    for (File f : files()) {
      if (f.getName().compareTo(currentFile) < 0 || (whole && f.getName().equals(currentFile))) {
        moveToDone(f);
      }
    }
    committedFile = whole ? null : currentFile;
    committedIndex = whole ? 0 : next;
    try {
      if (committedFile == null) {
        offsetFile.delete();
      } else {
        Files.write(committedFile + "\n" + committedIndex, offsetFile, Charsets.UTF_8);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void rollback() {
    currentFile = null;
    records = null;
    next = 0;
    readOffset();
  }

  private void readOffset() {
    committedFile = null;
    committedIndex = 0;
    try {
      if (offsetFile.isFile()) {
        List<String> lines = Files.readLines(offsetFile, Charsets.UTF_8);
        committedFile = lines.get(0);
        committedIndex = Integer.parseInt(lines.get(1).trim());
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The first record file named after the current one. */
  private File nextFile() {
    for (File f : files()) {
      if (currentFile == null || f.getName().compareTo(currentFile) > 0) {
        return f;
      }
    }
    return null;
  }

  private List<File> files() {
    File[] list = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File d, String name) {
        return name.endsWith(".json") || name.endsWith(".json.gz");
      }
    });
    if (list == null) {
      return new ArrayList<File>();
    }
    Arrays.sort(list);
    return Arrays.asList(list);
  }

  private List<Entity> read(File file) throws IOException {
    InputStream in = new BufferedInputStream(new FileInputStream(file));
    try {
      if (file.getName().endsWith(".gz")) {
        in = new GZIPInputStream(in);
      }
      JsonNode tree = mapper.readTree(in);
      List<Entity> list = new ArrayList<Entity>();
      for (JsonNode node : tree.isArray() ? tree : Arrays.asList(tree)) {
        list.add(mapper.treeToValue(node, Entity.class));
      }
      return list;
    } finally {
      in.close();
    }
  }

  private void moveToDone(File f) {
    if (!doneDir.isDirectory() && !doneDir.mkdirs()) {
      throw new UncheckedIOException(new IOException("Unable to create " + doneDir));
    }
    if (!f.renameTo(new File(doneDir, f.getName()))) {
      throw new UncheckedIOException(new IOException("Unable to move " + f + " to " + doneDir));
    }
  }
}
