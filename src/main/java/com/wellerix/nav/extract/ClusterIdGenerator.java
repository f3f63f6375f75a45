package com.wellerix.nav.extract;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.nav.core.model.ClusterInstance;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Identities of clusters. An instance is keyed by the cluster's UUID, a template by its name and
 * environment.
 */
@Component
public class ClusterIdGenerator extends MD5IdGenerator {

  private final ElementManagerFactory emf;

  @Autowired
  public ClusterIdGenerator(ElementManagerFactory emf) {
    this.emf = emf;
  }

  /**
   * A cluster stored before its UUID was known keeps its identity (made from a null UUID), so that
   * it is not stored a second time under its UUID.
   */
  public String generateClusterInstanceIdentity(ApiCluster cluster) {
    Optional<String> nullUuidIdentity = getNullUuidClusterIdentityWithClusterName(
        cluster.getName());
    return nullUuidIdentity.isPresent() ? nullUuidIdentity.get()
        : generateIdentity(cluster.getUuid());
  }

  public String generateClusterTemplateIdentity(String name, String envName) {
    return generateIdentity(name, envName);
  }

  /**
   * The identity of the stored cluster instance that was made from a null UUID, if that instance
   * has the given name.
   */
  public Optional<String> getNullUuidClusterIdentityWithClusterName(String clusterName) {
    String identity = generateIdentity((String) null);
    ElementManager em = emf.createElementManager();
    try {
      Optional<Entity> stored = em.findById(identity);
      if (stored.isPresent() && stored.get() instanceof ClusterInstance
          && Objects.equal(stored.get().getName(), clusterName)) {
        return Optional.of(identity);
      }
      return Optional.absent();
    } finally {
      em.close();
    }
  }
}
