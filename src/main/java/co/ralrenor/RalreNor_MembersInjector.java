/*
 * Performs Dagger member injection for RalreNor: the four providers are held from construction,
 * and injectMembers assigns each field through a static setter. Gson and Retrofit are resolved at
 * injection time. The two caches are wrapped in DoubleCheck.lazy, so each is created on its first
 * get and reused afterwards.
 */
package co.ralrenor;

import android.support.v4.util.LruCache;

import co.ralrenor.models.NearBeacon;

import com.google.gson.Gson;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Fills RalreNor's injected fields. Called from the RalreNor constructor through the Dagger
 * component.
 */
public final class RalreNor_MembersInjector implements MembersInjector<RalreNor> {
  private final Provider<Gson> gsonProvider;

  private final Provider<Retrofit> retrofitProvider;

  /**
   * Feeds the deprecated lazyCacheInjector field used by the RalreNorListener pipeline.
   */
  private final Provider<LruCache<String, RalreNorBeacon>> cacheInjectorProvider;

  private final Provider<LruCache<String, NearBeacon>> nearBeaconCacheProvider;

  public RalreNor_MembersInjector(
      Provider<Gson> gsonProvider,
      Provider<Retrofit> retrofitProvider,
      Provider<LruCache<String, RalreNorBeacon>> cacheInjectorProvider,
      Provider<LruCache<String, NearBeacon>> nearBeaconCacheProvider) {
    this.gsonProvider = gsonProvider;
    this.retrofitProvider = retrofitProvider;
    this.cacheInjectorProvider = cacheInjectorProvider;
    this.nearBeaconCacheProvider = nearBeaconCacheProvider;
  }

  /**
   * Factory for the component; it only passes the providers to the constructor.
   */
  public static MembersInjector<RalreNor> create(
      Provider<Gson> gsonProvider,
      Provider<Retrofit> retrofitProvider,
      Provider<LruCache<String, RalreNorBeacon>> cacheInjectorProvider,
      Provider<LruCache<String, NearBeacon>> nearBeaconCacheProvider) {
    return new RalreNor_MembersInjector(
        gsonProvider, retrofitProvider, cacheInjectorProvider, nearBeaconCacheProvider);
  }

  /**
   * Runs from the RalreNor constructor; gson and retrofit must be set here because the constructor
   * uses retrofit right after injection.
   */
  @Override
  public void injectMembers(RalreNor instance) {
    injectGson(instance, gsonProvider.get());
    injectRetrofit(instance, retrofitProvider.get());
    injectLazyCacheInjector(instance, DoubleCheck.lazy(cacheInjectorProvider));
    injectNearBeaconCache(instance, DoubleCheck.lazy(nearBeaconCacheProvider));
  }

  /**
   * These static setters write RalreNor's fields directly, so those fields must stay visible inside
   * the package.
   */
  public static void injectGson(RalreNor instance, Gson gson) {
    instance.gson = gson;
  }

  public static void injectRetrofit(RalreNor instance, Retrofit retrofit) {
    instance.retrofit = retrofit;
  }

  public static void injectLazyCacheInjector(
      RalreNor instance, Lazy<LruCache<String, RalreNorBeacon>> lazyCacheInjector) {
    instance.lazyCacheInjector = lazyCacheInjector;
  }

  public static void injectNearBeaconCache(
      RalreNor instance, Lazy<LruCache<String, NearBeacon>> nearBeaconCache) {
    instance.nearBeaconCache = nearBeaconCache;
  }
}
