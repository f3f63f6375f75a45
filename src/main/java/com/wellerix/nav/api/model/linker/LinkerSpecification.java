/*
 * Pairs a LinkerContext with a collection of Link objects, both required to be non-null, and
 * renders them as indented text.
 */
package com.wellerix.nav.api.model.linker;

import com.google.common.base.Preconditions;

import java.util.Collection;

public class LinkerSpecification {

  private final LinkerContext context;
  private final Collection<Link> links;

  public LinkerSpecification(LinkerContext context, Collection<Link> links) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(links);

    this.context = context;
    this.links = links;
  }

  public LinkerContext getContext() {
    return context;
  }

  public Collection<Link> getLinks() {
    return links;
  }

  /**
   * The context and each link are indented one tab deeper than linePrefix. The list is closed by
   * inserting linePrefix before the final newline and then replacing that newline with "]". With
   * no links and an empty prefix, "links: [\n" becomes "links: []". With one link, the output ends
   * "type: X\n]".
   */
  public String toString(String linePrefix) {
    StringBuilder builder = new StringBuilder();

    builder.append(linePrefix);
    builder.append("context:");
    builder.append("\n");

    builder.append(getContext().toString(linePrefix + "\t"));
    builder.append("\n");

    builder.append(linePrefix);
    builder.append("links: [\n");
    for (Link link: getLinks()) {
      builder.append(link.toString(linePrefix + "\t"));
      builder.append("\n");
    }

    //Turn last \n into ]
    builder.insert(builder.length() - 1, linePrefix);
    builder.replace(builder.length() - 1, builder.length(), "]");

    return builder.toString();
  }

  public String toString() {
    return toString("");
  }
}
