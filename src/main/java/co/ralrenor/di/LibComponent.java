/*
 * Declares RalreNor as the only injection target of a singleton-scoped component built from
 * LibModule.
 */
package co.ralrenor.di;

import co.ralrenor.RalreNor;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = { LibModule.class })
public interface LibComponent {
  void inject(RalreNor ralreNor);
}
