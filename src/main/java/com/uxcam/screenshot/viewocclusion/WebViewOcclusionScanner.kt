/*
 * Collects on-screen rectangles of sensitive content inside WebViews by injecting JavaScript and
 * turning its JSON result into RectF lists. scanAllWebViews walks the view trees, scans every
 * WebView in parallel under one global timeout, and drops null results. Each scanWebView call
 * takes two samples back to back on the main thread and compares them with detectLayoutShift; on a
 * shift, failure or timeout it returns a cached snapshot copied with isFallback set. Fresh
 * two-sample snapshots are stored in the optional cache, keyed by the WebView's identity hash, and
 * that cache is the only source of fallbacks.
 */
package com.uxcam.screenshot.viewocclusion

import android.app.Activity
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.uxcam.screenshot.capture.TimedRectSample
import com.uxcam.screenshot.capture.WebViewRectSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray

/**
 * jsTimeout bounds each script round trip in milliseconds. With a null cache no fallback exists,
 * so any failure yields null, or nothing for that WebView.
 */
class WebViewOcclusionScanner(
    private val jsTimeout: Long = 400L,
    private val cache: WebViewRectCache? = null
) {
    companion object {
        private const val TAG = "UXCam-WebViewScanner"
        /**
         * Converted to pixels with the system density: at density 3 the vertical threshold is
         * 18px.
         */
        private const val SHIFT_THRESHOLD_DP = 6
        /**
         * Bounding boxes of the two samples overlapping by less than 90% intersection-over-union
         * count as a shift.
         */
        private const val LAYOUT_SHIFT_IOU_THRESHOLD = 0.9f
    }

    /**
     * Runs on the main thread because WebView location, scroll and evaluateJavascript are read
     * there. Returns null only when no fresh sample exists and the cache has no entry.
     */
    suspend fun scanWebView(
        activity: Activity,
        webView: WebView,
        occludeAllTextFields: Boolean
    ): WebViewRectSnapshot? = withContext(Dispatchers.Main) {
        try {
            // The identity hash ties cache entries to this WebView instance rather than to its
            // URL.
            val webViewId = System.identityHashCode(webView)
            val url = webView.url

            val timedSamples = mutableListOf<TimedRectSample>()

            // A null sample means the script timed out or threw, so the cached snapshot stands in,
            // or null if none.
            val firstSample = evaluateJavaScriptForRects(activity, webView, occludeAllTextFields)
                ?: return@withContext cache?.get(webViewId)?.copy(isFallback = true)

            timedSamples.add(firstSample)
            // Taken after the first sample, so createSnapshot usually picks the first sample:
            // first stamped at 1000, start 1001, second at 1050 gives the first.
            val stabilizationStartTime = SystemClock.uptimeMillis()

            // A one-sample snapshot is returned directly and is never written to the cache.
            val secondSample = evaluateJavaScriptForRects(activity, webView, occludeAllTextFields)
                ?: return@withContext createSnapshot(webViewId, url, timedSamples, stabilizationStartTime)

            timedSamples.add(secondSample)

            // With no cached entry a detected shift is ignored and the fresh snapshot is used.
            if (detectLayoutShift(timedSamples)) {
                cache?.get(webViewId)?.let { return@withContext it.copy(isFallback = true) }
            }

            val snapshot = createSnapshot(webViewId, url, timedSamples, stabilizationStartTime)

            // createSnapshot always sets isFallback to false, so every non-null snapshot reaching
            // here is cached.
            snapshot?.let {
                if (!it.isFallback) {
                    cache?.put(webViewId, it)
                }
            }

            snapshot
        } catch (e: Exception) {
            val webViewId = System.identityHashCode(webView)
            cache?.get(webViewId)?.copy(isFallback = true)
        }
    }

    /**
     * globalTimeout covers discovery and all scans together. The async scans share the main
     * thread, so they interleave only while awaiting script callbacks.
     */
    suspend fun scanAllWebViews(
        activity: Activity,
        rootViews: List<View>,
        occludeAllTextFields: Boolean,
        globalTimeout: Long = 500L
    ): List<WebViewRectSnapshot> {
        val result = withTimeoutOrNull(globalTimeout) {
            withContext(Dispatchers.Main) {
                val webViews = mutableListOf<WebView>()
                rootViews.forEach { root ->
                    findWebViewsRecursive(root, webViews)
                }

                // Nothing to scan; this also keeps the result non-null so it is not mistaken for a
                // timeout.
                if (webViews.isEmpty()) {
                    return@withContext emptyList<WebViewRectSnapshot>()
                }

                coroutineScope {
                    webViews.map { webView ->
                        async {
                            scanWebView(activity, webView, occludeAllTextFields)
                        }
                    }.awaitAll().filterNotNull()
                }
            }
        }

        // result is null only when globalTimeout expired. The trees are walked again and cached
        // copies are returned for WebViews that have one; the others are left out.
        return if (result != null) {
            result
        } else {
            val webViews = mutableListOf<WebView>()
            rootViews.forEach { root ->
                findWebViewsRecursive(root, webViews)
            }

            webViews.mapNotNull { webView ->
                val webViewId = System.identityHashCode(webView)
                cache?.get(webViewId)?.copy(isFallback = true)
            }
        }
    }

    /**
     * Bridges the evaluateJavascript callback into a suspension. When jsTimeout expires the
     * coroutine is cancelled, and a late callback finds it inactive and is ignored. Every
     * exception resumes with null instead of propagating.
     */
    private suspend fun evaluateJavaScriptForRects(
        activity: Activity,
        webView: WebView,
        occludeAllTextFields: Boolean
    ): TimedRectSample? {
        return withTimeoutOrNull(jsTimeout) {
            suspendCancellableCoroutine { continuation ->
                try {
                    val location = IntArray(2)
                    // The WebView's screen position is baked into the script so the returned
                    // rectangles are in screen coordinates.
                    webView.getLocationOnScreen(location)

                    val jsScript = generateJavaScript(location[0], location[1], occludeAllTextFields)

                    webView.evaluateJavascript(jsScript) { resultString ->
                        if (continuation.isActive) {
                            try {
                                val rects = parseJavaScriptResult(resultString, activity)
                                // Scroll is read when the result arrives, so it matches the moment
                                // the rectangles were measured.
                                val currentScrollX = webView.scrollX
                                val currentScrollY = webView.scrollY
                                val timestampMs = SystemClock.uptimeMillis()

                                continuation.resume(
                                    TimedRectSample(
                                        rects = rects,
                                        scrollX = currentScrollX,
                                        scrollY = currentScrollY,
                                        timestampMs = timestampMs
                                    )
                                )
                            } catch (e: Exception) {
                                if (continuation.isActive) {
                                    continuation.resume(null)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        }
    }

    /**
     * evaluateJavascript hands back the script's value JSON-encoded. Because the script returns a
     * JSON.stringify string, the result arrives wrapped in quotes, which substring strips before
     * parsing the inner array.
     */
    private fun parseJavaScriptResult(resultString: String?, activity: Activity): List<RectF> {
        if (resultString.isNullOrEmpty() || resultString.length <= 1 || resultString == "null" || resultString == "\"null\"") {
            return emptyList()
        }

        val rects = mutableListOf<RectF>()
        try {
            val jsonString = resultString.substring(1, resultString.length - 1)
            val rectsJson = JSONArray(jsonString)
            for (i in 0 until rectsJson.length()) {
                val rect = rectsJson.getJSONArray(i)
                // Corners are normalised with min/max so left <= right and top <= bottom:
                // [50,200,10,180] becomes (10,180,50,200). A parse error keeps the rectangles
                // already added.
                rects.add(
                    RectF(
                        min(rect.getInt(0).toFloat(), rect.getInt(2).toFloat()),
                        min(rect.getInt(1).toFloat(), rect.getInt(3).toFloat()),
                        max(rect.getInt(0).toFloat(), rect.getInt(2).toFloat()),
                        max(rect.getInt(1).toFloat(), rect.getInt(3).toFloat())
                    )
                )
            }
        } catch (e: Exception) {
        }

        return rects
    }

    /**
     * Depth-first in child index order. WebView is itself a ViewGroup, but its branch is tested
     * first, so nothing inside a WebView is searched.
     */
    private fun findWebViewsRecursive(view: View, webViews: MutableList<WebView>) {
        when (view) {
            is WebView -> webViews.add(view)
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    findWebViewsRecursive(view.getChildAt(i), webViews)
                }
            }
        }
    }

    /**
     * The screen offset and flag are inserted as literals. Elements are collected in this order:
     * the occlusion class, inputs, textareas, then contenteditable or .input-field nodes. One
     * element can match several queries and be reported more than once.
     */
    private fun generateJavaScript(webViewX: Int, webViewY: Int, occludeAllTextFields: Boolean): String {
        // Each bounding rect is shifted by the visual-viewport offset, scaled by viewport scale
        // and devicePixelRatio, then moved by screenX/Y and the WebView's position. Left 10 with
        // no offset, scale 1, ratio 3 and WebView x 0 gives 30. Inputs of non-text types such as
        // checkbox count only when occludeAllTextFields is true.
        return """
            (function(){
                var webviewX=$webViewX;
                var webviewY=$webViewY;
                var occludeAllTextFields=$occludeAllTextFields;
                var rects=[];

                function hideInput(){
                    var x=document.getElementsByTagName('input');
                    for(var i=0;i<x.length;i++){
                        var t='';try{t=(x[i].type||'').toLowerCase();}catch(e){}
                        var isTextual=(['text','email','number','search','tel','url','password','datetime','datetime-local','month','week','time','color'].indexOf(t)>=0)||t=='';
                        if(t==='password'||occludeAllTextFields||isTextual){
                            var r=x[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }
                }

                function hideTextarea(){
                    try{
                        var ta=document.getElementsByTagName('textarea');
                        for(var i=0;i<ta.length;i++){
                            var r=ta[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }catch(e){}
                }

                function hideEditableAndClass(){
                    try{
                        var nodes=document.querySelectorAll('[contenteditable],.input-field');
                        for(var i=0;i<nodes.length;i++){
                            var r=nodes[i].getBoundingClientRect();
                            occlude(r);
                        }
                    }catch(e){}
                }

                function hideUxcamOccludeClass(){
                    var x=document.getElementsByClassName('uxcam-occlude');
                    for(var i=0;i<x.length;i++){
                        var r=x[i].getBoundingClientRect();
                        occlude(r);
                    }
                }

                function getComputedViewportTranslation(){
                    var t={x:0,y:0};
                    try{
                        if(window.visualViewport){
                            t.x=window.visualViewport.offsetLeft||0;
                            t.y=window.visualViewport.offsetTop||0;
                        }
                    }catch(e){}
                    return t;
                }

                function occlude(rect){
                    var tr=getComputedViewportTranslation();
                    var scale=1;
                    try{
                        if(window.visualViewport&&window.visualViewport.scale){
                            scale=window.visualViewport.scale;
                        }
                    }catch(e){}
                    var sx=(rect.left-tr.x)*scale;
                    var sy=(rect.top-tr.y)*scale;
                    var sr=(rect.right-tr.x)*scale;
                    var sb=(rect.bottom-tr.y)*scale;
                    var left=sx*window.devicePixelRatio+window.screenX+webviewX;
                    var top=sy*window.devicePixelRatio+window.screenY+webviewY;
                    var right=sr*window.devicePixelRatio+window.screenX+webviewX;
                    var bottom=sb*window.devicePixelRatio+window.screenY+webviewY;
                    rects.push([parseInt(left),parseInt(top),parseInt(right),parseInt(bottom)]);
                }

                hideUxcamOccludeClass();
                hideInput();
                hideTextarea();
                hideEditableAndClass();
                return JSON.stringify(rects);
            })()
        """.trimIndent()
    }

    /**
     * Only the first two samples are compared, with three tests in turn: rectangle count,
     * bounding-box overlap, then vertical movement. Two empty samples yield zero-size boxes with
     * an IoU of 0, so they report a shift.
     */
    internal fun detectLayoutShift(samples: List<TimedRectSample>): Boolean {
        if (samples.size < 2) return false

        val firstSample = samples[0]
        val secondSample = samples[1]

        val rects0 = firstSample.rects
        val rects1 = secondSample.rects

        if (rects0.size != rects1.size) return true

        val bb0 = boundingRect(rects0)
        val bb1 = boundingRect(rects1)
        val iou = calculateIoU(bb0, bb1)
        if (iou < LAYOUT_SHIFT_IOU_THRESHOLD) return true

        // Only the top edge is checked here; horizontal movement is caught only through the IoU
        // test.
        val deltaYPx = (bb1.top - bb0.top).let { abs(it) }
        val density =
            try {
                // If reading system metrics throws, density 1 is used, making the threshold 6px.
                android.content.res.Resources.getSystem().displayMetrics.density
            } catch (_: Throwable) {
                1f
            }
        val thresholdPx = SHIFT_THRESHOLD_DP * density
        if (deltaYPx >= thresholdPx) return true

        return false
    }

    /**
     * An empty list gives a zero rectangle at the origin, which calculateIoU scores as 0.
     */
    private fun boundingRect(rects: List<RectF>): RectF {
        if (rects.isEmpty()) return RectF()
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (r in rects) {
            if (r.left < minX) minX = r.left
            if (r.top < minY) minY = r.top
            if (r.right > maxX) maxX = r.right
            if (r.bottom > maxY) maxY = r.bottom
        }
        return RectF(minX, minY, maxX, maxY)
    }

    /**
     * Returns 0 when the boxes do not overlap or the union is zero. For A (0,0,10,10) and B
     * (5,0,15,10): intersection 50, union 150, IoU 0.33.
     */
    private fun calculateIoU(rectA: RectF, rectB: RectF): Float {
        val intersectLeft = max(rectA.left, rectB.left)
        val intersectTop = max(rectA.top, rectB.top)
        val intersectRight = min(rectA.right, rectB.right)
        val intersectBottom = min(rectA.bottom, rectB.bottom)
        if (intersectLeft >= intersectRight || intersectTop >= intersectBottom) return 0f
        val intersectionArea = (intersectRight - intersectLeft) * (intersectBottom - intersectTop)
        val areaA = (rectA.right - rectA.left) * (rectA.bottom - rectA.top)
        val areaB = (rectB.right - rectB.left) * (rectB.bottom - rectB.top)
        val unionArea = areaA + areaB - intersectionArea
        return if (unionArea > 0) intersectionArea / unionArea else 0f
    }

    /**
     * Picks the sample whose timestamp is nearest stabilizationStartTime, with ties going to the
     * earlier sample. capturedAtMs holds that start time rather than the sample's own time, and
     * every sample is kept in the snapshot.
     */
    internal fun createSnapshot(
        webViewId: Int,
        url: String?,
        timedSamples: List<TimedRectSample>,
        stabilizationStartTime: Long
    ): WebViewRectSnapshot? {
        if (timedSamples.isEmpty()) return null

        val temporallyClosestSample = timedSamples.minByOrNull { sample ->
            abs(sample.timestampMs - stabilizationStartTime)
        } ?: timedSamples.last()

        return WebViewRectSnapshot(
            webViewId = webViewId,
            rects = temporallyClosestSample.rects,
            url = url,
            scrollX = temporallyClosestSample.scrollX,
            scrollY = temporallyClosestSample.scrollY,
            capturedAtMs = stabilizationStartTime,
            isFallback = false,
            samples = timedSamples
        )
    }
}
