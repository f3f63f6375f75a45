/*
 * Serves as the V13 API root. It inherits the V12 sub-resources and overrides the getters for
 * extractor management, maintenance, interactive search and product info so they return the V13
 * beans. Qualifiers pick beans by the names the V13 implementations register under, so renaming a
 * component means updating the matching qualifier here.
 */
package com.wellerix.nav.api.v13.impl;

import com.wellerix.nav.api.v12.impl.RootResourceV12Impl;
import com.wellerix.nav.api.v13.ExtractorManagerResourceV13;
import com.wellerix.nav.api.v13.InteractiveSearchResourceV13;
import com.wellerix.nav.api.v13.MaintenanceResourceV13;
import com.wellerix.nav.api.v13.ProductInfoResourceV13;
import com.wellerix.nav.api.v13.RootResourceV13;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * API implementation root.
 */
@Component("rootResourceV13")
public class RootResourceV13Impl
    extends RootResourceV12Impl implements RootResourceV13 {

  /**
   * Matches the default bean name Spring derives from the ExtractorManagerResourceV13Impl class,
   * which declares no explicit name.
   */
  @Qualifier("extractorManagerResourceV13Impl")
  @Autowired
  protected ExtractorManagerResourceV13 extractorManagerResourceV13;

  @Qualifier("maintenanceResourceV13")
  @Autowired
  protected MaintenanceResourceV13 maintenanceResourceV13;

  @Qualifier("interactiveResourceV13")
  @Autowired
  private InteractiveSearchResourceV13 interactiveSearchResourceV13;

  /**
   * No qualifier is given, so exactly one ProductInfoResourceV13 bean must exist.
   */
  @Autowired
  private ProductInfoResourceV13 productInfoResourceV13;

  @Override
  public ExtractorManagerResourceV13 getExtractorManagerResource() {
    return extractorManagerResourceV13;
  }

  @Override
  public MaintenanceResourceV13 getMaintenanceResource() {
    return maintenanceResourceV13;
  }

  @Override
  public InteractiveSearchResourceV13 getInteractiveResource() {
    return interactiveSearchResourceV13;
  }

  @Override
  public ProductInfoResourceV13 getProductInfoResourceV13() {
    return productInfoResourceV13;
  }
}
