// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// the Hadoop distribution generations a client can be built for.
package com.wellerix.cmf.cdhclient;

public enum CdhVersion {
  CDH5, CDH6, CDH7
}
