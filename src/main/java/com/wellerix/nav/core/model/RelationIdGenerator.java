package com.wellerix.nav.core.model;

import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds the identity of a relation from its two endpoints and its type. The endpoint ids are
 * sorted first, so their order does not change the identity.
 */
public class RelationIdGenerator {

  public String generateRelationIdentity(Collection<String> ep1Ids, SourceType ep1SourceType,
      Collection<String> ep2Ids, SourceType ep2SourceType, Relation.RelationshipType type) {
    List<String> parts = Lists.newArrayList();
    addEndpoint(parts, ep1Ids, ep1SourceType);
    addEndpoint(parts, ep2Ids, ep2SourceType);
    parts.add(type.name());
    return MD5IdGenerator.generateIdentity(parts.toArray(new String[parts.size()]));
  }

  private static void addEndpoint(List<String> parts, Collection<String> ids, SourceType type) {
    List<String> sorted = Lists.newArrayList(ids);
    Collections.sort(sorted);
    parts.add(Integer.toString(sorted.size()));
    parts.addAll(sorted);
    parts.add(type == null ? null : type.name());
  }
}
