package com.amazon.ihm.richard.util;

import com.google.common.base.Optional;

/**
 * Cache for a single entry
 */
public interface EntryCache<Result> {

  /**
   * Get cache entry
   * @return empty() when unavailable, or present value
   */
  Optional<Result> get();

  /**
   * Set cache entry
   * @param entry to cache
   */
  void set(Result entry);

  /**
   * Invalidate cache entry
   */
  void invalidate();
}
