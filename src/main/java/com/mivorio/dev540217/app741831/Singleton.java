/*
 * Holder-idiom singleton: the instance is built when InstanceHolder is first initialized.
 */
package com.mivorio.dev540217.app741831;

public final class Singleton
{
  private Singleton()
  {
  }

  static final class InstanceHolder
  {
    public static final Singleton instance = new Singleton();
  }
}
