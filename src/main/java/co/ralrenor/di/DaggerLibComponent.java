/*
 * Wires LibModule's provide methods into providers and sets the injected fields of RalreNor. Gson,
 * both caches and a Retrofit instance are passed through RalreNor_MembersInjector. Scope decides
 * sharing: the caches are one instance per component, Gson may be reused, and Retrofit is built
 * anew on every injection.
 */
package co.ralrenor.di;

import android.support.v4.util.LruCache;

import co.ralrenor.RalreNor;
import co.ralrenor.RalreNorBeacon;
import co.ralrenor.RalreNor_MembersInjector;
import co.ralrenor.models.NearBeacon;

import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

public final class DaggerLibComponent implements LibComponent {
  private final LibModule libModule;

  private Provider<Gson> provideGsonProvider;

  private Provider<LruCache<String, RalreNorBeacon>> provideBeaconCacheProvider;

  private Provider<LruCache<String, NearBeacon>> provideNearBeaconCacheProvider;

  private DaggerLibComponent(LibModule libModuleParam) {
    this.libModule = libModuleParam;
    initialize(libModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static LibComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final LibModule libModuleParam) {
    // SingleCheck caches the first Gson without locking, which is enough for the reusable scope;
    // DoubleCheck guarantees exactly one cache per component even across threads.
    this.provideGsonProvider = SingleCheck.provider(LibModule_ProvideGsonFactory.create(libModuleParam));
    this.provideBeaconCacheProvider = DoubleCheck.provider(LibModule_ProvideBeaconCacheFactory.create(libModuleParam));
    this.provideNearBeaconCacheProvider = DoubleCheck.provider(LibModule_ProvideNearBeaconCacheFactory.create(libModuleParam));
  }

  @Override
  public void inject(RalreNor ralreNor) {
    injectRalreNor(ralreNor);
  }

  private RalreNor injectRalreNor(RalreNor instance) {
    RalreNor_MembersInjector.injectGson(instance, provideGsonProvider.get());
    // Not wrapped in a provider, so each injection calls getRetrofit and gets a new Retrofit.
    RalreNor_MembersInjector.injectRetrofit(instance, LibModule_GetRetrofitFactory.proxyGetRetrofit(libModule));
    // Lazy defers creating the cache until RalreNor first calls get, and every Lazy handed out
    // shares the same DoubleCheck provider.
    RalreNor_MembersInjector.injectLazyCacheInjector(instance, DoubleCheck.lazy(provideBeaconCacheProvider));
    RalreNor_MembersInjector.injectNearBeaconCache(instance, DoubleCheck.lazy(provideNearBeaconCacheProvider));
    return instance;
  }

  public static final class Builder {
    private LibModule libModule;

    private Builder() {
    }


    /**
     * Rejects null immediately, so a missing module is only possible by never calling this.
     */
    public Builder libModule(LibModule libModule) {
      this.libModule = Preconditions.checkNotNull(libModule);
      return this;
    }

    public LibComponent build() {
      // Without a module given, build uses a default LibModule.
      if (libModule == null) {
        this.libModule = new LibModule();
      }
      return new DaggerLibComponent(libModule);
    }
  }
}
