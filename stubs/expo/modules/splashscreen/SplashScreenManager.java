// Stand-in for expo-splash-screen's SplashScreenManager (host framework, not run here). The real
// one shows the splash screen until JavaScript hides it; there is no JavaScript here.
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
  private SplashScreenManager() {}

  public static void registerOnActivity(Activity activity) {}
}
