/*
 * Adapts LibModule.provideBeaconCache to a Factory; each get returns a new 50-entry LruCache.
 * Sharing one cache comes only from the DoubleCheck wrapper the components put around this
 * factory.
 */
package co.ralrenor.di;

import android.support.v4.util.LruCache;

import co.ralrenor.RalreNorBeacon;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibModule_ProvideBeaconCacheFactory implements Factory<LruCache<String, RalreNorBeacon>> {
  private final LibModule module;

  public LibModule_ProvideBeaconCacheFactory(LibModule module) {
    this.module = module;
  }


  @Override
  public LruCache<String, RalreNorBeacon> get() {
    return proxyProvideBeaconCache(module);
  }


  public static LibModule_ProvideBeaconCacheFactory create(LibModule module) {
    return new LibModule_ProvideBeaconCacheFactory(module);
  }

  /**
   * Provide the beacon cache.
   */
  public static LruCache<String, RalreNorBeacon> proxyProvideBeaconCache(LibModule instance) {
    // A null from the module throws a NullPointerException carrying this message instead of being
    // injected.
    return Preconditions.checkNotNull(instance.provideBeaconCache(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
