/*
 * Launches MainActivity under Robolectric and checks that it reaches resumed under
 * MainApplication, with the Expo wrapper naming the "main" component as its delegate. It also
 * checks that back moves a root task to the back on API 30 and earlier and finishes the activity
 * otherwise.
 */
package com.callerio.mobile

import android.os.Build
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchResumesTheActivityWithExposWrapperAroundTheMainDelegate() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    assertTrue(activity.isResumed)
    val delegate = activity.reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
  }

  @Test
  fun backMovesTheRootTaskBackOnApi30AndEarlierAndFinishesOtherwise() {
    fun pressBack(sdk: Int, root: Boolean): MainActivity {
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(activity).setIsTaskRoot(root)
      // SDK_INT is final, so ReflectionHelpers writes it to make MainActivity see the given level;
      // the finally block sets it to 35 even if onBackPressed throws, so the next case starts from
      // a known level.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
      try {
        activity.onBackPressed()
      } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
      }
      return activity
    }

    // R is API 30 and S is API 31.
    val oldRoot = pressBack(Build.VERSION_CODES.R, root = true)
    assertTrue(shadowOf(oldRoot).isTaskMovedToBack)
    assertFalse(oldRoot.isFinishing)
    assertTrue(pressBack(Build.VERSION_CODES.R, root = false).isFinishing)
    val newRoot = pressBack(Build.VERSION_CODES.S, root = true)
    assertFalse(shadowOf(newRoot).isTaskMovedToBack)
    assertTrue(newRoot.isFinishing)
  }
}
