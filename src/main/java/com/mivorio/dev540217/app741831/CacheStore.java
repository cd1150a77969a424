package com.mivorio.dev540217.app741831;

/**
 * Values are addressed by String key; putType and getType store and read a CacheItem.CacheState
 * per key.
 */
public interface CacheStore
{
  public abstract void addListener(Listener paramListener);

  public abstract void putString(String paramString1, String paramString2);

  public abstract void putInt(String paramString, int paramInt);

  public abstract void putBoolean(String paramString, boolean paramBoolean);

  public abstract void putType(String paramString, CacheItem.CacheState paramCacheState);

  /**
   * Sets an int and its CacheItem.CacheState in one call.
   */
  public abstract void putIntWithType(String paramString, int paramInt, CacheItem.CacheState paramCacheState);

  public abstract boolean contains(String paramString);

  public abstract boolean isExpired(String paramString);

  public abstract CacheItem getItem(String paramString);

  public abstract CacheItem.CacheState getType(String paramString);

  public abstract String getString(String paramString);

  public abstract String getPath(String paramString);

  public abstract String getUrl(String paramString);

  public abstract String getCachePath();

  /**
   * Callback type taken by addListener; gets the key and its state.
   */
  public static abstract interface Listener
  {
    public abstract void onItemChanged(String paramString, CacheItem.CacheState paramCacheState);
  }
}
