package com.wellerix.nav.analytics.dataservices.api.models;

/**
 * One row of a multi-valued metric: a name (a facet value, a period, ...), its value and the id of
 * the entity it stands for (-1 when none is known yet).
 *
 * @param <T> the type of the value
 */
public class MultiValuedMetricRow<T> {

  private String name;
  private final T value;
  private long id;

  public MultiValuedMetricRow(String name, T value) {
    this(name, value, -1L);
  }

  public MultiValuedMetricRow(String name, T value, long id) {
    this.name = name;
    this.value = value;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public T getValue() {
    return value;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }
}
