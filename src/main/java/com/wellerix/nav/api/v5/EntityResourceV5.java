package com.wellerix.nav.api.v5;

import com.wellerix.nav.api.v4.EntityResourceV4;

/**
 * Get an entity detail
 */
public interface EntityResourceV5 extends EntityResourceV4 {
}
