package com.wellerix.nav.hdfs.client;

import com.wellerix.cmf.cdhclient.common.hdfs.FsXAttr;

import java.util.Collection;
import java.util.Map;

import org.javatuples.Pair;

/**
 * Util class to help convert xattrs to a Map.
 */
public abstract class AbstractXAttrUtil {

  /**
   * Given a collection of fs xattrs, return a pair of a string and the map of attributes.
   * @param xattrs list of extended attributes
   * @return pair of a string and the attrs
   */
  public abstract Pair<String, Map<String, String>> fsXattrsToMap(Collection<FsXAttr> xattrs);
}
