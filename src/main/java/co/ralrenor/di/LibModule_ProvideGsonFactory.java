/*
 * Adapts LibModule.provideGson to a Factory; each get returns a new Gson, and reuse comes from the
 * SingleCheck wrapper in the components.
 */
package co.ralrenor.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LibModule_ProvideGsonFactory implements Factory<Gson> {
  private final LibModule module;

  public LibModule_ProvideGsonFactory(LibModule module) {
    this.module = module;
  }


  @Override
  public Gson get() {
    return proxyProvideGson(module);
  }


  public static LibModule_ProvideGsonFactory create(LibModule module) {
    return new LibModule_ProvideGsonFactory(module);
  }

  /**
   * Provide Gson.
   */
  public static Gson proxyProvideGson(LibModule instance) {
    // A null from the module throws a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
