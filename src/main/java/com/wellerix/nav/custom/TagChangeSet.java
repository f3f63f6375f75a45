package com.wellerix.nav.custom;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Tag edits of a custom entity: tags to add and to delete, and optionally a set that replaces
 * the stored tags.
 */
public class TagChangeSet {
  private Set<String> newTags = Sets.newHashSet();
  private Set<String> delTags = Sets.newHashSet();
  private Set<String> overrideTags;

  public Set<String> getNewTags() {
    return newTags;
  }

  public void setNewTags(Set<String> newTags) {
    this.newTags = newTags;
  }

  public Set<String> getDelTags() {
    return delTags;
  }

  public void setDelTags(Set<String> delTags) {
    this.delTags = delTags;
  }

  public Set<String> getOverrideTags() {
    return overrideTags;
  }

  public void setOverrideTags(Set<String> overrideTags) {
    this.overrideTags = overrideTags;
  }

  public boolean hasOverrides() {
    return overrideTags != null;
  }
}
