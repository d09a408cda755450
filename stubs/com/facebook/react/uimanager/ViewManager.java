// Stand-in for React Native's ViewManager (host framework, not run here): only its type is used.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {}
