/*
 * Holds one untyped value and casts it to whatever type each method needs: a ContentInfo builder,
 * a popup, a ClassLoader, a Uri, an animation network cache, a RecyclerView, a type map, WebView
 * settings or a state flow. The constructor used decides which methods can work, and any other
 * method throws ClassCastException. Apart from the popup pair, where b posts delayed work that l
 * can cancel, the methods share nothing but the value field. The companion formats attribute pairs
 * into a builder.
 */
package app.bridge2

import C8.l_2

import D.g_2

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.ContentInfo
import android.view.MenuItem

import androidx.appcompat.widget.M0_2
import androidx.appcompat.widget.n0_2
import androidx.core.view.f_2
import androidx.datastore.core.F_2
import androidx.datastore.core.H_2
import androidx.datastore.core.y_2
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.a0_2

import com.airbnb.lottie.network.FileExtension
import com.airbnb.lottie.x_2
import com.google.common.collect.ImmutableMap
import com.google.common.collect.d1_2
import com.google.common.reflect.j
import com.google.common.reflect.z_2

import app.bridge2.b_2

import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfiumCore

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

import kotlin.NoWhenBranchMatchedException
import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlin.reflect.jvm.internal.impl.load.java.v_2
import kotlin.reflect.jvm.internal.impl.load.kotlin.p_2
import kotlin.reflect.jvm.internal.impl.load.kotlin.r_2
import kotlin.reflect.jvm.internal.impl.storage.k_2

import kotlinx.coroutines.flow.Q0_2
import kotlinx.coroutines.flow.i

import m.e_2
import m.m_2

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface

class ValueHolder : r_2, n0_2, androidx.core.view.c_2, g6.a_2, M0_2, x3.a_2 {
    /**
     * This is the only instance state, and every method reads it through a cast, so whoever builds
     * the holder must store the type the intended methods expect.
     */
    @JvmField
    var value: Any? = null

    constructor(value: Any?) {
        this.value = value
    }

    /**
     * Only the resolver list is kept in value; the two statements after it keep no result.
     */
    constructor(storageManager: k_2, samWithReceiverResolvers: List<*>) {
        value = samWithReceiverResolvers
        k_2.d
        ConcurrentHashMap<Any, Any>(3, 1.0f, 2)
    }

    /**
     * Code 11 stores null, 12 an empty HashSet and 13 an empty ImmutableMap, while any other code
     * stores i.b(H_2.b); for example ValueHolder(12).value is a new empty HashSet.
     */
    constructor(value: Int) {
        when (value) {
            11 -> this.value = null
            12 -> this.value = HashSet<Any>()
            13 -> this.value = ImmutableMap.of<Any, Any>()
            else -> this.value = i.b(H_2.b)
        }
    }

    /**
     * a, c, build and setExtras cast value to ContentInfo.Builder, so they work only when this
     * result is one.
     */
    constructor(data: ClipData, flags: Int) {
        value = g_2.o(data, flags)
    }

    constructor(parent: ClassLoader) {
        value = parent
    }

    override fun a(uri: Uri?) {
         g_2.u(value as ContentInfo.Builder, uri)
    }

    /**
     * Finds the showing entry whose b is key by a linear scan and schedules work for the entry
     * after it; if key is not showing, nothing is posted after the pending callbacks are cleared.
     */
    override fun b(key: m.k_2, item: m_2) {
        val popup = value as e_2
        val handler = popup.f
        // A null token removes every pending callback and message on the handler, so at most the
        // post below stays queued.
        handler.removeCallbacksAndMessages(null)

        val showing = popup.h
        val size = showing.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (key === (showing[index] as m.d_2).b) {
                break
            }
            index++
        }

        if (index == -1) return

        // With three entries and key at index 1, next is showing[2]; with key at index 2, next is
        // null.
        index++
        val next = if (index < showing.size) showing[index] as m.d_2 else null

