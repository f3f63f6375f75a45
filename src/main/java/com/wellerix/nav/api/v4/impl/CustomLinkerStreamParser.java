package com.wellerix.nav.api.v4.impl;

import com.wellerix.nav.api.model.linker.InvalidSpecificationException;
import com.wellerix.nav.api.model.linker.Link;
import com.wellerix.nav.api.model.linker.LinkerContext;
import com.wellerix.nav.api.model.linker.LinkerSpecification;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * Reads a JSON array of link objects incrementally and hands them out in batches, so the whole
 * array is never held in memory.
 */
public class CustomLinkerStreamParser {

  private static final int DEFAULT_BATCH_SIZE = 150;
  private final int batch_size;
  private final LinkerContext context;
  private JsonParser jp;

  /**
   * Container class for the de/serialization of link objects.
   */
  private static class LinkInfo {

    public List<String> sources;
    public List<String> targets;
    public String expression;
    public String type;

    public Link buildLink() {
      // Duplicate source or target ids collapse, because both lists become sets.
      return new Link(Sets.newHashSet(sources), Sets.newHashSet(targets), expression, getLinkType());
    }

    public Link.LinkType getLinkType() {
      // Trimmed and upper-cased, so surrounding spaces and lower case still match an enum
      // constant; an unknown name becomes an InvalidSpecificationException.
      String name = type.trim().toUpperCase();
      try {
        return Link.LinkType.valueOf(name);
      } catch (IllegalArgumentException e) {
        throw new InvalidSpecificationException("Unrecognized link type: " + name, e);
      }
    }
  }

  /**
   * Counts read attempts across all calls to next, including the final end-of-array check; used
   * only in error messages.
   */
  private int objectTokenCount = 0;

  public CustomLinkerStreamParser(LinkerContext context, InputStream inputStream) {
    this(context, inputStream, DEFAULT_BATCH_SIZE);
  }

  /**
   * Create a CustomLinkerStreamParser that can read all of the specified links and
   * therefore de/serialize with a constant memory footprint.
   *
   * @param context     The context of the link of this specification
   * @param inputStream The input stream containing the links
   * @param batch_size  The maximum number of links to include per call of {@code next()}
   */
  public CustomLinkerStreamParser(LinkerContext context, InputStream inputStream,
      int batch_size) {
    JsonFactory factory = new JsonFactory();
    try {
      jp = factory.createJsonParser(inputStream);
      // The opening bracket is consumed here, so input that is not an array fails at construction
      // rather than on the first next().
      if (jp.nextToken() != JsonToken.START_ARRAY) {
        throw new InvalidSpecificationException("Could not parse valid link");
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }

    this.context = context;
    this.batch_size = batch_size;
  }

  /**
   * Return up to {@code this.batch_size} links
   * @return A LinkerSpecification with either up to {@code this.batch_size} links or null if the
   * underlying input stream is empty.
   */
  public LinkerSpecification next() {
    ObjectMapper mapper = new ObjectMapper();
    Collection<Link> batch = Lists.newArrayList();

    // Each pass advances to the next object start. An end-of-array token or end of stream stops
    // the batch early.
    while (batch.size() < batch_size) {
      objectTokenCount++;
      if (arrayEnded()) {
        break;
      }
      batch.add(readLink(mapper));
    }

    // Null means no links remain; callers keep calling next until they get null.
    if (batch.size() == 0) {
      return null;
    }

    return new LinkerSpecification(context, batch);
  }

  private Link readLink(ObjectMapper mapper) {
    LinkInfo linkInfo;
    try {
      // The parser is positioned on the object start, so this reads exactly one link object.
      linkInfo = mapper.readValue(jp, LinkInfo.class);
    } catch (IOException e) {
      String msg = String.format("Error parsing %dth token", objectTokenCount);
      throw new RuntimeException(msg, e);
    }
    return linkInfo.buildLink();
  }

  private boolean arrayEnded() {
    // Advances the parser; anything other than the start of another link object ends the array
    String msg = String.format("Error parsing %dth token", objectTokenCount);
    try {
      if (jp.nextToken() == JsonToken.START_OBJECT) {
        return false;
      }
    } catch (JsonParseException e) {
      throw new RuntimeException(msg, e);
    } catch (IOException e) {
      throw new RuntimeException(msg, e);
    }

    return true;
  }
}
