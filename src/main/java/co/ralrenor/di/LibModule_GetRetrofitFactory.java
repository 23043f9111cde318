/*
 * Adapts LibModule.getRetrofit to a Factory. No caching wraps it, so each get builds a new
 * Retrofit from the module.
 */
package co.ralrenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class LibModule_GetRetrofitFactory implements Factory<Retrofit> {
  private final LibModule module;

  public LibModule_GetRetrofitFactory(LibModule module) {
    this.module = module;
  }


  @Override
  public Retrofit get() {
    return proxyGetRetrofit(module);
  }


  public static LibModule_GetRetrofitFactory create(LibModule module) {
    return new LibModule_GetRetrofitFactory(module);
  }

  /**
   * Provide the Retrofit instance. Not scoped, so a new instance is created for each injection.
   */
  public static Retrofit proxyGetRetrofit(LibModule instance) {
    // A null from the module throws a NullPointerException carrying this message instead of being
    // injected.
    return Preconditions.checkNotNull(instance.getRetrofit(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
