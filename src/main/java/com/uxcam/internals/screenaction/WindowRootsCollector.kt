/*
 * Holds a static helper that lists an activity's window root views. It reaches the window
 * manager's internal global object through reflection and reads its parallel root and layout-param
 * lists. Each shown root is returned with its on-screen bounds and its params.
 */
package com.uxcam.internals.screenaction

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.WindowManager

import com.uxcam.screenaction.models.ViewRootData
import com.uxcam.screenaction.utils.ReflectionUtil

internal abstract class WindowRootsCollector {

    companion object {
        // Reads the window manager's root views and layout params via reflection and keeps the shown ones.
        @JvmStatic
        fun collectViewRoots(activity: Activity): ArrayList<ViewRootData> {
            val viewRootList = mutableListOf<ViewRootData>()
            var windowManagerGlobal: Any? = try {
                ReflectionUtil.findFieldFlutter(
                    "mWindowManager", activity.windowManager.javaClass
                )
                ReflectionUtil.getFieldValueFlutter(
                    "mWindowManager", activity.windowManager
                )
            } catch (e: Throwable) {
                // If reading mWindowManager throws, the mGlobal field of the same window manager
                // is read instead.
                ReflectionUtil.getFieldValueFlutter(
                    "mGlobal", activity.windowManager
                )
            }

            var mRoots = ReflectionUtil.getFieldValue("mRoots", windowManagerGlobal)
            val mParams = ReflectionUtil.getFieldValue("mParams", windowManagerGlobal)
            var roots = (mRoots as List<*>).toTypedArray()
            // paramsList[i] belongs to roots[i], so mParams must be at least as long as mRoots.
            val paramsList = (mParams as List<WindowManager.LayoutParams>).toTypedArray()

            for (i in roots.indices) {
                val root = roots[i]
                val view = ReflectionUtil.getFieldValue("mView", root) as View
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                // Bounds in screen coordinates: a view at (0, 63) sized 1080 by 1857 gives Rect(0,
                // 63, 1080, 1920).
                val rect = Rect(
                    location[0],
                    location[1],
                    (location[0] + view.width),
                    (location[1] + view.height)
                )

                // Hidden roots are dropped, but index i still pairs each kept view with its own
                // params.
                if (view.isShown)
                    viewRootList.add(ViewRootData(view, rect, paramsList[i]))
            }

            return viewRootList as ArrayList<ViewRootData>
        }
    }


}
