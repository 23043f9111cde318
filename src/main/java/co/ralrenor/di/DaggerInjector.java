/*
 * Creates one LibComponent on first request and keeps it in a static field, so all callers share
 * its singleton-scoped caches.
 */
package co.ralrenor.di;

public class DaggerInjector {
  private static LibComponent mComponent;

  public static LibComponent getComponent(){
    if (mComponent == null) {
      initComponent();
    }
    return mComponent;
  }

  private static void initComponent() {
    mComponent = DaggerLibComponent.create();
  }
}
