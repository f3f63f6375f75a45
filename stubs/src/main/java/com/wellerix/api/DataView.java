// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// how much detail the server returns for a listing.
package com.wellerix.api;

public enum DataView {
  SUMMARY, FULL
}
