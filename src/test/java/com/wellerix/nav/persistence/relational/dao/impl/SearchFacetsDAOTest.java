/*
 * Tests `SearchFacetsDAOImpl` by storing two search facets and reading them back. One facet names
 * a default property and the other refers to a custom property by id. `setUp()` first creates a
 * namespace and an ENUM custom property through `CustomModelDAOImpl`, so a real property id exists
 * for the second facet. `tearDown()` clears the custom-model tables via `DAOTestUtils`. Facets are
 * compared by position because the test does not assume an order for the returned collection.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.core.model.custom.Namespace;
import com.wellerix.nav.facet.model.SearchFacet;
import com.wellerix.nav.persistence.relational.dao.CustomModelDAO;
import com.wellerix.nav.persistence.relational.dao.SearchFacetsDAO;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;

import java.util.Collection;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.cxf.common.util.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class SearchFacetsDAOTest {

  /**
   * Both DAOs are built in `setUp()` on the same data source, so the facet and the property it
   * refers to live in one database.
   */
  private SearchFacetsDAO searchFacetsDAO;

  private CustomModelDAO customModelDAO;

  @Autowired
  private DataSource dataSource;

  /**
   * Generated id of the custom property made in `setUp()`, given to the second facet.
   */
  private long propId;

  @Inject
  private NavOptions options;

  @Before
  public void setUp() {
    searchFacetsDAO = new SearchFacetsDAOImpl(dataSource);
    customModelDAO = new CustomModelDAOImpl(dataSource, options);

    // The namespace is stored before the property, because the property is created under this
    // namespace's name.
    Namespace ns = Namespace.newNamespace("namespace", "testuser", 0L);
    customModelDAO.createNamespace(ns);
    CustomProperty prop = createField("property", ns);
    // Each property field is passed separately. The returned id is the one facets must use to
    // point at this property.
    propId = customModelDAO.createProperty(prop.getNamespace(), prop.getName(),
        prop.getPropertyType(), prop.isMultiValued(), prop.getDescription(),
        prop.getMaxLength(), prop.getPattern(), prop.getCreatedDate(),
        prop.getCreator(), prop.getDisplayName());
  }

  @After
  public void tearDown() {
    DAOTestUtils.resetDataSource(dataSource);
  }

  /**
   * Builds an ENUM, single-valued property in the given namespace; the last argument is null.
   */
  private CustomProperty createField(String name, Namespace namespace) {
    return CustomProperty.newProperty(namespace.getName(), name, "testuser",
        0L, CustomPropertyType.ENUM, false, null);
  }

  @Test
  public void testRoundTrip() {
    // Add two facets, check they persist correctly.
    Collection<SearchFacet> expected = Lists.newLinkedList();
    SearchFacet sf1 = new SearchFacet();
    sf1.setFacetPosition(0);
    sf1.setDefaultPropertyName("foo");
    expected.add(sf1);

    SearchFacet sf2 = new SearchFacet();
    sf2.setFacetPosition(1);
    sf2.setCustomPropertyId(propId);
    expected.add(sf2);

    searchFacetsDAO.setFacets(expected);

    Collection<SearchFacet> result = searchFacetsDAO.getFacets();
    assertEquals(2, result.size());
    for (SearchFacet facet : result) {
      // Matching is by position. The facet at position 0 must equal `sf1`, and any other facet is
      // checked against `sf2`. With exactly two results, this covers both.
      if (facet.getFacetPosition() == 0) {
        assertFacetEquals(facet, sf1);
      } else {
        assertFacetEquals(facet, sf2);
      }
    }
  }

  private void assertFacetEquals(SearchFacet facet, SearchFacet other) {
    assertEquals(facet.getFacetPosition(), other.getFacetPosition());
    // An empty default property name marks a custom-property facet. Only `facet` decides the
    // branch; `other` is then checked for the same kind. In the custom case the ids are unboxed
    // for `Long.compare`. In the default case both custom ids must be null.
    if (StringUtils.isEmpty(facet.getDefaultPropertyName())) {
      // custom property
      assertTrue(StringUtils.isEmpty(other.getDefaultPropertyName()));
      assertTrue(Long.compare(facet.getCustomPropertyId(),
          other.getCustomPropertyId()) == 0);
    } else {
      // default property
      assertEquals(facet.getDefaultPropertyName(),
          other.getDefaultPropertyName());
      assertNull(facet.getCustomPropertyId());
      assertNull(other.getCustomPropertyId());
    }
  }

}
