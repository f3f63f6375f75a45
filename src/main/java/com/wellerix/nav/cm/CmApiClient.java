package com.wellerix.nav.cm;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.ApiRootResource;
import com.wellerix.api.ClouderaManagerClientBuilder;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiBatchRequest;
import com.wellerix.api.model.ApiBatchRequestElement;
import com.wellerix.api.model.ApiBatchResponseElement;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v4.RootResourceV4;
import com.wellerix.api.v6.RootResourceV6;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Atomics;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.jaxrs.ext.multipart.InputStreamDataSource;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client for getting information about a Cloudera Manager instance. This client
 * is thread-safe for getting information about clusters and services through the
 * {@link #getClusters()} and {@link #getServices(ApiCluster)} methods.
 */
public class CmApiClient implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(CmApiClient.class);
  /**
   * Filled with roleName and sent through the v6 batch resource, not as a direct request.
   */
  private static final String KRB_PRINCIPALS_URI =
      "/api/v6/cm/service/roles/%s/kerberosPrincipals";

  /**
   * Lazily filled caches. Each holds the first value stored and is never refreshed, so later
   * changes in Cloudera Manager are not seen by this instance.
   */
  private final AtomicReference<List<ApiHost>> hosts;
  private final AtomicReference<List<ApiCluster>> clusters;
  private final AtomicReference<RolePrincipals> principals;
  private final ConcurrentMap<String, Collection<ApiService>> services;
  private final ConcurrentMap<String, Collection<ApiRole>> roles;
  private final ConcurrentMap<String, ApiRole> mgmtRoles;
  private final ConcurrentMap<String, ApiConfigList> configs;
  private final ApiRootResource client;
  private final RootResourceV4 rootV4;
  private final RootResourceV6 root;
  private final String roleName;

  /**
   * A plain field, unlike the other caches, so concurrent first calls to getManagementService may
   * each read the service from the server.
   */
  private ApiService mgmtService = null;

  public CmApiClient(String cmUrl, String cmUser, String cmPasswd, String roleName)
  throws IOException {
    this(cmUrl, cmUser, cmPasswd, roleName, null);
  }

  public CmApiClient(String cmUrl, String cmUser, String cmPasswd, String roleName,
      TrustManagerProvider trustManagerProvider) throws IOException {
    client = new ClouderaManagerClientBuilder().withBaseURL(new URL(cmUrl))
        .withUsernamePassword(cmUser, cmPasswd).withTrustManagers(trustManagerProvider == null ?
            null : trustManagerProvider.getTrustManagers()).build();
    rootV4 = client.getRootV4();
    root = client.getRootV6();

    clusters = Atomics.newReference();
    hosts = Atomics.newReference();
    configs = Maps.newConcurrentMap();
    services = Maps.newConcurrentMap();
    roles = Maps.newConcurrentMap();
    mgmtRoles = Maps.newConcurrentMap();
    principals = Atomics.newReference();
    this.roleName = roleName;
  }

  /**
   * Load and return the list of clusters from Cloudera Manager. The list is fetched
   * lazily, on the first access, and not refreshed after that.
   */
  public Collection<ApiCluster> getClusters() {
    if (clusters.get() == null) {
      ApiClusterList list = rootV4.getClustersResource().readClusters(null);
      // If another thread stored a list first, that list is kept and this one is dropped, so every
      // caller sees the same list.
      clusters.compareAndSet(null, list.getClusters());
    }
    return clusters.get();
  }

  /**
   * Load and return the list of services configured in a cluster.
   */
  public Collection<ApiService> getServices(ApiCluster cluster) {
    Collection<ApiService> list = services.get(cluster.getName());
    if (list == null) {
      list = rootV4.getClustersResource().getServicesResource(cluster.getName())
          .readServices(DataView.FULL).getServices();
      // Keyed by cluster name. A concurrent caller's list may win; the stored one is returned.
      list = putIfAbsent(services, cluster.getName(), list);
    }
    return list;
  }

  /**
   * Loads the services of the named cluster into the cache, unless they are there already.
   */
  public void initializeTheDataForCluster(String clusterName) {
    if (!services.containsKey(clusterName)) {
      putIfAbsent(services, clusterName, rootV4.getClustersResource()
          .getServicesResource(clusterName).readServices(DataView.FULL).getServices());
    }
  }

  /**
   * Gets the services of a given type in the named cluster, or an empty list if none match.
   */
  public Collection<ApiService> getServicesByType(String clusterName, String serviceType) {
    initializeTheDataForCluster(clusterName);
    Collection<ApiService> ret = Lists.newArrayList();
    for (ApiService service : services.get(clusterName)) {
      if (serviceType.equals(service.getType())) {
        ret.add(service);
      }
    }
    return ret;
  }

  /**
   * Reads a user of the server with its sign-in roles.
   */
  public ApiUser2 getUser(String userName) {
    return rootV4.getUsersResource().readUser2(userName);
  }

  /**
   * Helper to read the management service for the server.
   */
  public ApiService getManagementService() {
    if (mgmtService == null) {
      mgmtService = rootV4.getClouderaManagerResource().getMgmtServiceResource()
          .readService();
    }
    return mgmtService;
  }

  /**
   * Looks up an {@link ApiHost} instance by ID. If no host with such an ID is
   * found, {@code null} is returned.
   */
  public ApiHost getHostById(String id) {
    if (hosts.get() == null) {
      ApiHostList list =  rootV4.getHostsResource().readHosts(DataView.FULL);
      hosts.compareAndSet(null, list.getHosts());
    }

    // A linear scan over all hosts. A null id throws NullPointerException here.
    for (ApiHost host : hosts.get()) {
      if (id.equals(host.getHostId())) {
        return host;
      }
    }
    return null;
  }

  /**
   * Get a configuration value from a role.
   */
  public String getRoleConfig(ApiRole role, String configName) {
    // Config lists are cached under the class simple name plus the object name, e.g. "ApiRole:r1".
    ApiConfigList list = getConfig(role, role.getName());
    if (list == null) {
      // A role whose service reference has no cluster name is read from the management service.
      if (role.getServiceRef().getClusterName() == null) {
        list = rootV4.getClouderaManagerResource().getMgmtServiceResource()
            .getRolesResource().readRoleConfig(role.getName(), DataView.FULL);
      } else {
        list = rootV4.getClustersResource()
          .getServicesResource(role.getServiceRef().getClusterName())
          .getRolesResource(role.getServiceRef().getServiceName())
          .readRoleConfig(role.getName(), DataView.FULL);
      }
      list = setConfig(role, role.getName(), list);
    }

    for (ApiConfig cfg : list) {
      if (configName.equals(cfg.getName())) {
        // A null value falls back to the default. If both are null, the result is null, the same
        // as for an unknown name.
        return cfg.getValue() != null ? cfg.getValue() : cfg.getDefaultValue();
      }
    }

    return null;
  }

  /**
   * Get a configuration value from a service.
   */
  public String getServiceConfig(ApiService service, String configName) {
    ApiConfigList list = getConfig(service, service.getName());
    if (list == null) {
      list = rootV4.getClustersResource()
          .getServicesResource(service.getClusterRef().getClusterName())
          .readServiceConfig(service.getName(), DataView.FULL);
      list = setConfig(service, service.getName(), list);
    }

    for (ApiConfig cfg : list) {
      if (configName.equals(cfg.getName())) {
        return cfg.getValue() != null ? cfg.getValue() : cfg.getDefaultValue();
      }
    }

    return null;
  }

  /**
   * Gets the roles for a service of a given type.
   *
   * @param service Service to get the roles from.
   * @param type Role type to look for.
   * @return A collection of roles, or an empty list if none match.
   */
  public Collection<ApiRole> getRolesByType(ApiService service, String type) {
    // The full role list is cached per service name and filtered by type on every call.
    Collection<ApiRole> list = roles.get(service.getName());
    if (list == null) {
      list = rootV4.getClustersResource()
          .getServicesResource(service.getClusterRef().getClusterName())
          .getRolesResource(service.getName())
          .readRoles().getRoles();
      list = putIfAbsent(roles, service.getName(), list);
    }

    // A new list on each call, so callers may change it without touching the cache.
    Collection<ApiRole> ret = Lists.newArrayList();
    for (ApiRole role : list) {
      if (type.equals(role.getType())) {
        ret.add(role);
      }
    }
    return ret;
  }

  /**
   * Gets an instance of management service role by type.
   */
  public ApiRole getMgmtRoleByType(String roleType) {
    Preconditions.checkArgument(roleType != null);
    // An absent type causes a full re-read of the management roles on every call. putIfAbsent
    // keeps only the first role listed for each type.
    if (mgmtRoles.get(roleType) == null) {
      List<ApiRole> roles = rootV4.getClouderaManagerResource()
          .getMgmtServiceResource().getRolesResource().readRoles().getRoles();
      for (ApiRole role : roles) {
        mgmtRoles.putIfAbsent(role.getType(), role);
      }
    }
    return mgmtRoles.get(roleType);
  }

  /**
   * Get a client Hadoop configuration for the give service.
   */
  public HadoopConfiguration getClientConfig(ApiCluster cluster, ApiService service)
  throws IOException {
    InputStreamDataSource ids = rootV4.getClustersResource()
        .getServicesResource(cluster.getName())
        .getClientConfig(service.getName());
    // The whole archive is read into memory before it is parsed.
    InputStream in = ids.getInputStream();
    byte[] confArchive;
    try {
      confArchive = IOUtils.toByteArray(in);
    } finally {
      in.close();
    }
    return new HadoopConfiguration(confArchive);
  }

  /**
   * Get an input stream with the content of the given configuration file for the
   * given service role.
   */
  public InputStream getRoleConfigFile(ApiRole role, String fileName)
  throws IOException {
    // The caller owns the returned stream and must close it.
    return rootV4.getClustersResource()
        .getServicesResource(role.getServiceRef().getClusterName())
        .getRolesResource(role.getServiceRef().getServiceName())
        .getProcessesResource(role.getName())
        .getConfigFile(fileName).getInputStream();
  }

  /**
   * Get auditinfo.
   */
  public List<ApiAudit> getAudits(String query, Instant startTime, Instant endTime,
      Integer limit, Integer offset) {
    // Times are sent as epoch milliseconds. A null start is omitted, and a null end becomes "now".
    String startTimeString = startTime == null ? null : Long.toString(startTime
        .getMillis());
    String endTimeString = endTime == null ? "now" : Long
        .toString(endTime.getMillis());
    return rootV4.getAuditsResource().readAudits(limit, offset, startTimeString,
        endTimeString, query).getAudits();
  }

  /**
   * Finds a service in the cluster by exact name. Throws IllegalStateException if there is none;
   * service is used only in the message.
   */
  public ApiService findDependency(ApiCluster cluster, ApiService service,
      String dependencyName) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(dependencyName));
    for (ApiService svc : getServices(cluster)) {
      if (dependencyName.equals(svc.getName())) {
        return svc;
      }
    }
    throw new IllegalStateException(String.format(
        "Unable to find dependency service '%s' for service '%s'.", dependencyName,
        service.getName()));

  }

  /**
   * Returns the Kerberos principals for the role findable by the roleName configured in
   * this instance. This is a utility method for getting the map fetched by
   * {@link #fetchKerberosPrincipals()} below.
   */
  public Map<String, String> getKerberosPrincipals() {
    // Concurrent first calls may both fetch; compareAndSet keeps the first result.
    if (principals.get() == null) {
      fetchKerberosPrincipals();
    }
    // Empty when no roleName was configured.
    return principals.get().principals;
  }

  /**
   * Returns the Kerberos keytab file for the role findable by the roleName configured
   * in this instance. This is a utility method for returning the data fetched by
   * {@link #fetchKerberosPrincipals()} below.
   */
  public byte[] getKerberosKeytab() {
    if (principals.get() == null) {
      fetchKerberosPrincipals();
    }
    // Null when no roleName was configured, since nothing sets keytab in that case.
    return principals.get().keytab;
  }

  @Override
  public void close() {
    ClouderaManagerClientBuilder.closeClient(client);
  }

  /**
   * Looks up in the config cache for an object by name and type.
   *
   * @return The config list if exists.  null otherwise.
   */
  private ApiConfigList getConfig(Object o, String name) {
    String key = o.getClass().getSimpleName() + ":" + name;
    return configs.get(key);
  }

  /**
   * Sets the config for an object in the config cache. Only the initial call per
   * object + name pair is cached, so if the cache already contains an entry for
   * the given params, the cache is not updated.
   *
   * @return The config that was stored in the cache.
   */
  private ApiConfigList setConfig(Object o, String name, ApiConfigList config) {
    String key = o.getClass().getSimpleName() + ":" + name;
    return putIfAbsent(configs, key, config);
  }

  /**
   * Puts an element in the concurrent cache and returns the object that is actually
   * stored in the cache (in case of a concurrent call).
   */
  private <K, V> V putIfAbsent(ConcurrentMap<K, V> map, K key, V val) {
    // ConcurrentMap.putIfAbsent returns the existing value, or null if val was stored.
    V old = map.putIfAbsent(key, val);
    return (old != null) ? old : val;
  }

  /**
   * Fetches from the cm service the kerberos principals for the role findable
   * by `roleName`. If no role name was provided when building this instance,
   * this method will exit with an empty principals map.
   */
  private void fetchKerberosPrincipals() {
    // An empty map is cached so later calls do not retry. keytab stays null.
    if (roleName == null) {
      LOG.warn("Not fetching kerberos data from CM due to no role name configured.");
      RolePrincipals principals = new RolePrincipals();
      principals.principals = Maps.newHashMap();
      this.principals.compareAndSet(null, principals);
      return;
    }

    String uri = String.format(KRB_PRINCIPALS_URI, roleName);

    ApiBatchRequestElement req = new ApiBatchRequestElement();
    req.setMethod(ApiBatchRequestElement.HTTPMethod.GET);
    req.setUrl(uri);

    // Throws if the batch response holds zero elements or more than one.
    ApiBatchResponseElement res = Iterables.getOnlyElement(root.getBatchResource()
        .execute(new ApiBatchRequest(Collections.singletonList(req))));

    // A non-200 status leaves the cache empty, so the next getter call fetches again.
    if (res.getStatusCode() != Response.Status.OK.getStatusCode()) {
      throw new WebApplicationException(res.getStatusCode());
    }

    RolePrincipals principals;
    try {
      // The response is a JSON string mapped onto the principals and keytab fields.
      principals = new ApiObjectMapper().readValue((String) res.getResponse(),
          RolePrincipals.class);
    } catch (IOException ioe) {
      // Wraps the checked IOException in an unchecked exception.
      throw Throwables.propagate(ioe);
    }

    this.principals.compareAndSet(null, principals);
  }

  /**
   * Public fields so ApiObjectMapper can fill them from the response JSON.
   */
  private static class RolePrincipals {

    public Map<String, String> principals;
    public byte[] keytab;

  }

}