        // delayed by 200 ms and tagged with the menu so l() can cancel it
        handler.postAtTime(
            U1.i(this, next, item, key, 4, false),
            key,
            SystemClock.uptimeMillis() + 200L,
        )
    }

    override fun build(): f_2 {
        // The built ContentInfo is wrapped twice before it is returned.
        val contentInfoCompat = org.bouncycastle.jcajce.util.a_2((value as ContentInfo.Builder).build())
        return f_2(contentInfoCompat)
    }

    override fun c(source: Int) {
        g_2.t(value as ContentInfo.Builder, source)
    }

    override fun d(
        classId: kotlin.reflect.jvm.internal.impl.name.b_2,
        source: U6.a_2,
    ): p_2? {
        // The only effect is setting the shared flag; the method always returns null.
        if (classId.equals(v_2.b)) {
            (value as Ref.BooleanRef).element = true
        }
        return null
    }

    @Throws(IOException::class)
    override fun e(
        context: Context,
        core: PdfiumCore,
        password: String?,
    ): PdfDocument {
        // The Uri is opened read-only, and a failure from openFileDescriptor, such as
        // FileNotFoundException, propagates out of this method.
        val fd = context.contentResolver.openFileDescriptor(value as Uri, "r")
        return core.newDocument(fd, password)
    }

    fun findClass(
        classId: kotlin.reflect.jvm.internal.impl.name.b_2,
        metadataVersion: g7.e_2,
    ): org.bouncycastle.jcajce.util.a_2? {
        // Nested class names are joined with '$' to form a binary name; for package a.b and
        // relative name Outer.Inner the result is a.b.Outer$Inner, and the package is prefixed
        // only when classId.a.a.c() is false.
        var fullyQualifiedClassName = classId.b.a.a.replace('.', '$')
        if (!classId.a.a.c()) {
            fullyQualifiedClassName = "${classId.a}.${fullyQualifiedClassName}"
        }
        // If the class lookup returns null, findClass returns null as well.
        val kClass = M7.k_2.o0(
            value as ClassLoader,
            fullyQualifiedClassName,
        )?.let { M7.m_2.D(it) }
        return kClass?.let { org.bouncycastle.jcajce.util.a_2(it) }
    }

    @Throws(IOException::class)
    fun parseAnimation(
        context: Context,
        url: String,
        stream: InputStream,
        contentType: String?,
        cacheKey: String?,
    ): x_2 {
        val networkCache = value as b_2
        val type = contentType ?: "application/json"
        val extension: FileExtension
        val result: x_2
        // The zip branch is taken for any zip content type or a URL whose part before the first
        // '?' ends in ".lottie"; for "anim.lottie?v=2" the path check alone picks ZIP, even though
        // a null content type defaults to JSON.
        if (!type.contains("application/zip") && !type.contains("application/x-zip")
            && !type.contains("application/x-zip-compressed") && !Pattern.compile("\\?").split(url)[0].endsWith(".lottie")
        ) {
            // Gzip content types or a ".tgs" path pick the gzip branch, and everything else is
            // parsed as JSON.
            if (!type.contains("application/gzip") && !type.contains("application/x-gzip")
                && !Pattern.compile("\\?").split(url)[0].endsWith(".tgs")
            ) {
                k2.c_2.a()
                extension = FileExtension.JSON
                // With a cache key, the stream is first written through networkCache.r and parsed
                // from that file using url; without one, it is parsed directly and no url is
                // passed.
                result = if (cacheKey != null) {
                    val file = networkCache.r(url, stream, extension)
                    com.airbnb.lottie.k_2.d(FileInputStream(file.absolutePath), url)
                } else {
                    com.airbnb.lottie.k_2.d(stream, null)
                }
            } else {
                k2.c_2.a()
                extension = FileExtension.GZIP
                result = if (cacheKey != null) {
                    val file = networkCache.r(url, stream, extension)
                    com.airbnb.lottie.k_2.d(GZIPInputStream(FileInputStream(file)), url)
                } else {
                    com.airbnb.lottie.k_2.d(GZIPInputStream(stream), null)
                }
            }
        } else {
            k2.c_2.a()
            extension = FileExtension.ZIP
            result = if (cacheKey != null) {
                val file = networkCache.r(url, stream, extension)
                com.airbnb.lottie.k_2.g(context, ZipInputStream(FileInputStream(file)), url)
            } else {
                com.airbnb.lottie.k_2.g(context, ZipInputStream(stream), null)
            }
        }
        // a successfully parsed cached file loses its ".temp" suffix
        if (cacheKey != null && result.a != null) {
            // The cached file is located again by the temporary name that b_2.h gives for this url
            // and extension; if the rename fails, it is only logged and the parsed result is still
            // returned.
            val tempName = b_2.h(url, extension, true)
            val tempFile = File(networkCache.o(), tempName)
            val finalPath = tempFile.absolutePath.replace(".temp", "")
            val finalFile = File(finalPath)
            val renamed = tempFile.renameTo(finalFile)
            finalFile.toString()
            k2.c_2.a()
            if (!renamed) {
                k2.c_2.b(
                    "Unable to rename cache file " + tempFile.absolutePath + " to " + finalFile.absolutePath +
                        ".",
                )
            }
        }
        return result
    }

    fun getState(): F_2 {
        // Reads the current state from the flow.
        return ((value as Q0_2).j() as F_2)
    }

    /**
     * A known, changed position is animated by itemAnimator.g; otherwise the view is hidden (alpha
     * 0) and queued in itemAnimator.i, and W runs only when an animation was started or queued.
     */
    fun animateChange(holder: a0_2, preInfo: androidx.media3.common.F_2?, postInfo: androidx.media3.common.F_2) {
        val recyclerView = (value as RecyclerView)
        var animated = false
        holder.n(false)
        val itemAnimator = recyclerView.x1 as androidx.recyclerview.widget.h_2
        // With pre (10,20) and post (10,40), the y values differ, so g animates from 20 to 40.
        if (preInfo != null && (preInfo.b != postInfo.b || preInfo.c != postInfo.c)) {
            animated = itemAnimator.g(
                holder,
                preInfo.b,
                preInfo.c,
                postInfo.b,
                postInfo.c,
            )
        } else {
            itemAnimator.l(holder)
            val view = holder.a
            view.alpha = 0F
            itemAnimator.i.add(holder)
            animated = true
        }
        if (animated) recyclerView.W()
    }

    /**
     * When postInfo is null, the target is the view's current left and top. A holder for which h()
     * is true, or one that did not move, is queued in itemAnimator.h; otherwise it is moved.
     */
    fun animateAppearance(holder: a0_2, preInfo: androidx.media3.common.F_2, postInfo: androidx.media3.common.F_2?) {
        val recyclerView = (value as RecyclerView)
        recyclerView.c.m(holder)
        recyclerView.h(holder)
        holder.n(false)

        val itemAnimator = recyclerView.x1 as androidx.recyclerview.widget.h_2

        var animated = false

        val fromX = preInfo.b
        val fromY = preInfo.c

        val view = holder.a

        val toX = postInfo?.b ?: view.left
        val toY = postInfo?.c ?: view.top

        if (holder.h() || (fromX == toX && fromY == toY)) {
            itemAnimator.l(holder)
            itemAnimator.h.add(holder)
            animated = true
        } else {
            // The view is laid out at its destination with its current size before g animates it
            // from its old position.
            view.layout(toX, toY, toX + view.width, toY + view.height)
            animated = itemAnimator.g(holder, fromX, fromY, toX, toY)
        }
        if (animated)
            recyclerView.W()
    }

    /**
     * Removes only the callbacks tagged with key, which cancels the 200 ms post from b for that
     * menu.
     */
    override fun l(key: m.k_2, item: MenuItem) {
        (value as e_2).f.removeCallbacksAndMessages(key)
    }

    /**
     * A variable found in the map is resolved through the resolver. An unmapped variable with no
     * bounds comes back as is; otherwise its bounds are resolved, and a new variable with the same
     * declaration and name is built unless v_2.a is set and the bounds did not change.
     */
    fun resolveTypeVariable(variable: TypeVariable<*>, resolver: com.google.common.reflect.f_2): Type {
        @Suppress("UNCHECKED_CAST")
        val mappedType =
            com.google.common.reflect.g_2(variable)
                .let { (value as ImmutableMap<Any, Type>)[it] }

        if (mappedType == null) {
            val bounds: Array<Type> = variable.bounds
            if (bounds.size == 0) {
                return variable
            }
            val resolvedBounds =
                j(resolver)
                    .c(bounds)
            return if (com.google.common.reflect.v_2.a && bounds.contentEquals(resolvedBounds)) {
                variable
            }
            else
                z_2.e(
                    variable.genericDeclaration,
                    variable.name,
                    resolvedBounds,
                )
        }
        else
            return j(resolver)
                .b(mappedType)
    }

    fun setForceDark(value: Int) {
        (this.value as WebSettingsBoundaryInterface).setForceDark(value)
    }

    fun useForceDarkStrategy() {
        (value as WebSettingsBoundaryInterface).setForceDarkBehavior(2)
    }

    fun setPaymentRequestEnabled(value: Boolean) {
        (this.value as WebSettingsBoundaryInterface).setPaymentRequestEnabled(value)
    }

    /**
     * Compare-and-set loop: y_2 or H_2.b is always replaced, c_2 is replaced only when newState.a
     * is larger, r_2 is kept, and any other state throws. For example, a c_2 with a=3 becomes a
     * new state with a=5, but one with a=3 stays.
     */
    fun updateState(newState: F_2) {
        val state =
            value as Q0_2
        var current: Any?
        var next: Any?
        do {
            // Each pass reads the state again, so a concurrent change makes l fail and the next
            // value is worked out from the fresh state.
            current = state.j()
            val currentState = current as F_2?
            next = if (currentState is y_2 || currentState == H_2.b) {
                newState
            } else {
                when (currentState) {
                    is androidx.datastore.core.c_2 -> if (newState.a > currentState.a) newState else currentState
                    is androidx.datastore.core.r_2 -> currentState
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            // nulls are swapped for a marker before the compare-and-set
            val nullMarker: l_2 = kotlinx.coroutines.flow.internal.b_2.b
            if (current == null) {
                current = nullMarker
            }
            if (next == null) {
                next = nullMarker
            }
        } while (!state.l(current, next))
    }

    /**
     * Like a and c, this casts value to ContentInfo.Builder.
     */
    override fun setExtras(bundle: Bundle?) {
        g_2.v(value as ContentInfo.Builder, bundle)
    }

    /**
     * Leaves value null, so every method that casts it fails until it is set.
     */
    constructor()

    companion object {
        // Strings are quoted and numbers are not: ("id","x") gives id="x" and ("n",3) gives n=3.
        // Each attribute is added to builder separately under element. A null value throws
        // NullPointerException at the !!, and any other type throws IllegalArgumentException.
        @JvmStatic
        fun appendAttributes(builder: d1_2, element: String, attributes: List<Pair<String, *>>) {
            attributes.forEach { (name, value) ->
                val attributeStr =
                    when (value) {
                        is String -> "$name=\"$value\""
                        is Number -> "$name=$value"
                        else -> throw IllegalArgumentException("Unsupported value type: ${value!!::class.java}")
                    }
                builder.g(element, attributeStr)
            }
        }
    }
}
