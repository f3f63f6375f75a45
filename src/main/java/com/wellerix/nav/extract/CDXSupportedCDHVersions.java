/*
 * Returns a new list holding only CDH5, the single version CDXExtractorService builds factories
 * for.
 */
package com.wellerix.nav.extract;

import com.wellerix.cmf.cdhclient.CdhVersion;
import com.google.common.collect.Lists;

import java.util.List;

public class CDXSupportedCDHVersions {

  public static List<CdhVersion> getSupportedVersions()  {
    // Only CDH5 is supported for CDX.
    return Lists.newArrayList(CdhVersion.CDH5);
  }
}
