/*
 * Stores per-source ETL status records under a String key; all of its methods come from
 * CrudRepository, with no added queries.
 */
package com.wellerix.nav.analytics.dataservices.etl.repositories;

import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MetricETLStatusRepository extends
        CrudRepository<MetricETLStatus, String> {
}
