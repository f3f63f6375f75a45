package com.wellerix.nav.lineage.actions;

/**
 * Any implementation of {@code LineageAction} which implement this interface may
 * be executed more than once.
 */
public interface RepeatableAction {
}
