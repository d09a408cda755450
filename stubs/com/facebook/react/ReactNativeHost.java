// Stand-in for React Native's ReactNativeHost (host framework, not run here). The host builds its
// native module registry from getPackages().
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  public abstract List<ReactPackage> getPackages();
}
