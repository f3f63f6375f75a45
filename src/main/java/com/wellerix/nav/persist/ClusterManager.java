/*
 * Finds or creates cluster instances and their templates, and answers queries about on-premises
 * clusters. Both findOrCreate methods normalise their input and call addClusterInternal. That
 * method looks the instance up in a cache: a new instance gets its instance, template and
 * instance-of relation in one transaction, while an existing one only has an end time or cluster
 * UUID filled in. Element and relation ids come from the shared SequenceGenerator. The on-premises
 * methods query templates by deployment type, then their instance-of relations, and read instance
 * ids from each relation's second endpoint.
 */
package com.wellerix.nav.persist;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.cdx.extractor.model.Cluster;
import com.wellerix.cdx.extractor.model.ClusterStatus;
import com.wellerix.nav.core.model.ClusterInstance;
import com.wellerix.nav.core.model.ClusterTemplate;
import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.utils.EntityCache;
import com.wellerix.nav.utils.Functions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * For either cluster extractor, handles creating clusters and their related entities if necessary.
 *
 * This handles creating the cluster instance, related ClusterTemplate, and the InstanceOfRelation
 * between the two.
 * This assumes that the identity of a cluster (instance and template) are distinct. The identity
 * for the cluster instance is passed in, but the identity for the cluster template is generated as
 * {@link ClusterIdGenerator#generateClusterTemplateIdentity(java.lang.String, java.lang.String)}.
 *
 * If a clusterInstance that exists is re-added with a status other than running, its end time
 * is set.
 */
@Component
@Named("clusterManagerMain")
public class ClusterManager {


  /**
   * Supplies element ids for new instances and templates and relation ids for new instance-of
   * relations; each id taken is used up even if the transaction later fails.
   */
  private SequenceGenerator sequenceGenerator;
  /**
   * Lookups by identity go through these caches, built on the same ElementManagerFactory, so an
   * instance or template already known is reused rather than recreated.
   */
  private EntityCache<ClusterInstance> instanceCache;
  private EntityCache<ClusterTemplate> templateCache;

  /** When creating ElementManager/RelationManager, they are all part of the same Transaction.
   * This is just a facility for that. */
  private TransactionFactory transactionFactory;
  /**
   * Derives template identities from a cluster name and an environment name, and permanent
   * instance identities from an ApiCluster.
   */
  private final ClusterIdGenerator clusterIdGenerator;

  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;

  @Autowired
  public ClusterManager(ElementManagerFactory emf, RelationManagerFactory rmf,
      SequenceGenerator sequenceGenerator, ClusterIdGenerator clusterIdGenerator) {
    this.transactionFactory = new TransactionFactory(emf, rmf);
    this.sequenceGenerator = sequenceGenerator;
    this.instanceCache = new EntityCache<ClusterInstance>(emf, 50, 600);
    this.templateCache = new EntityCache<ClusterTemplate>(emf, 10, 600);
    this.clusterIdGenerator = clusterIdGenerator;
    this.emf = emf;
    this.rmf = rmf;
  }


  public Optional<ClusterTemplate> fetchClusterTemplate(Cluster cluster) {
    // Altus names may arrive as CRNs, so both are reduced to a plain name first, the same way
    // findOrCreateTransientCluster reduces them before the template identity is built.
    String altusClusterName = getNameFromPossibleCRN(cluster.getAltusClusterName());
    String altusEnvName = getNameFromPossibleCRN(cluster.getEnvName());
    return templateCache.get(clusterIdGenerator.generateClusterTemplateIdentity(altusClusterName, altusEnvName));
  }

  public Optional<ClusterTemplate> fetchClusterTemplate(ApiCluster cluster) {
    // Permanent clusters have no environment, so null is passed, matching the null envName that
    // findOrCreatePermanentCluster uses.
    return templateCache.get(clusterIdGenerator.generateClusterTemplateIdentity(cluster.getName(), null));
  }




  private static boolean isCRN(String crn) {
    // Both a slash and a colon must be present; a string with only one of them is returned
    // unchanged by getNameFromPossibleCRN. A null argument throws a NullPointerException here.
    return crn.contains("/") && crn.contains(":");
  }

  /**
   * Algorithm:
   * * Strip @ the last slash
   * * Split at colon
   * * Choose the last part of the colon-split
   */
  public static String getNameFromPossibleCRN(String possibleCrn) {
    // Example: for "a:b:c/d" the text before the last slash is "a:b:c", splitting on colons gives
    // a, b and c, and "c" is returned; for "a/b:c" the text before the slash is "a", so "a" is
    // returned.
    if (isCRN(possibleCrn)) {
      String resourceId = possibleCrn.substring(0, possibleCrn.lastIndexOf("/"));
      String[] parts = resourceId.split(":");
      return parts[parts.length-1];
    } else {
      return possibleCrn;
    }
  }

  public ClusterInstance findOrCreateTransientCluster(Cluster cluster, Long clusterSourceId,
      String extractionRunId) {

    String altusClusterName = getNameFromPossibleCRN(cluster.getAltusClusterName());
    String altusEnvName = getNameFromPossibleCRN(cluster.getEnvName());

    // The instance identity is the CDX id, while the instance name appends the current instant to
    // the Altus cluster name; the template is keyed by the plain cluster name and environment.
    return addClusterInternal(cluster.getCdxId(),
        altusClusterName,
        altusClusterName + ":" + Instant.now(),
        altusEnvName,
        cluster.getStatus(),
        DeploymentType.ALTUS,
        clusterSourceId, extractionRunId,
        cluster.getCmUuid(),
        cluster
    );
  }

  public ClusterInstance findOrCreatePermanentCluster(ApiCluster cluster,
      Long clusterSourceId, String extractionRunId) {

    String clusterUuid = cluster.getUuid();
    // Permanent clusters are always passed as RUNNING, so this path never sets an end time, and
    // with no CDX cluster none of the Altus fields are filled.
    return addClusterInternal(
        clusterIdGenerator.generateClusterInstanceIdentity(cluster),
        cluster.getName(),
        cluster.getName(),
        null,
        ClusterStatus.RUNNING,
        DeploymentType.ONPREMISES,
        clusterSourceId, extractionRunId,
        clusterUuid,
        null
    );
  }

  /**
   * Handles adding all aspects of a cluster if necessary, such as the instance,
   * cluster template and relationship.
   *
   * - If the cluster instance already exists, then we only update its end time and missing
   *   cluster uuid.
   * - If the instance does not exist, then we must add the relation, instance, and the template
   *   if it does not exist yet.
   */
  @VisibleForTesting ClusterInstance addClusterInternal(
      String clusterInstanceIdentity,
      String clusterTemplateName,
      String clusterName,
      String envName,
      ClusterStatus status,
      DeploymentType deploymentType,
      Long clusterSourceId,
      String extractionRunId,
      String clusterUuid,
      Cluster cdxCluster) {

    try (Transaction trans = createTransaction()) {



      trans.begin();

      Optional<ClusterInstance> clusterInstance = instanceCache.get(clusterInstanceIdentity);

      // An existing instance is only re-added when it changes. Its template and relation are not
      // checked again. The end time is set the first time a non-running status is seen.
      if (clusterInstance.isPresent()) {
        if (status != ClusterStatus.RUNNING && clusterInstance.get().getEndTime() == null) {
          clusterInstance.get().setEndTime(Instant.now());
          trans.add(clusterInstance.get(), true);
        }

        // Only a missing UUID is filled, and an existing one is never replaced; if both the end
        // time and the UUID change, the instance is added to the transaction twice.
        if (clusterInstance.get().getClusterUuid() == null) {
          clusterInstance.get().setClusterUuid(clusterUuid);
          trans.add(clusterInstance.get(), true);
        }

      } else {
        // then there is no ClusterInstance.  We must create ClusterInstance, ClusterTemplate as
        // well as the relation.
        clusterInstance = Optional.of(createClusterInstance(clusterInstanceIdentity, clusterName,
            clusterSourceId, extractionRunId, clusterUuid, cdxCluster));
        // A cluster first seen in a non-running state gets its create time and end time at nearly
        // the same moment.
        if (status != ClusterStatus.RUNNING) {
          clusterInstance.get().setEndTime(Instant.now());
        }
        trans.add(clusterInstance.get(), false);

        // make cluster template
        String templateIdentity = clusterIdGenerator.generateClusterTemplateIdentity(clusterTemplateName, envName);
        // Several instances with the same name and environment share one template identity, so
        // only the first such instance creates the template and later ones just link to it.
        Optional<ClusterTemplate> clusterTemplate =
            templateCache.get(templateIdentity);
        if (!clusterTemplate.isPresent()) {
          clusterTemplate = Optional.of(createClusterTemplate(templateIdentity, clusterTemplateName,
              envName, deploymentType, clusterSourceId, extractionRunId));

          trans.add(clusterTemplate.get(), false);
        }

        // Built only for a new instance, using the ids that the instance and the template already
        // hold, whether the template was found or just created.
        Relation instanceOfRelation = createClusterInstanceOfRelation(clusterInstance.get(),
            clusterTemplate.get(), clusterSourceId, extractionRunId);
        trans.add(instanceOfRelation, false);
      }

      trans.softCommit();

      return clusterInstance.get();
    }
  }

  @VisibleForTesting
  Transaction createTransaction() {
    return transactionFactory.createTransaction();
  }

  private ClusterInstance createClusterInstance(String clusterInstanceIdentity, String clusterName,
                                                Long clusterSourceId, String extractionRunId,
                                                String clusterUuid, Cluster cdxCluster) {
    // Takes a new element id from the sequence generator; the identity string stays the cache key,
    // while this numeric id is what relations point at.
    ClusterInstance instance = new ClusterInstance(clusterInstanceIdentity,
        sequenceGenerator.getNextElementId(), clusterName, clusterUuid);

    instance.setCreateTime(Instant.now());
    instance.setSourceId(clusterSourceId);
    instance.setExtractorRunId(extractionRunId);

    // Only transient clusters pass a CDX cluster, so only they get the Altus CRNs, owner, types
    // and region; the CRNs are stored as received, before any name reduction.
    if (cdxCluster != null) {
      instance.setAltusEnvCrn(cdxCluster.getEnvName());
      instance.setAltusClusterCrn(cdxCluster.getAltusClusterName());
      instance.setOwner(cdxCluster.getAltusClusterOwner());
      instance.setAltusClusterType(cdxCluster.getAltusClusterType());
      instance.setAltusWorkerInstanceType(cdxCluster.getAltusInstanceTypeWorker());
      instance.setAltusComputeWorkerInstanceType(cdxCluster.getAltusInstanceTypeComputeWorker());
      instance.setAltusAwsRegion(cdxCluster.getAltusAwsRegion());
    }

    return instance;
  }

  private ClusterTemplate createClusterTemplate(String clusterIdentity, String clusterTemplateName, String envName,
                                            DeploymentType deploymentType, Long clusterSourceId,
                                            String extractionRunId) {
    ClusterTemplate template = new ClusterTemplate(clusterIdentity,
        sequenceGenerator.getNextElementId(), clusterTemplateName, envName, deploymentType);
    template.setSourceId(clusterSourceId);
    template.setExtractorRunId(extractionRunId);

    return template;
  }

  private Relation createClusterInstanceOfRelation(ClusterInstance instance, ClusterTemplate template,
                                                  Long clusterSourceId, String extractionRunId) {
    // The template and the instance are set by their numeric ids; the on-premises queries below
    // read templates from endpoint 1 and instances from endpoint 2.
    InstanceOfRelation.Builder<?> instanceOfBuilder = InstanceOfRelation.builder()
        .id(sequenceGenerator.getNextRelationId())

        .instanceId(instance.getId())
        .instanceType(instance.getType())

        .sourceType(SourceType.CLUSTER)

        .templateId(template.getId())
        .templateType(template.getType())

        .extractorRunId(extractionRunId)

        .sourceId(clusterSourceId);

    return instanceOfBuilder.build();
  }

  /**
   * Returns all cluster ids in Navigator that are on-premises.
   */
  public ImmutableSet<Long> getOnPremClusterInstanceIds() {
    Map<ClusterTemplate, Set<? extends Relation>> onPremClusterTemplateToInstanceRelationsMap =
        getOnPremClusterTemplateToInstanceRelationsMap();

    // The first step flattens the per-template relation sets into one sequence, the second expands
    // each relation into its endpoint-2 ids, and toSet drops duplicates; with no on-premises
    // templates the result is empty.
    ImmutableSet<Long> onPremClusterIds = FluentIterable
        .from(onPremClusterTemplateToInstanceRelationsMap.values())
        .transformAndConcat(//flatten
            new Function<Set<? extends Relation>, Iterable<? extends Relation>>() {
              @Override
              public Iterable<? extends Relation> apply(Set<? extends Relation> input) {
                return input;
              }
            })
        .transformAndConcat(//get ids
            Functions.getEpd2Ids(Relation.RelationshipRole.ENDPOINT2))
        .toSet();

    return onPremClusterIds;
  }

  public Map<Long, String> getOnPremClusterInstanceIdToClusterNameMap() {
    Map<ClusterTemplate, Set<? extends Relation>>  onPremClusterTemplateToInstanceRelationsMap =
        getOnPremClusterTemplateToInstanceRelationsMap();

    Map<Long, String> map = Maps.newHashMap();
    Set<Map.Entry<ClusterTemplate, Set<? extends Relation>>> entrySet = onPremClusterTemplateToInstanceRelationsMap.entrySet();

    // Each endpoint-2 id is mapped to its template's name; if one id appears under two templates,
    // whichever the HashMap iteration reaches last wins.
    for (Map.Entry<ClusterTemplate, Set<? extends Relation>> entry : entrySet) {

      String clusterName = entry.getKey().getName();
      Set<? extends Relation> relations = entry.getValue();
      for (Relation relation : relations) {
        Collection<Long> endPointIds = relation.getEndPointIds(
            Relation.RelationshipRole.ENDPOINT2);

        for (Long id : endPointIds) {
          map.put(id, clusterName);
        }
      }

    }
    return map;
  }

  /**
   * Returns a map from each on-premises cluster template to its instance-of relations
   * to cluster instances.
   */
  public Map<ClusterTemplate, Set<? extends Relation>> getOnPremClusterTemplateToInstanceRelationsMap() {
    Collection<ClusterTemplate> onPremClusterTemplates = getOnPremClusterTemplates();

    Map<ClusterTemplate, Set<? extends Relation>> map = Maps.newHashMap();

    // One relation query runs per template, filtered by that template's id as endpoint 1; a
    // template with no instances maps to an empty set.
    RelationManager rm = rmf.createRelationManager();
    for (ClusterTemplate clusterTemplate : onPremClusterTemplates) {
      Filter relFilter = getClusterTemplate2InstanceRelationQuery(Lists.newArrayList(clusterTemplate.getId()));
      Iterable<? extends Relation> relations = rm.query(relFilter);

      ImmutableSet<? extends Relation> relSet = FluentIterable.from(relations)
          .toSet();
      map.put(clusterTemplate, relSet);
    }

    return map;
  }


  public Collection<ClusterTemplate> getOnPremClusterTemplates() {
    Filter q = getOnPremClusterTemplatesQuery();
    ElementManager em = emf.createElementManager();

    // Each result is cast to ClusterTemplate, so the deployment-type filter must match only
    // templates; the results are collected into a set.
    return FluentIterable.from(em.query(q))
        .transform(new Function<Entity, ClusterTemplate>() {
          @Override
          public ClusterTemplate apply(Entity input) {
            return (ClusterTemplate) input;
          }
        })
        .toSet();
  }

  private Filter getOnPremClusterTemplatesQuery() {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    return q.deploymentType.eq(DeploymentType.ONPREMISES);
  }

  private Filter getClusterTemplate2InstanceRelationQuery(Collection<Long> onPremClusterTemplateIds) {
    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    // Matches relations of type INSTANCE_OF whose endpoint-1 id is in the given list; the one
    // caller passes a single template id.
    return rq.ep1Ids.in(onPremClusterTemplateIds)
        .and(rq.type.eq(Relation.RelationshipType.INSTANCE_OF));
  }
}
