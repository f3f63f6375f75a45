package com.wellerix.nav.api;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.persistence.relational.TestConfiguration;
import com.wellerix.nav.utils.MD5IdGenerator;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * REST API tests through the beans the program joins: RootResourceImpl, its rootResourceVn
 * locators and the resource beans, over an embedded Solr and the "mem" database. The user holds
 * every authority the API checks unless a test sets others.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({
    @ContextConfiguration(classes = {DataSourceConfiguration.class, TestConfiguration.class}),
    @ContextConfiguration(locations = {"classpath:spring-test-embedded-solr.xml"}),
    @ContextConfiguration(locations = {"classpath:spring-test-api.xml"})
})
public abstract class ApiTestBase extends BaseIntegrationTest {
  protected static final String[] ALL = {"AUTH_READ_METADATA", "AUTH_READ_LINEAGE",
      "AUTH_WRITE_CUSTOM_METADATA", "AUTH_WRITE_MANAGED_METADATA", "AUTH_WRITE_CUSTOM_MODELS",
      "AUTH_DEBUG", "AUTH_READ_POLICY_EVENTS"};

  @Inject
  protected RootResource root;

  @Before
  public void setUp() {
    signIn(ALL);
    // the base test empties the store after registering the sources; the API looks them up there
    for (Source source : sources.values()) {
      em.persist(source, false);
    }
    em.commit();
    em.begin(true);
  }

  protected void signIn(String... authorities) {
    User user = new User("admin", "", AuthorityUtils.createAuthorityList(authorities));
    SecurityContextHolder.getContext().setAuthentication(
        new UsernamePasswordAuthenticationToken(user, "", user.getAuthorities()));
  }

  @After
  public void signOut() {
    SecurityContextHolder.clearContext();
  }

  /** An HDFS file as the extractor stores it. */
  protected FSEntity file(String path) {
    FSEntity file = new FSEntity(path, EntityType.FILE, sources.get(SourceType.HDFS),
        MD5IdGenerator.generateIdentity(path), sequenceGenerator.getNextElementId());
    file.setParentPath(path.substring(0, path.lastIndexOf('/')));
    file.setOriginalName(path.substring(path.lastIndexOf('/') + 1));
    file.setDeleted(false);
    em.persist(file, false);
    em.commit();
    em.begin(true);
    return file;
  }

  /** A request of the signed-in user. */
  protected MockHttpServletRequest request() {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setUserPrincipal(SecurityContextHolder.getContext().getAuthentication());
    return request;
  }

  /** The HTTP status the server's exception mapper answers for what a call threw. */
  protected static int status(Throwable t) {
    return new ApiExceptionMapper().toResponse(t).getStatus();
  }
}
