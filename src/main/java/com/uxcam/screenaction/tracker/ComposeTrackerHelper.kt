/*
 * Finds which Compose element a touch landed on by reading the semantics tree behind a window's
 * view root. A gesture call stores the screen tag and the overlay flag, then moves to the main
 * thread. There it finds the root SemanticsNode, either through a ComposeView's first child or
 * through an AndroidComposeView found by class name. It walks the tree depth-first into a list of
 * padded screen-space rectangles, each paired with a warning. The hit test scans that list from
 * the end, so nested nodes win over their ancestors. The list is cached across calls and refreshed
 * by each gesture or by fetchNewData, and an empty walk never clears it.
 */
package com.uxcam.screenaction.tracker

import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.uxcam.internals.screenaction.AndroidComposeViewClassProvider
import com.uxcam.internals.screenaction.SemanticsOwnerFieldProvider
import com.uxcam.internals.screenaction.TrackableNodeType
import com.uxcam.screenaction.models.GestureData
import com.uxcam.screenaction.models.ScreenAction
import com.uxcam.screenaction.models.ViewRootData

/**
 * Helper for building and querying a ScreenAction list from a Jetpack Compose
 * semantics tree. Caches the collected actions between lookups.
 */
internal object ComposeTrackerHelper {

    // ========================= Constants =========================

    private const val ANDROID_COMPOSE_VIEW_CLASS =
        "androidx.compose.ui.platform.AndroidComposeView"
    private const val SEMANTICS_OWNER_FIELD = "semanticsOwner"
    private const val MAX_IDENTIFIER_LENGTH = 22
    /**
     * Each hit rectangle grows by this many pixels on every side, so a node spanning left 10 to
     * right 50 covers 6 to 54.
     */
    private const val BOUNDS_PADDING = 4

    private const val TAG_EVENT = "UXCam: Event"
    private const val RADIO_BUTTON_WARNING =
        "RadioButton has no label. Add click listener to wrapping Row/Column."

    /**
     * Only nodes whose classified type is in this set become screen actions, but the children of
     * every node are still walked.
     */
    private val trackableNodeTypes = setOf(
        TrackableNodeType.RADIO_BUTTON,
        TrackableNodeType.BUTTON,
        TrackableNodeType.EDIT_TEXT,
        TrackableNodeType.IMAGE,
        TrackableNodeType.SWITCH,
        TrackableNodeType.SEEK_BAR,
        TrackableNodeType.TEXT
    )

    // ========================= State =========================

    private var screenHeight: Int = 0
    /**
     * Set on every gesture call and read later by findRootSemanticsNode and fetchNewData, so
     * posted work sees the value from the most recent gesture call at the time it runs.
     */
    private var isOverlay: Boolean = false
    /**
     * Stored as an empty string when the caller passes null, and buildIdentifierString treats an
     * empty tag as no prefix.
     */
    private var screenTag: String? = null

    // Last non-empty list of collected actions; never replaced by an empty one.
    private var cachedScreenActionList: List<Pair<ScreenAction, String>> = listOf()

    // ========================= Public API =========================

    val androidComposeViewClass: Class<*>? by lazy(AndroidComposeViewClassProvider())

    /**
     * Reflective accessor used by extractSemanticsOwner; when its provider yields null, no
     * semantics owner can be read and lookups complete with null.
     */
    private val semanticsOwnerField by lazy(SemanticsOwnerFieldProvider())

