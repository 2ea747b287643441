package com.cyritix.besthdmotorcyclesounds;

/** What the playlist managers are doing or last did; kept in their shared preferences. */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
  ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
