package com.wellerix.nav.pig.parser;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.pig.newplan.Operator;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;

/**
 * The context for the NavLogicalPlanVisitor. This is used to pass around data
 * and information between all the different sub classes.
 * This class also contains all the information that is scoped in its lifetime.
 */
/* package */class NavLogicalPlanVisitorContext {
  private final PigIdGenerator pigIdGenerator;
  private final String scriptId;
  private final Long resourceId;
  private final ElementManager em;
  private final RelationManager rm;
  private final PigOperationExecution ownerInst;
  private final SequenceGenerator sequenceGenerator;
  private final Set<LogicalRelationalOperator> traversedLogicalOperators;
  private final String defaultFsUrl;
  private final String hdfsWorkingDir;
  private final String extractorRunId;
  /**
   * This hash multimap is populated by the visitor classes. The definition of
   * this data structure is the following: for each id of LogicalRelationalOperator there is a list of mappings
   * (hdfsResourecId : NodeId) to an operation which is not itself.
   */
  private final HashMultimap<String, String> dataFlowRelations;
  private final Map<String, EntityType> identityToType;

  /**
   * Constructor for the context. This is used to pass around data and
   * information between all the different sub classes. This class also contains
   * all the information that is scoped in its lifetime.
   *
   * @param pigIdGenerator The pigIdGenerator
   * @param sequenceGenerator The sequence generator
   * @param scriptId The pig script Id
   * @param resourceId The hdfs resource id (the repository id)
   * @param em The element manager
   * @param rm The relation manager
   * @param ownerInst The PigOperationExecution instance
   * for the script being parsed.
   * @param defaultFsUrl The default HDFS URL
   * @param hdfsWorkingDir The default HDFS working dir
   * @param extractorRunId The extractor run this parsing is part of
   */
  public NavLogicalPlanVisitorContext(
      PigIdGenerator pigIdGenerator,
      SequenceGenerator sequenceGenerator,
      String scriptId,
      Long resourceId,
      ElementManager em,
      RelationManager rm,
      PigOperationExecution ownerInst,
      String defaultFsUrl,
      String hdfsWorkingDir,
      String extractorRunId) {
    this.pigIdGenerator = pigIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.scriptId = scriptId;
    this.resourceId = resourceId;
    this.em = em;
    this.rm = rm;
    this.ownerInst = ownerInst;
    traversedLogicalOperators = Sets.newHashSet();
    this.defaultFsUrl = defaultFsUrl;
    this.hdfsWorkingDir = hdfsWorkingDir;
    this.extractorRunId = extractorRunId;
    dataFlowRelations = HashMultimap.create();
    identityToType = Maps.newHashMap();
  }

  public PigIdGenerator getPigIdGenerator() {
    return pigIdGenerator;
  }

  public String getScriptId() {
    return scriptId;
  }

  public Long getResourceId() {
    return resourceId;
  }

  public ElementManager getElementManager() {
    return em;
  }

  public RelationManager getRelationManager() {
    return rm;
  }

  public PigOperationExecution getOwnerInst() {
    return ownerInst;
  }

  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  public void addTraversedLogicalOperator(LogicalRelationalOperator operator) {
    traversedLogicalOperators.add(operator);
  }

  public boolean containsTraversedLogicalOperator(Operator operator) {
    return traversedLogicalOperators.contains(operator);
  }

  /**
   * Gets the hdfs default FS url.
   * @return The hdfs default FS url as a string
   */
  public String getDefaultFsUrl() {
    return defaultFsUrl;
  }

  public String getHdfsWorkingDir() {
    return hdfsWorkingDir;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  /**
   * An accessor to the multimap that is used to store all input relations
   * (keys) to their input resources.
   *
   * @return The multimap
   */
  public HashMultimap<String, String> getDataFlowRelations() {
    return dataFlowRelations;
  }

  /**
   * Gets the type of an entity (operator, field...)
   * from it's indentity.
   * @param id The identity.
   * @return the associated EntityType.
   */
  public EntityType getType(String id) {
    return identityToType.get(id);
  }

  /**
   * Asssociates an object or field to it's identity.
   * @param id The operator or field indentity Id.
   * @param type The entity type.
   */
  public void registerEntityType(String id, EntityType type) {
    identityToType.put(id, type);
  }
}
