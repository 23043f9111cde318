/*
 * Dagger members injector that fills BackgroundBeaconService's gson and cache fields from two
 * providers. injectMembers takes one instance from each provider per call and hands it to the
 * static setters, which assign the fields directly and therefore need them to stay non-private.
 */
package co.ralrenor;

import android.support.v4.util.LruCache;

import co.ralrenor.models.NearBeacon;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BackgroundBeaconService_MembersInjector implements MembersInjector<BackgroundBeaconService> {
  private final Provider<Gson> gsonProvider;

  private final Provider<LruCache<String, NearBeacon>> cacheProvider;

  public BackgroundBeaconService_MembersInjector(
      Provider<Gson> gsonProvider, Provider<LruCache<String, NearBeacon>> cacheProvider) {
    this.gsonProvider = gsonProvider;
    this.cacheProvider = cacheProvider;
  }

  public static MembersInjector<BackgroundBeaconService> create(
      Provider<Gson> gsonProvider, Provider<LruCache<String, NearBeacon>> cacheProvider) {
    return new BackgroundBeaconService_MembersInjector(gsonProvider, cacheProvider);
  }

  /**
   * Runs from ServiceDaggerInjector's component in onCreate, before super.onCreate and before any
   * field is read.
   */
  @Override
  public void injectMembers(BackgroundBeaconService instance) {
    injectGson(instance, gsonProvider.get());
    injectCache(instance, cacheProvider.get());
  }

  public static void injectGson(BackgroundBeaconService instance, Gson gson) {
    instance.gson = gson;
  }

  public static void injectCache(
      BackgroundBeaconService instance, LruCache<String, NearBeacon> cache) {
    instance.cache = cache;
  }
}
