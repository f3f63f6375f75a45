/*
 * Extends the v2 entity resource so that entities it returns are passed to hueUtility.addHueLink
 * before reaching the caller, and it reports API version 3. Both read paths call the parent first
 * and then pass the entities it returned to hueUtility one by one. Query handling, paging and
 * ordering stay with the parent. The bean is named entityResourceV3 and marked primary, so it is
 * chosen when several beans of its type could be injected.
 */
package com.wellerix.nav.api.v3.impl;

import com.wellerix.nav.api.v2.impl.EntityResourceV2Impl;
import com.wellerix.nav.api.v3.EntityResourceV3;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.HueUtility;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * v3 version of {@link EntityResourceV3}.
 */
@Component("entityResourceV3")
@Primary
public class EntityResourceV3Impl extends EntityResourceV2Impl
    implements EntityResourceV3 {

  /**
   * The only collaborator this subclass keeps for itself; every other dependency is handed to the
   * v2 constructor.
   */
  private final HueUtility hueUtility;

  @Autowired
  public EntityResourceV3Impl(ElementManagerFactory emf,
      SequenceGenerator sequenceGenerator,
      ElementReaders readers,
      HiveIdGenerator hiveIdGenerator, HueUtility hueUtility,
      EventService eventService, MetadataUpdateDAO metadataUpdateDAO) {
    // hueUtility is not forwarded, because only this class calls it.
    super(emf, sequenceGenerator, readers, hiveIdGenerator, eventService, metadataUpdateDAO);
    this.hueUtility = hueUtility;
  }

  @Override
  public Collection<? extends Entity> getEntities(String query,
      List<String> ids, Integer limit, Integer offset,
      HttpServletResponse response) {
    // The parent applies query, ids, limit and offset; this method only post-processes what comes
    // back.
    Collection<? extends Entity> entities
        = super.getEntities(query, ids, limit, offset, response);

    // Entities are changed in place and the same collection is returned, so the caller sees the
    // changes; an empty collection comes back untouched.
    for (Entity entity : entities) {
      hueUtility.addHueLink(entity);
    }

    return entities;
  }

  @Override
  public Entity getEntity(String id, HttpServletResponse response) {
    Entity entity = super.getEntity(id, response);

    // A missing entity is passed back as null without calling hueUtility.
    if (entity != null) {
      hueUtility.addHueLink(entity);
    }
    return entity;
  }

  /**
   * Overrides the version number the parent reports.
   */
  @Override
  protected int getApiVersionNumber() { return 3; }
}
