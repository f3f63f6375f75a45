/*
 * Spring component registered as "rootResource" that holds the fourteen versioned root resources,
 * V1 through V14, each injected by bean name. It hands each one out through its own getter and
 * reports the current version label through getCurrentVersion. No getter builds or checks
 * anything; each returns whatever Spring injected into the matching field. Adding a version means
 * adding a qualified field and a getter here, and moving CURRENT_VERSION to the new label.
 */
package com.wellerix.nav.api.model;

import com.wellerix.nav.api.RootResource;
import com.wellerix.nav.api.v1.RootResourceV1;
import com.wellerix.nav.api.v10.RootResourceV10;
import com.wellerix.nav.api.v11.RootResourceV11;
import com.wellerix.nav.api.v12.RootResourceV12;
import com.wellerix.nav.api.v13.RootResourceV13;
import com.wellerix.nav.api.v14.RootResourceV14;
import com.wellerix.nav.api.v2.RootResourceV2;
import com.wellerix.nav.api.v3.RootResourceV3;
import com.wellerix.nav.api.v4.RootResourceV4;
import com.wellerix.nav.api.v5.RootResourceV5;
import com.wellerix.nav.api.v6.RootResourceV6;
import com.wellerix.nav.api.v7.RootResourceV7;
import com.wellerix.nav.api.v8.RootResourceV8;
import com.wellerix.nav.api.v9.RootResourceV9;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Main implementation of the root resource.
 */
@Component("rootResource")
public class RootResourceImpl implements RootResource {

  /**
   * Label returned by getCurrentVersion; it matches the highest resource wired below,
   * rootResourceV14.
   */
  public static final String CURRENT_VERSION = "v14";

  @Autowired
  @Qualifier("rootResourceV1")
  private RootResourceV1 rootResourceV1;

  @Autowired
  @Qualifier("rootResourceV2")
  private RootResourceV2 rootResourceV2;

  @Autowired
  @Qualifier("rootResourceV3")
  private RootResourceV3 rootResourceV3;

  @Autowired
  @Qualifier("rootResourceV4")
  private RootResourceV4 rootResourceV4;

  @Autowired
  @Qualifier("rootResourceV5")
  private RootResourceV5 rootResourceV5;

  @Autowired
  @Qualifier("rootResourceV6")
  private RootResourceV6 rootResourceV6;
  
  @Autowired
  @Qualifier("rootResourceV7")
  private RootResourceV7 rootResourceV7;
  
  @Autowired
  @Qualifier("rootResourceV8")
  private RootResourceV8 rootResourceV8;

  @Autowired
  @Qualifier("rootResourceV9")
  private RootResourceV9 rootResourceV9;

  @Autowired
  @Qualifier("rootResourceV10")
  private RootResourceV10 rootResourceV10;

  @Autowired
  @Qualifier("rootResourceV11")
  private RootResourceV11 rootResourceV11;

  @Autowired
  @Qualifier("rootResourceV12")
  private RootResourceV12 rootResourceV12;

  @Autowired
  @Qualifier("rootResourceV13")
  private RootResourceV13 rootResourceV13;

  @Autowired
  @Qualifier("rootResourceV14")
  private RootResourceV14 rootResourceV14;

  /**
   * Each getter returns the injected instance as is. The fields stay null only when the class is
   * created with new outside Spring, since field injection then never runs.
   */
  @Override
  public RootResourceV1 getRootResourceV1() {
    return rootResourceV1;
  }

  @Override
  public RootResourceV2 getRootResourceV2() {
    return rootResourceV2;
  }

  @Override
  public RootResourceV3 getRootResourceV3() {
    return rootResourceV3;
  }

  @Override
  public RootResourceV4 getRootResourceV4() {
    return rootResourceV4;
  }

  @Override
  public RootResourceV5 getRootResourceV5() {
    return rootResourceV5;
  }

  @Override
  public RootResourceV6 getRootResourceV6() {
    return rootResourceV6;
  }
  
  @Override
  public RootResourceV7 getRootResourceV7() {
    return rootResourceV7;
  }
  
  @Override
  public RootResourceV8 getRootResourceV8() {
    return rootResourceV8;
  }

  @Override
  public RootResourceV9 getRootResourceV9() {
    return rootResourceV9;
  }

  @Override
  public RootResourceV10 getRootResourceV10() {
    return rootResourceV10;
  }

  @Override
  public RootResourceV11 getRootResourceV11() {
    return rootResourceV11;
  }

  @Override
  public RootResourceV12 getRootResourceV12() {
    return rootResourceV12;
  }

  @Override
  public RootResourceV13 getRootResourceV13() {
    return rootResourceV13;
  }

  @Override
  public RootResourceV14 getRootResourceV14() {
    return rootResourceV14;
  }

  /**
   * Returns the constant, not a value derived from the wired resources, so it must be kept in step
   * by hand.
   */
  @Override
  public String getCurrentVersion() {
    return CURRENT_VERSION;
  }
}
