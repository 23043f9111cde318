package co.ralrenor.di;

import android.support.v4.util.LruCache;

import co.ralrenor.RalreNorBeacon;
import co.ralrenor.models.NearBeacon;

import com.google.gson.Gson;

import dagger.Module;
import dagger.Provides;
import dagger.Reusable;

import javax.inject.Singleton;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Module for providing certain dependencies across the library.
 */
@Module
public class LibModule {

  /**
   * Provide Gson.
   */
  @Provides
  @Reusable
  public Gson provideGson() {
    // @Reusable lets the component cache this, but it does not promise a single instance.
    return new Gson();
  }

  /**
   * Provide the beacon cache.
   */
  @Provides
  @Singleton
  public LruCache<String, RalreNorBeacon> provideBeaconCache() {
    // LruCache counts each entry as 1 by default, so it holds at most 50 entries and evicts the
    // least recently used.
    return new LruCache<>(50);
  }

  /**
   * Provide the near beacon cache.
   */
  @Provides
  @Singleton
  public LruCache<String, NearBeacon> provideNearBeaconCache() {
    // Same 50-entry limit as the beacon cache.
    return new LruCache<>(50);
  }

  /**
   * Provide the Retrofit instance. Not scoped, so a new instance is created for each injection.
   */
  @Provides
  public Retrofit getRetrofit() {
      // Every call builds a new Retrofit with Gson conversion.
      return new Retrofit.Builder()
          .baseUrl(System.getProperty("co.ralrenor.api_url", "https://api.example"))
          .addConverterFactory(GsonConverterFactory.create())
          .build();
  }

}
