/*
 * Supplies a Socket for dependency injection: each get call goes through provideInstance to the
 * module's provideSocket method, and a null result is rejected.
 */
package co.ralrenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.socket.client.Socket;

public final class LibModule_ProvideSocketFactory implements Factory<Socket> {
  private final LibModule module;

  public LibModule_ProvideSocketFactory(LibModule module) {
    this.module = module;
  }

  @Override
  public Socket get() {
    return provideInstance(module);
  }

  public static Socket provideInstance(LibModule module) {
    return proxyProvideSocket(module);
  }

  public static LibModule_ProvideSocketFactory create(LibModule module) {
    return new LibModule_ProvideSocketFactory(module);
  }

  public static Socket proxyProvideSocket(LibModule instance) {
    // checkNotNull throws a NullPointerException with this message when provideSocket returns
    // null; nothing is cached here, so repeated calls return whatever the module gives each time.
    return Preconditions.checkNotNull(instance.provideSocket(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
