/*
 * Pairs text content reported at screen coordinates with recorded gestures, matching on exact x
 * and y. Content that arrives before its gesture is parked in the repository. When that gesture
 * arrives, updateGestureWithScreenActionName takes the name from the cache and removes the entries
 * it used.
 */
package com.uxcam.internals.screenaction

import com.uxcam.screenaction.internal.GestureUIContentSetter
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ScreenActionContentCrossPlatform
import com.uxcam.screenaction.repository.UXCamScreenActionContentRepository

class GestureContentSetterImpl(private val gestureContentRepository:UXCamScreenActionContentRepository):GestureUIContentSetter {

    override fun setContentInGesture(screenActionContentCrossPlatform:ScreenActionContentCrossPlatform, gestureList: MutableList<GestureData>) {
        var isAvailable = false
        for (gesture in gestureList) {
            // Every gesture at the same point gets the name, not just the first one; a matching
            // gesture with a null screenAction throws here.
            if (((gesture.x == screenActionContentCrossPlatform.x && gesture.y == screenActionContentCrossPlatform.y))) {
                gesture.screenAction!!.name = screenActionContentCrossPlatform.content
                isAvailable = true
            }
        }

        if (!isAvailable)
            gestureContentRepository.addScreenActionContentCrossPlatformList(screenActionContentCrossPlatform)

    }

    override fun updateGestureWithScreenActionName(gestureData: GestureData) {
        val cachedScreenActionNames = gestureContentRepository.screenActionContentCrossPlatformList()
        val filtered = mutableListOf<ScreenActionContentCrossPlatform>()
        cachedScreenActionNames.forEach {
            if (gestureData.x == it.x && gestureData.y == it.y) {
                // If several cached entries share the point, the last one's content becomes the
                // name, and all of them are removed.
                gestureData.screenAction!!.name = it.content
                filtered.add(it)
            }
        }
        gestureContentRepository.removeScreenActionContentCrossPlatformList(filtered)
    }
}