    @JvmStatic
    fun getComposeScreenActionOnGesture(
        screenTag: String?,
        viewRoot: ViewRootData,
        gestureData: GestureData,
        isOverlay: Boolean,
        onResult: (ScreenAction?) -> Unit
    ) {
        this.isOverlay = isOverlay
        this.screenTag = screenTag ?: ""
        val view = viewRoot.view

        // Only a ViewGroup can be searched for Compose children, so any other root view completes
        // at once with null.
        if (view !is ViewGroup) {
            onResult(null)
            return
        }

        // The height is captured once from the first gesture's window frame and never refreshed;
        // traverseAndCollect uses it to skip nodes whose top lies below it.
        if (screenHeight == 0) {
            screenHeight = viewRoot.winFrame.height()
        }

        // Semantics are read on the main thread; post there when called from
        // another thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posted work reads the shared fields when it runs, and the callback is then invoked
            // on the main thread as well.
            Handler(Looper.getMainLooper()).post {
                performSemanticsOperations(view, gestureData, onResult)
            }
        } else {
            performSemanticsOperations(view, gestureData, onResult)
        }
    }

    // ========================= Semantics Tree Walking =========================

    /**
     * Collects all trackable [ScreenAction]s from the given [SemanticsNode]
     * tree. On an exception, the actions gathered so far are returned.
     */
    private fun collectScreenActions(
        viewOffset: Point,
        node: SemanticsNode
    ): List<Pair<ScreenAction, String>> {
        // Filled in place by the recursive walk, so entries added before a failure are kept and
        // returned.
        val collected = ArrayList<Pair<ScreenAction, String>>()
        try {
            traverseAndCollect(viewOffset, collected, node)
        } catch (e: Exception) {
            Log.e(TAG_EVENT, "Error collecting screen actions: ${e.message}", e)
        }
        return collected
    }

    private fun traverseAndCollect(
        viewOffset: Point,
        collected: MutableList<Pair<ScreenAction, String>>,
        node: SemanticsNode
    ) {
        // Each node has its own try, so a failure skips the rest of that node and its subtree
        // while the parent's loop still visits the remaining siblings.
        try {
            // Cull off-screen subtrees.
            if (node.boundsInWindow.top > screenHeight ||
                node.boundsInWindow.bottom <= 0
            ) return

            val config = node.config
            val nodeType = TrackableNodeType.classify(config)

            // A parent is added before its children, which gives a pre-order list that
            // locateScreenActionInList reads backwards.
            if (nodeType in trackableNodeTypes) {
                val warning = generateWarningIfNeeded(nodeType, config)
                val screenAction = buildScreenAction(node, config, nodeType, viewOffset)
                collected.add(Pair(screenAction, warning))
            }

            for (child in node.children) {
                traverseAndCollect(viewOffset, collected, child)
            }
        } catch (e: Exception) {
            Log.e(TAG_EVENT, "Error traversing semantics node: ${e.message}", e)
        }
    }

    private fun buildScreenAction(
        node: SemanticsNode,
        config: SemanticsConfiguration,
        nodeType: TrackableNodeType,
        viewOffset: Point
    ): ScreenAction {
        val bounds = node.boundsInWindow
        // Window bounds plus the view's screen location give screen coordinates; toInt truncates,
        // so left 10.7 with an x offset of 0 becomes 10, then 6 after padding.
        val rect = Rect(
            bounds.left.toInt() + viewOffset.x - BOUNDS_PADDING,
            bounds.top.toInt() + viewOffset.y - BOUNDS_PADDING,
            bounds.right.toInt() + viewOffset.x + BOUNDS_PADDING,
            bounds.bottom.toInt() + viewOffset.y + BOUNDS_PADDING
        )

        val text = config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text
        val contentDescription =
            config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()
        val testTag = config.getOrNull(SemanticsProperties.TestTag)
        // Content description takes precedence over text, and text over test tag; with none of
        // them the name is empty.
        val name = contentDescription ?: text ?: testTag ?: ""

        // For example "Sign In Now" becomes "signinnow"; names longer than 22 characters after
        // stripping spaces are cut to their first 22.
        val trimmed = name.replace(" ", "").lowercase().take(MAX_IDENTIFIER_LENGTH)

        val identifier = buildIdentifierString(nodeType.typeName, testTag, trimmed)

        // The node id becomes the action id, and name keeps the untrimmed text rather than the
        // shortened form used in the identifier.
        return ScreenAction(
            node.id, identifier, rect, 0.0f, 0, nodeType.typeName, null, null
        ).also {
            it.name = name
            it.event = nodeType.event
        }
    }

    private fun generateWarningIfNeeded(
        nodeType: TrackableNodeType,
        config: SemanticsConfiguration
    ): String {
        // Only a radio button with no Text property, or with an empty Text list, gets a warning;
        // every other node gets an empty string, meaning no warning.
        if (nodeType == TrackableNodeType.RADIO_BUTTON) {
            val radioText = config.getOrNull(SemanticsProperties.Text)
            if (radioText.isNullOrEmpty()) {
                return RADIO_BUTTON_WARNING
            }
        }
        return ""
    }

    // ========================= View Hierarchy Traversal =========================

    private fun findRootSemanticsNode(root: ViewGroup): SemanticsNode? {
        // Overlay windows are searched by exact class name, so subclasses of AndroidComposeView do
        // not match; other windows use the first ComposeView found.
        return if (isOverlay) {
            val composeView = findViewByClassName(root, ANDROID_COMPOSE_VIEW_CLASS)
            composeView?.let { extractRootSemanticsNodeFromView(it) }
        } else {
            findComposeView(root)?.let { extractRootSemanticsNode(it) }
        }
    }

    /**
     * Depth-first over children only: the parent itself is never tested, and the first match in
     * child order is returned.
     */
    private fun findComposeView(parent: ViewGroup): ComposeView? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)

            if (child is ComposeView) {
                return child
            }

            if (child is ViewGroup) {
                val found = findComposeView(child)
                if (found != null) return found
            }
        }
        return null
    }

    private fun findViewByClassName(parent: ViewGroup, className: String): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child.javaClass.name == className) {
                return child
            }

            if (child is ViewGroup) {
                val found = findViewByClassName(child, className)
                if (found != null) return found
            }
        }
        return null
    }

    // ========================= Semantics Extraction =========================

    private fun extractRootSemanticsNode(composeView: ComposeView): SemanticsNode? {
        return try {
            // The semantics owner is read from the ComposeView's first child, and a ComposeView
            // with no children yields null.
            val child0 = composeView.getChildAt(0)
            if (child0 != null) {
                extractSemanticsOwner(child0)?.rootSemanticsNode
            } else {
                null
            }
        } catch (e: Throwable) {
            Log.e(TAG_EVENT, "Failed to extract SemanticsNode from ComposeView: ${e.message}", e)
            null
        }
    }

    private fun extractRootSemanticsNodeFromView(androidComposeView: View): SemanticsNode? {
        return try {
            extractSemanticsOwner(androidComposeView)?.rootSemanticsNode
        } catch (e: Throwable) {
            Log.e(
                TAG_EVENT,
                "Failed to extract SemanticsNode from AndroidComposeView: ${e.message}",
                e
            )
            null
        }
    }

    private fun extractSemanticsOwner(view: View): SemanticsOwner? {
        // A value that is not a SemanticsOwner yields null; anything field.get throws is caught by
        // the callers, which log it and return null.
        val field = semanticsOwnerField ?: return null
        return field.get(view) as? SemanticsOwner
    }

    // ========================= Fetch Screen Actions =========================

    private fun performSemanticsOperations(
        viewGroup: ViewGroup,
        gestureData: GestureData,
        listener: (ScreenAction?) -> Unit
    ) {
        // Runs on the main thread, either directly or posted from getComposeScreenActionOnGesture.
        val rootNode = findRootSemanticsNode(viewGroup)
        if (rootNode == null) {
            listener(null)
            return
        }

        // The searched root's position on screen, added to every node's window bounds during
        // collection.
        val viewOffset = getViewOffset(viewGroup)

        if (gestureData.isSwipe()) {
            ScreenActionTracker.counter = 2
        }

        // With an empty cache, collect before the lookup; otherwise look up in
        // the cache first and refresh it afterwards. An empty result never
        // replaces the cache.
        val cacheWasEmpty = cachedScreenActionList.isEmpty()

        // Example: on the first gesture the tree is walked and searched at once; on later gestures
        // the hit comes from the list built by the previous walk, and only then is the list
        // rebuilt.
        if (cacheWasEmpty) {
            val fresh = collectScreenActions(viewOffset, rootNode)
            if (fresh.isNotEmpty()) cachedScreenActionList = fresh
        }

        val action = locateScreenActionInList(
            cachedScreenActionList,
            gestureData
        )

        if (!cacheWasEmpty) {
            val fresh = collectScreenActions(viewOffset, rootNode)
            if (fresh.isNotEmpty()) cachedScreenActionList = fresh
        }

        // The listener gets the matching action, or null when no cached rectangle contains the
        // point.
        listener(action)
    }

    /**
     * Refreshes the cache outside a gesture; it does nothing off the main thread or when the most
     * recent gesture call set the overlay flag.
     */
    fun fetchNewData(view: ViewGroup) {
        // Semantics data is only read on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(
                TAG_EVENT,
                "fetchNewData called from non-main thread: " +
                    "${Thread.currentThread().name}. This should be called from main thread."
            )
            return
        }
        if (!isOverlay) {
            val parentView = view.rootView
            // The offset comes from the window's root view, while the semantics owner is read from
            // the passed view itself, so that view has to carry the reflected owner field.
            val viewOffset = getViewOffset(parentView)

            val rootNode = extractRootSemanticsNodeFromView(view)
            if (rootNode != null) {
                val fresh = collectScreenActions(viewOffset, rootNode)
                if (fresh.isNotEmpty()) {
                    cachedScreenActionList = collectScreenActions(viewOffset, rootNode)
                }
            }
        }
    }

    // ========================= Cache Management =========================

    private fun getViewOffset(view: View): Point {
        val location = IntArray(2)
        // getLocationOnScreen writes x into the first slot and y into the second.
        view.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    private fun locateScreenActionInList(
        screenActionList: List<Pair<ScreenAction, String>>,
        gestureData: GestureData
    ): ScreenAction? {
        // Iterate in reverse so the last matching item wins.
        var action: ScreenAction? = null
        // Starting at size and walking back means, in the pre-order list, a child is tested before
        // its parent and a later sibling before an earlier one.
        val iterator = screenActionList.listIterator(screenActionList.size)
        while (iterator.hasPrevious()) {
            val pair = iterator.previous()
            val sa = pair.first
            val warning = pair.second

            val rect = sa.rect
            // Entries without a rectangle never match.
            val contains = rect != null && rect.contains(gestureData.x, gestureData.y)

            if (contains) {
                Log.d(
                    TAG_EVENT,
                    "\nCompose ScreenAction Detected: Name: ${sa.name}, " +
                        "ID: ${sa.identifierString}"
                )
                if (warning.isNotEmpty()) {
                    Log.w(TAG_EVENT, warning)
                }
                action = sa
                break
            }
        }

        return action
    }

    // ========================= Identifier Building =========================

    private fun buildIdentifierString(
        typeName: String,
        testTag: String?,
        trimmedName: String
    ): String {
        val tag = screenTag
        // With screen tag "Home", the test tag is used when present, otherwise the trimmed name,
        // as in Home/<type>/signin; an empty tag drops the prefix and its slash.
        return if (tag != null && tag.isNotEmpty()) {
            "$tag/$typeName/${testTag ?: trimmedName}"
        } else {
            "$typeName/${testTag ?: trimmedName}"
        }
    }
}
