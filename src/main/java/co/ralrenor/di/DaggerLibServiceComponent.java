/*
 * Builds the providers for BackgroundBeaconService and injects its Gson and NearBeacon cache.
 * Unlike DaggerLibComponent, the cache is fetched eagerly, not wrapped in a Lazy, so it is created
 * at injection time.
 */
package co.ralrenor.di;

import android.support.v4.util.LruCache;

import co.ralrenor.BackgroundBeaconService;
import co.ralrenor.BackgroundBeaconService_MembersInjector;
import co.ralrenor.models.NearBeacon;

import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

/**
 * Separate from DaggerLibComponent, so the NearBeacon cache it injects is a different instance
 * from the one RalreNor receives.
 */
public final class DaggerLibServiceComponent implements LibServiceComponent {
  private Provider<Gson> provideGsonProvider;

  private Provider<LruCache<String, NearBeacon>> provideNearBeaconCacheProvider;

  /**
   * The module is used only inside initialize and is not kept as a field.
   */
  private DaggerLibServiceComponent(LibModule libModuleParam) {

    initialize(libModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static LibServiceComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final LibModule libModuleParam) {
    this.provideGsonProvider = SingleCheck.provider(LibModule_ProvideGsonFactory.create(libModuleParam));
    // DoubleCheck keeps one cache for the life of this component; each new component would get its
    // own.
    this.provideNearBeaconCacheProvider = DoubleCheck.provider(LibModule_ProvideNearBeaconCacheFactory.create(libModuleParam));
  }

  @Override
  public void inject(BackgroundBeaconService service) {
    injectBackgroundBeaconService(service);
  }

  private BackgroundBeaconService injectBackgroundBeaconService(BackgroundBeaconService instance) {
    BackgroundBeaconService_MembersInjector.injectGson(instance, provideGsonProvider.get());
    // Calling get here creates the cache now if it does not yet exist.
    BackgroundBeaconService_MembersInjector.injectCache(instance, provideNearBeaconCacheProvider.get());
    return instance;
  }

  public static final class Builder {
    private LibModule libModule;

    private Builder() {
    }


    public Builder libModule(LibModule libModule) {
      this.libModule = Preconditions.checkNotNull(libModule);
      return this;
    }

    /**
     * Falls back to a default LibModule when none was supplied.
     */
    public LibServiceComponent build() {
      if (libModule == null) {
        this.libModule = new LibModule();
      }
      return new DaggerLibServiceComponent(libModule);
    }
  }
}
