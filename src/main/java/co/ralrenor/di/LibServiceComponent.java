/*
 * Declares BackgroundBeaconService as the only injection target of a singleton-scoped component
 * built from LibModule.
 */
package co.ralrenor.di;

import co.ralrenor.BackgroundBeaconService;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = { LibModule.class })
public interface LibServiceComponent {
  void inject(BackgroundBeaconService service);
}
