/*
 * Contract for a key-based store of strings, ints, booleans and CacheItem states, with lookups for
 * items, paths and expiry, plus registered Listeners told when a key's state changes.
 */
package com.mivorio.dev540217.app741831;

public interface CacheStore
{
  public abstract void addListener(Listener listener);

  public abstract void putString(String key, String value);

  public abstract void putInt(String key, int value);

  public abstract void putBoolean(String key, boolean value);

  public abstract void putType(String key, CacheItem.CacheState state);

  /**
   * Stores an int and its state under one key in a single call.
   */
  public abstract void putIntWithType(String key, int value, CacheItem.CacheState state);

  public abstract boolean contains(String key);

  public abstract boolean isExpired(String key);

  public abstract CacheItem getItem(String key);

  public abstract CacheItem.CacheState getType(String key);

  public abstract String getString(String key);

  public abstract String getPath(String key);

  public abstract String getDownloadPath(String key);

  public abstract String getCachePath();

  public static abstract interface Listener
  {
    /**
     * Receives the changed key and its new state.
     */
    public abstract void onItemChanged(String key, CacheItem.CacheState state);
  }
}
