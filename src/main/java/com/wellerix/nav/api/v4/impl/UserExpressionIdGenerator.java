/*
 * Derives a deterministic MD5-based identity for a custom link from the operation id, the
 * expression, the link type and the sorted sources and targets. Because both lists are sorted
 * before hashing, ["b","a"] and ["a","b"] yield the same identity.
 */
package com.wellerix.nav.api.v4.impl;

import com.wellerix.nav.api.model.linker.Link;
import com.wellerix.nav.api.model.linker.LinkerContext;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class UserExpressionIdGenerator extends MD5IdGenerator {

  public static String generateExpressionIdentity(Link link, LinkerContext context) {
    // A fresh MD5IdGenerator is used, so the static method relies on no state from this subclass.
    MD5IdGenerator idGenerator = new MD5IdGenerator();
    idGenerator.update(context.getOperationId().toString());
    idGenerator.update(link.getExpression());
    idGenerator.update(link.getType().toString());
    List<String> sources = Lists.newArrayList(link.getSources());
    Collections.sort(sources);
    idGenerator.update(sources.toArray(new String[sources.size()]));
    List<String> targets = Lists.newArrayList(link.getTargets());
    Collections.sort(targets);
    idGenerator.update(targets.toArray(new String[targets.size()]));
    return idGenerator.getIdentity();
  }

}
