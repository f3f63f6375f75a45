/*
 * Serves version 9 of the entity REST resource on top of the version 7 implementation, adding
 * lookup by id and custom-property checks on update. getEntitiesById opens an element manager,
 * turns the string ids into long ids, loads the matching entities, writes one audit record and
 * passes each entity to hueUtility.addHueLink before returning them. setEntityAttrs lets the
 * parent apply the ordinary attributes first, then validates the request's custom properties
 * against the package and class that apply and stores them on the entity. The validator is built
 * once in the constructor from a registry over the meta-model and options.
 */
package com.wellerix.nav.api.v9.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.model.EntityUpdatableAttrs;
import com.wellerix.nav.api.v7.impl.EntityResourceV7Impl;
import com.wellerix.nav.api.v9.EntityResourceV9;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.EntityAuditMessage;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.custom.CustomPropertyRegistryImpl;
import com.wellerix.nav.custom.CustomPropertyValidator;
import com.wellerix.nav.custom.MetaModelRegistry;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.MetadataUpdateDAO;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("entityResourceV9")
public class EntityResourceV9Impl extends EntityResourceV7Impl implements EntityResourceV9 {

    private final HueUtility hueUtility;

    private final CustomPropertyValidator customPropertyValidator;

    @Autowired
    public EntityResourceV9Impl(ElementManagerFactory emf, SequenceGenerator sequenceGenerator,
                                ElementReaders readers, HiveIdGenerator hiveIdGenerator,
                                HueUtility hueUtility, EventService eventService,
                                MetadataUpdateDAO metadataUpdateDAO,
                                MetaModelRegistry registry, NavOptions options) {
        super(emf, sequenceGenerator, readers, hiveIdGenerator, hueUtility, eventService,
                metadataUpdateDAO);
        // The registry exists only to feed the validator; the class keeps no other reference to
        // it.
        CustomPropertyRegistry customPropertyRegistry = new CustomPropertyRegistryImpl(registry,
                options);
        this.hueUtility = hueUtility;
        customPropertyValidator = new CustomPropertyValidator(customPropertyRegistry);
    }

    @Override
    public Collection<? extends Entity> getEntitiesById(List<String> ids) {

        // A null id list is treated as empty, so Sets.newHashSet below gets a list rather than
        // null.
        if (ids == null) {
            ids = Collections.emptyList();
        }

        try (ElementManager em = emf.createElementManager()) {
            em.begin(false);
            // Copying the ids into a HashSet drops duplicates, so an id sent twice is looked up
            // once.
            final Collection<? extends Entity> entities = em.findByLongIds(
                    PersistUtils.getLongIds(em, Sets.newHashSet(ids)));
            // One audit record is written per request, with no per-entity details, even when no
            // entity is found.
            AuditLogger.log(new AuditMessage(AuditEventType.METADATA, "fetchEntities", "", "",
                    PhaseInterceptorChain.getCurrentMessage(), new EntityAuditMessage(null, null,
                    null, null)));
            for (Entity entity : entities) {
                hueUtility.addHueLink(entity);
            }
            return entities;
        }
    }

    /**
     * Set the new attributes that may have changed.
     *
     * Sets mutable attributes in e for which there are changes in attrs.
     *
     * @param e the entity to change
     * @param attrs the attributes to apply
     */
    @Override
    protected void setEntityAttrs(Entity e, EntityUpdatableAttrs attrs) {
        // The parent applies its attributes first; the custom properties are handled only after
        // that.
        super.setEntityAttrs(e, attrs);
        Map<String, Map<String, Object>> props = attrs.getCustomProperties();
        // A null or empty map skips validation and goes to the else branch.
        if(MapUtils.isNotEmpty(props)) {
            String packageName, className;
            if (e instanceof GenericEntity) {
                // A GenericEntity takes its package and class from the request, so both must be
                // non-empty or checkArgument throws IllegalArgumentException before anything is
                // validated or stored.
                Preconditions.checkArgument(StringUtils.isNotEmpty(attrs.getPackageName()) &&
                        StringUtils.isNotEmpty(attrs.getClassName()));
                packageName = attrs.getPackageName();
                className = attrs.getClassName();
            } else {
                packageName = e.getPackageName();
                className = e.getMetaClassName();
            }
            // With no stored custom properties the whole map is validated; otherwise
            // validateChanges also receives the stored map so it can check the new values against
            // it.
            if (e.getCustomProperties() == null) {
                customPropertyValidator.validate(packageName, className, props);
            } else {
                customPropertyValidator.validateChanges(packageName, className, e.getCustomProperties(), props);
            }
            // The request's map replaces the stored one as a whole rather than being merged into
            // it.
            e.setCustomProperties(props);
        } else {
            // A request with no custom properties leaves the entity with an empty map, so any
            // stored custom properties are removed.
            e.setCustomProperties(Maps.<String, Map<String, Object>>newHashMap());
        }
    }

    @Override
    protected int getApiVersionNumber() {
        return 9;
    }

    /**
     * Gives subclasses the validator built in the constructor.
     */
    protected CustomPropertyValidator getCustomPropertyValidator() {
        return customPropertyValidator;
    }
}
