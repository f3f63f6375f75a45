package com.wellerix.nav.maintenance.purge.common;

/**
 * Control graph deletion method behavior
 */
public class GraphDeleteOptions {

  /**
   * True if sub operation tree should also be deleted, false otherwise
   */
  private final boolean shouldProcessSubOperationTree;

  /**
   * True if delete incoming data flow relations into operation
   * executions, false otherwise.
   */
  private final boolean deleteIncomingDFRelsIntoOpEx;

  /**
   * True if delete outgoing data flow relations from  operation
   * executions, false otherwise.
   */
  private final boolean deletedOutgoingDFRelsFromOpEx;

  /**
   * True if delete controlflow relation that points to opex, false otherwise.
   */
  private final boolean deleteIncomingCFRelsIntoOpEx;

  /**
   * True if delete controlflow relation that points to sub operations, false otherwise.
   */
  private final boolean deleteIncomingCFRelsIntoSubOp;
  
  /**
   * True if delete data flow relation that points to sub operations, false otherwise.
   */
  private final boolean deleteIncomingDFRelsIntoSubOp;
  
  /**
   * True if it requires custom delete logic for the sub operation, false otherwise.
   */
  private final boolean customDeleteLogicForOpExeSubTree;


  private GraphDeleteOptions(Builder builder) {
    shouldProcessSubOperationTree = builder.shouldProcessSubOperationTree;
    deleteIncomingDFRelsIntoOpEx = builder.deleteIncomingDFRelsIntoOpEx;
    deletedOutgoingDFRelsFromOpEx = builder.deletedOutgoingDFRelsFromOpEx;
    deleteIncomingCFRelsIntoOpEx = builder.deleteIncomingCFRelsIntoOpEx;
    deleteIncomingCFRelsIntoSubOp = builder.deleteIncomingCFRelsIntoSubOp;
    deleteIncomingDFRelsIntoSubOp = builder.deleteIncomingDFRelsIntoSubOp;
    customDeleteLogicForOpExeSubTree = builder.customDeleteLogicForOpExeSubTree;
  }
  
  /**
   * A fresh builder deletes everything: every relation and sub-tree flag starts true and custom
   * sub-tree logic starts false. Callers only need to set the flags that differ from these
   * defaults.
   */
  public static Builder builder() {
    return new Builder();
  }
  
  /**
   * @return true if it requires custom delete logic for the sub operation
   */
  public boolean hasCustomDeleteLogicForOpExeSubTree() {
    return this.customDeleteLogicForOpExeSubTree;
  }
  
  /**
   * @return true if sub operation tree should also be deleted, false otherwise
   */
  public boolean shouldProcessSubOperationTree() {
    return this.shouldProcessSubOperationTree;
  }

  /**
   * @return true if delete incoming data flow relations into operation
   *         executions, false otherwise.
   */
  public boolean deleteIncomingDFRelsIntoOpEx() {
    return this.deleteIncomingDFRelsIntoOpEx;
  }

  /**
   * @return true if delete outgoing data flow relations from  operation
   *         executions, false otherwise.
   */
  public boolean deletedOutgoingDFRelsFromOpEx() {
    // The getter is spelled "deleted…" while its setter is setDeleteOutgoingDFRelsFromOpEx. Search
    // for both names when renaming.
    return this.deletedOutgoingDFRelsFromOpEx;
  }

  /**
   * @return true if delete controlflow relation that points to opex, false otherwise.
   */
  public boolean deleteIncomingCFRelsIntoOpEx() {
    return this.deleteIncomingCFRelsIntoOpEx;
  }
  
  /**
   * @return true if delete controlflow relation that points to sub operations, false otherwise.
   */
  public boolean deleteIncomingCFRelsIntoSubOp() {
    return this.deleteIncomingCFRelsIntoSubOp;
  }
  
  /**
   * @return true if delete data flow relation that points to sub operations, false otherwise.
   */
  public boolean deleteIncomingDFRelsIntoSubOp() {
    return this.deleteIncomingDFRelsIntoSubOp;
  }

  /**
   * Setters return the builder so calls can be chained. Call build() once all flags are set.
   */
  public static class Builder {
    private boolean shouldProcessSubOperationTree = true;
    private boolean deleteIncomingDFRelsIntoOpEx  = true;
    private boolean deletedOutgoingDFRelsFromOpEx = true;
    private boolean deleteIncomingCFRelsIntoOpEx  = true;
    private boolean deleteIncomingCFRelsIntoSubOp  = true;
    private boolean deleteIncomingDFRelsIntoSubOp  = true;
    private boolean customDeleteLogicForOpExeSubTree = false;
    
    /**
     * Each call creates a new, independent options object from the builder's current values.
     */
    public GraphDeleteOptions build() {
      return new GraphDeleteOptions(this);
    }
    
    /**
     * @param deleteIncomingDFRelsIntoOpEx True if incoming df relations
     *   into opex should be deleted.
     */
    public Builder setDeleteIncomingDFRelsIntoOpEx(boolean deleteIncomingDFRelsIntoOpEx) {
      this.deleteIncomingDFRelsIntoOpEx = deleteIncomingDFRelsIntoOpEx;
      return this;
    }

    /**
     * @param deletedOutgoingDFRelsFromOpEx True if delete outgoing data flow relations from 
     *         operation executions should be done.
     */
    public Builder setDeleteOutgoingDFRelsFromOpEx(boolean deletedOutgoingDFRelsFromOpEx) {
      this.deletedOutgoingDFRelsFromOpEx = deletedOutgoingDFRelsFromOpEx;
      return this;
    }

    /**
     * @param deleteIncomingCFRelsIntoOpEx True if delete controlflow relation that points to OpEx
     *         should be deleted.
     */
    public Builder setDeleteIncomingCFRelsIntoOpEx(boolean deleteIncomingCFRelsIntoOpEx) {
      this.deleteIncomingCFRelsIntoOpEx = deleteIncomingCFRelsIntoOpEx;
      return this;
    }
    
    /**
     * @param deleteIncomingCFRelsIntoSubOp True if controlflow relations that point to
     *         sub operations should be deleted.
     */
    public Builder setDeleteIncomingCFRelsIntoSubOp(boolean deleteIncomingCFRelsIntoSubOp) {
      this.deleteIncomingCFRelsIntoSubOp = deleteIncomingCFRelsIntoSubOp;
      return this;
    }
    
    /**
     * @param deleteIncomingDFRelsIntoSubOp True if data flow relations that point to
     *         sub operations should be deleted.
     */
    public Builder setDeleteIncomingDFRelsIntoSubOp(boolean deleteIncomingDFRelsIntoSubOp) {
      this.deleteIncomingDFRelsIntoSubOp = deleteIncomingDFRelsIntoSubOp;
      return this;
    }
    
    /**
     * @param customDeleteLogicForOpExeSubTree True if the sub operation requires custom
     *         delete logic.
     */
    public Builder setCustomDeleteLogicForOpExeSubTree(boolean customDeleteLogicForOpExeSubTree) {
      this.customDeleteLogicForOpExeSubTree = customDeleteLogicForOpExeSubTree;
      return this;
    }
    
    /**
     * @param shouldProcessSubOperationTree True if sub operation tree should be purged together
     */
    public Builder setShouldProcessSubOperationTree(
        boolean shouldProcessSubOperationTree) {
      this.shouldProcessSubOperationTree = shouldProcessSubOperationTree;
      return this;
    }
  }
}
