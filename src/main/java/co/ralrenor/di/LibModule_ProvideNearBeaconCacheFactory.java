/*
 * Adapts LibModule.provideNearBeaconCache to a Factory; each get returns a new 50-entry LruCache.
 * Each component wraps it in its own DoubleCheck, so the two components never share a cache.
 */
package co.ralrenor.di;

import android.support.v4.util.LruCache;

import co.ralrenor.models.NearBeacon;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibModule_ProvideNearBeaconCacheFactory implements Factory<LruCache<String, NearBeacon>> {
  private final LibModule module;

  public LibModule_ProvideNearBeaconCacheFactory(LibModule module) {
    this.module = module;
  }


  @Override
  public LruCache<String, NearBeacon> get() {
    return proxyProvideNearBeaconCache(module);
  }


  public static LibModule_ProvideNearBeaconCacheFactory create(LibModule module) {
    return new LibModule_ProvideNearBeaconCacheFactory(module);
  }

  /**
   * Provide the near beacon cache.
   */
  public static LruCache<String, NearBeacon> proxyProvideNearBeaconCache(LibModule instance) {
    // A null from the module throws a NullPointerException carrying this message instead of being
    // injected.
    return Preconditions.checkNotNull(instance.provideNearBeaconCache(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
