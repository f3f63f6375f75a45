package com.wellerix.nav.lineage;

/**
 * Fairly arbitrary options to be passed down to {@code LineageAction} objects to
 * control certain behaviors. The basic idea of options is to alter some
 * implementation detail, possibly without changing the output of the
 * lineage service. Options should follow the following guidelines:
 *
 * 1) Adding or removing an option should not cause the output of the lineage
 * service to change (at least in any meaningful way for callers of the lineage
 * service)
 * 2) Options should be integers to allow for quick comparison and to allow for
 * efficient manipulations using bitwise operators.
 */
public abstract class LineageOptions {
  /**
   * Private constructor: the class only holds constants and static helpers and cannot be
   * instantiated.
   */
  private LineageOptions() {}

  /**
   * All 64 bits are set, so isOptionSet returns true for every option and for any combination of
   * them.
   */
  public static final long ENABLE_ALL_OPTIONS = -1;

  // Common options
  public static final long SKIP_MERGE_DELETED_ELEMENTS_PROCESSOR = 1;
  public static final long SKIP_REMOVE_MR_PHYSICAL_ENDPOINT_PROCESSOR = 1L << 1;
  public static final long SKIP_REMOVE_USAGE_ENDPOINT_TYPES_PROCESSOR = 1L << 2;
  public static final long SKIP_REMOVE_UNCONNECTED_GRAPH = 1L << 3;
  public static final long SKIP_REMOVE_DUPLICATE_LINKS = 1L << 4;
  /**
   * Add INSTANCE_OF links between input/output entities and their equivalent
   * template nodes depending on the node type.
   */
  public static final long SKIP_ADD_INSTANCE_OF_LINKS_TO_TEMPLATE = 1L << 5;
  /**
   * Add INSTANCE_OF links from workflow instances to template entities
   * that are also part of the graph.
   */
  public static final long SKIP_PROPAGATE_TEMPLATE_LINK_TO_INSTANCE = 1L << 6;
  /**
   * Add CHILDREN relations between directories and files based on URIs.
   * For example: if an HDFS directory was deleted but there were files
   * which were in it but were not deleted, add a parent relation from
   * these files to their parent directory.
   */
  public static final long SKIP_ADD_FILE_DIRECTORY_RELATIONS = 1L << 8;

  // Skip NavOptimizeForDisplay steps
  public static final long SKIP_DROP_PHYSICAL_EDGE_ENDPOINTS = 1L << 15;
  public static final long SKIP_DROP_UNCONNECTED_CHILDREN = 1L << 16;
  public static final long SKIP_MULTIPLE_LOGICAL_ENDS = 1L << 17;
  /**
   * Bit positions are not in declaration order: bits 7, 9, 10 and 11 sit among the higher ones. A
   * new option needs a bit no other constant uses, or the two options become indistinguishable.
   */
  public static final long SKIP_DROP_OPERATION_STEP = 1L << 7;
  public static final long SKIP_DROP_DELETED_ENTITIES_STEP = 1L << 11;
  public static final long SKIP_PURGE_CHILDREN_STEP = 1L << 9;
  public static final long SKIP_PURGE_NODES_ABOVE_CAPACITY_STEP = 1L << 10;

  // Traverse elements for control flow processing.
  public static final long ADD_CONTROL_FLOW_TRAVERSAL = 1L << 12;

  // Skip traversing partitions and operations from a traversed node
  public static final long SKIP_TRAVERSE_LATEST_PARTITION = 1L << 13;
  public static final long SKIP_TRAVERSE_LATEST_OPERATION = 1L << 14;

  /**
   * Returns true if a given option is set in some lineage options.
   */
  public static boolean isOptionSet(long lineageOptions, long option) {
    // Every bit of option must be present, so a mask of several options is set only when all of
    // them are. An option of 0 always counts as set.
    return (lineageOptions & option) == option;
  }

  public static boolean isOptionSet(LineageContext context, long option) {
    return isOptionSet(context.getLineageOptions(), option);
  }

  public static boolean isOptionNotSet(LineageContext context, long option) {
    return !isOptionSet(context, option);
  }
}
