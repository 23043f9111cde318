/*
 * Creates one LibServiceComponent on first request and keeps it statically, so all injected
 * services share its NearBeacon cache.
 */
package co.ralrenor.di;

public class ServiceDaggerInjector {
  private static LibServiceComponent mComponent;

  public static LibServiceComponent getComponent(){
    if (mComponent == null) {
      initComponent();
    }
    return mComponent;
  }

  private static void initComponent() {
    mComponent = DaggerLibServiceComponent.create();
  }
}
