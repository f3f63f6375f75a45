/*
 * A link from a lineage node to another node by id, with flags marking it as summary, child link,
 * deleted-entity link or user specified. The static creators and CloneCreator implement
 * LineageLinkCreator, so node methods that add parents or children can take a factory that stamps
 * the same flags on every new link. Equality and hash read only the id, so a set of links keeps
 * one link per id whatever its flags.
 */
package com.wellerix.nav.lineage.api;

import io.swagger.annotations.ApiModel;

/**
 * A reference that lineage nodes can hold about the parent or child of another node. Contains the id
 * of the parent or child node.
 * <p/>
 */
@ApiModel(description = "Class to store information about a link in the lineage graph. A " +
    "{@link LineageNode} contains a set of these to point to parent and children.")
public class LineageLink {
  /**
   * Leaves all four flags false, so the serializer writes such a link as a bare id string.
   */
  public static final LineageLinkCreator DEFAULT_CREATOR = new LineageLinkCreator() {
    @Override
    public LineageLink create(Long id) {
      return new LineageLink(id);
    }
  };
  public static final LineageLinkCreator SUMMARY_LINK_CREATOR = new LineageLinkCreator() {
    @Override
    public LineageLink create(Long id) {
      LineageLink ret = new LineageLink(id);
      ret.setIsSummary(true);
      return ret;
    }
  };
  public static final LineageLinkCreator CHILD_LINK_CREATOR = new LineageLinkCreator() {
    @Override
    public LineageLink create(Long id) {
      LineageLink ret = new LineageLink(id);
      ret.setIsChildLink(true);
      return ret;
    }
  };
  public static final LineageLinkCreator USER_SPECIFIED_LINK_CREATOR = new LineageLinkCreator() {
    @Override
    public LineageLink create(Long id) {
      LineageLink ret = new LineageLink(id);
      ret.setIsUserSpecified(true);
      return ret;
    }
  };

  /**
   * Only this field takes part in equals and hashCode; the flags can change without affecting set
   * membership.
   */
  private final Long id;
  private boolean isSummary;
  private boolean isChildLink;
  private boolean isDeleteEntityLink;
  private boolean isUserSpecified;

  /**
   * Copies the summary, child-link and user-specified flags of the given link onto each new link;
   * the deleted-entity flag is not carried over and stays false.
   */
  public static class CloneCreator implements LineageLinkCreator {
    private LineageLink originalLink;
    public CloneCreator(LineageLink originalLink) {
      this.originalLink = originalLink;
    }
    @Override
    public LineageLink create(Long id) {
      LineageLink ret = new LineageLink(id);
      ret.setIsChildLink(originalLink.isChildLink());
      ret.setIsSummary(originalLink.isSummary());
      ret.setIsUserSpecified(originalLink.isUserSpecified());
      return ret;
    }
  };

  public LineageLink(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  /**
   * @see #isSummary
   */
  public boolean isSummary() {
    return isSummary;
  }

  public void setIsSummary(boolean isSummary) {
    this.isSummary = isSummary;
  }

  /**
   * @see #isChildLink
   */
  public boolean isChildLink() {
    return isChildLink;
  }

  public void setIsChildLink(boolean isChildLink) {
    this.isChildLink = isChildLink;
  }

  /**
   * @see #isDeleteEntityLink
   */
  public boolean isDeleteEntityLink() {
    return isDeleteEntityLink;
  }

  public void setIsDeleteEntityLink(boolean isDeleteEntityLink) {
    this.isDeleteEntityLink = isDeleteEntityLink;
  }

  public void setIsUserSpecified(boolean userSpecified) {
    isUserSpecified = userSpecified;
  }

  public boolean isUserSpecified() {
    return isUserSpecified;
  }

  /**
   * Returns a shallow copy of the link.
   */
  public LineageLink copy() {
    // Unlike CloneCreator, keeps the id and all four flags, including the deleted-entity flag.
    LineageLink ret = new LineageLink(id);
    ret.isSummary = isSummary;
    ret.isChildLink = isChildLink;
    ret.isDeleteEntityLink = isDeleteEntityLink;
    ret.isUserSpecified = isUserSpecified;
    return ret;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Links with id 7 compare equal even if only one is a summary, so adding the second to a set
    // that already holds the first leaves the first in place.
    if (obj instanceof LineageLink) {
      LineageLink other = (LineageLink)obj;
      return other.getId().equals(id);
    }
    return false;
  }
}
