package com.google.android.gms.internal.auth

import actionmode.Mode
import actionmode.ModeCallback
import android.animation.Animator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.os.UserManager
import android.preference.PreferenceManager
import android.provider.DocumentsContract
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.Animation
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.a1_2
import androidx.recyclerview.widget.r0_2
import androidx.recyclerview.widget.y0
import androidx.recyclerview.widget.z0_2
import androidx.viewpager.widget.ViewPager
import authservice.AuthException
import authservice.AuthUtil
import authservice.BinderCall
import channel.AbstractChannel
import channel.ChannelSymbols
import channel.ReceiveHasNext
import channel.RemoveReceiveOnCancel
import collection.ArrayMap
import collection.LongSparseArray
import collection.SimpleArrayMap
import com.selrovio.evverex_impl.SdCardManageAct
import com.selrovio.evverex_impl.SpeechService
import compare.KindComparator
import compat.InsetsListener
import compat.ItemHolderInfo
import compat.Task
import compat.ViewCompat
import compat.ViewInsetsApi
import compat.WindowInsetsCompat
import content.StatusListener
import continuation.Continuation
import coroutine.CancellableContinuationImpl
import coroutinestate.CoroutineState
import coroutineutil.Intercepts
import flow.Flow
import flow.FlowCollector
import intrinsics.Casts
import intrinsics.Checks
import iostream.WrappedOutputStream
import ipc.BaseProxy
import listener.EventListener
import loader.LoaderInfo
import loader.LoaderViewModel
import menu.MenuModel
import permission.PermissionCompat
import saf.SafQuery
import signal.CancelListener
import source.Source
import state.StateSnapshot
import unit.UnitValue
import app.evverex.ui.FileUtil
import evverex.FileWriteException
import evverex.FolderIndex
import evverex.GnssCallback
import evverex.GnssRegistrar
import evverex.IntentStarter
import evverex.Record
import evverex.EvverexUtil
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPOutputStream

/**
 * Multi-purpose holder: [d] selects the role, and [e] and [f] hold the objects that role works on.
 */
class l_2 : ModeCallback, EventListener, androidx.preference.m_2, Flow, CancelListener, GnssRegistrar,
    IntentStarter, InsetsListener, com.google.api.client.util.c0_2, BinderCall {

    @JvmField public var d: Int = 0
    @JvmField public var e: Any? = null
    @JvmField public var f: Any? = null

    /**
     * Kind 8 keeps a holder-to-record map in e and a LongSparseArray in f. Kind 18 keeps the
     * file-name and line-time formats used by N.
     */
    constructor(kind: Int) {
        d = kind
        when (kind) {
            8 -> {
                e = ArrayMap<Any?, Any?>()
                f = LongSparseArray<Any?>()
            }
            14 -> {
                f = GnssCallback(this)
            }
            15 -> {
                f = ArrayList<Any?>()
            }
            18 -> {
                e = SimpleDateFormat("yyyy-MM-dd-HH")
                f = SimpleDateFormat("HH:mm:ss.SSS")
            }
            27 -> {
                e = false
            }
            else -> {
                e = null
                f = null
            }
        }
    }

    constructor(kind: Int, marker: Boolean) {
        d = kind
    }

    /**
     * Kind 25 keeps colors in e and their positions in f, spread evenly from 0 to 1.
     */
    constructor(startColor: Int, endColor: Int) {
        d = 25
        e = intArrayOf(startColor, endColor)
        f = floatArrayOf(0.0f, 1.0f)
    }

    constructor(startColor: Int, centerColor: Int, endColor: Int) {
        d = 25
        e = intArrayOf(startColor, centerColor, endColor)
        f = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    constructor(kind: Int, first: Any?, second: Any?) {
        d = kind
        e = first
        f = second
    }

    /**
     * Takes the second object before the first; the boolean is not used.
     */
    constructor(second: Any?, first: Any?, kind: Int, marker: Boolean) {
        d = kind
        f = second
        e = first
    }

    /**
     * Kind 4 holds either an Animation in e or an Animator in f, never both.
     */
    constructor(animator: Animator) {
        d = 4
        e = null
        f = animator
    }

    constructor(animation: Animation) {
        d = 4
        e = animation
        f = null
    }

    constructor(context: Context, kind: Int) {
        d = kind
        when (kind) {
            17 -> {
                e = context
            }
            else -> {
                e = context
                val observer = e_2(1)
                f = observer
                // Any kind other than 17 registers a content observer on f_2.a, descendants
                // included, and keeps it in f so it can be unregistered later.
                context.contentResolver.registerContentObserver(f_2.a, true, observer)
            }
        }
    }

    constructor(manager: androidx.fragment.app.l0_2) {
        d = 5
        e = CopyOnWriteArrayList<Any?>()
        f = manager
    }

    /**
     * Kind 19 reuses the LoaderViewModel already in the store under the default key, or creates
     * one.
     */
    constructor(owner: androidx.lifecycle.l_2, store: androidx.lifecycle.d0_2) : this(19, false) {
        e = owner
        Checks.checkNotNullParameter(store, "store")
        val extras = creation.EmptyExtras.INSTANCE
        Checks.checkNotNullParameter(extras, "defaultCreationExtras")
        // Local and anonymous classes have no canonical name, so they cannot form the key.
        val canonicalName = LoaderViewModel::class.java.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName
        Checks.checkNotNullParameter(key, "key")
        val modelClass = LoaderViewModel::class.java
        val viewModels = store.a
        var viewModel = viewModels.get(key) as androidx.lifecycle.b0_2?
        if (modelClass.isInstance(viewModel)) {
            if (viewModel == null) {
                throw NullPointerException("null cannot be cast to non-null type T of androidx.lifecycle.ViewModelProvider.get")
            }
        } else {
            val map: MutableMap<Any?, Any?> = LinkedHashMap()
            map.putAll(extras.map)
            map.put(androidx.lifecycle.c0_2.b, key)
            viewModel = try {
                LoaderViewModel()
            } catch (ex: AbstractMethodError) {
                LoaderViewModel()
            }
            // Storing a new model replaces any entry under the key, and the replaced entry has a()
            // called.
            val previous = viewModels.put(key, viewModel) as androidx.lifecycle.b0_2?
            if (previous != null) {
                previous.a()
            }
        }
        f = viewModel as LoaderViewModel
    }

    constructor(callback: z0_2) {
        d = 7
        e = callback
        f = y0()
    }

    constructor(pager: ViewPager) {
        d = 23
        f = pager
        e = Rect()
    }

    constructor(content: com.google.api.client.util.c0_2, encoding: androidx.preference.c) {
        d = 24
        e = content
        f = encoding
    }

    /**
     * f starts as the poll-failed sentinel, meaning no element is buffered.
     */
    constructor(channel: AbstractChannel) {
        d = 20
        e = channel
        f = ChannelSymbols.POLL_FAILED
    }

    /**
     * positions must have at least as many entries as colors. A non-Int color or a non-Float
     * position throws ClassCastException.
     */
    constructor(colors: ArrayList<*>, positions: ArrayList<*>) {
        d = 25
        val size = colors.size
        e = IntArray(size)
        f = FloatArray(size)
        for (index in 0 until size) {
            (e as IntArray)[index] = colors[index] as Int
            (f as FloatArray)[index] = positions[index] as Float
        }
    }

    constructor(snapshot: StateSnapshot) {
        d = 27
        e = false
        val defaultSnapshot = StateSnapshot.DEFAULT
        e = snapshot.first
        f = snapshot.second
    }

    constructor(source: Source) {
        d = 28
        f = HashSet<Any?>()
        e = source
    }

    /**
     * Forwards the event to the parent fragment's child manager first, passing true, before
     * handling this manager's listeners.
     */
    fun A(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.A(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun B(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.B(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun C(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.C(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun D(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.D(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun E(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.E(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun F(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.F(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun G(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.G(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun H(prefix: String, writer: PrintWriter) {
        val viewModel = f as LoaderViewModel
        if (viewModel.loaders.count > 0) {
            writer.print(prefix)
            writer.println("Loaders:")
            val innerPrefix = "$prefix    "
            var index = 0
            while (true) {
                val loaders = viewModel.loaders
                if (index >= loaders.count) {
                    return
                }
                val info = loaders.values[index] as LoaderInfo
                writer.print(prefix)
                writer.print("  #")
                writer.print(viewModel.loaders.keys[index])
                writer.print(": ")
                writer.println(info.toString())
                writer.print(innerPrefix)
                writer.print("mId=")
                writer.print(info.id)
                writer.print(" mArgs=")
                writer.println(info.args)
                writer.print(innerPrefix)
                writer.print("mLoader=")
                writer.println(info.loader)
                val loader = info.loader
                val loaderPrefix = "$innerPrefix  "
                writer.print(loaderPrefix)
                writer.print("mId=")
                writer.print(loader.id)
                writer.print(" mListener=")
                writer.println(loader.listener)
                if (loader.started || loader.contentChanged) {
                    writer.print(loaderPrefix)
                    writer.print("mStarted=")
                    writer.print(loader.started)
                    writer.print(" mContentChanged=")
                    writer.print(loader.contentChanged)
                    writer.print(" mProcessingChange=")
                    writer.println(false)
                }
                if (loader.abandoned || loader.reset) {
                    writer.print(loaderPrefix)
                    writer.print("mAbandoned=")
                    writer.print(loader.abandoned)
                    writer.print(" mReset=")
                    writer.println(loader.reset)
                }
                if (loader.task != null) {
                    writer.print(loaderPrefix)
                    writer.print("mTask=")
                    writer.print(loader.task)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (loader.cancellingTask != null) {
                    writer.print(loaderPrefix)
                    writer.print("mCancellingTask=")
                    writer.print(loader.cancellingTask)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (info.callbacks != null) {
                    writer.print(innerPrefix)
                    writer.print("mCallbacks=")
                    writer.println(info.callbacks)
                    val callbacks = info.callbacks
                    val callbacksPrefix = "$innerPrefix  "
                    writer.print(callbacksPrefix)
                    writer.print("mDeliveredData=")
                    writer.println(callbacks.e)
                }
                writer.print(innerPrefix)
                writer.print("mData=")
                var data: Any? = info.e
                // The sentinel value counts as no data and prints as "null".
                if (data === androidx.lifecycle.r_2.k_3) {
                    data = null
                }
                val builder = StringBuilder(64)
                val tail: String
                if (data == null) {
                    tail = "null"
                } else {
                    val dataClass = data.javaClass
                    builder.append(dataClass.simpleName)
                    builder.append("{")
                    builder.append(Integer.toHexString(System.identityHashCode(dataClass)))
                    tail = "}"
                }
                writer.println(builder.append(tail).toString())
                writer.print(innerPrefix)
                writer.print("mStarted=")
                // Reported as started whenever c is positive.
                writer.println(info.c > 0)
                index++
            }
        }
    }

    /** Looks up a direct child document of the tree [f] by display name. */
    fun I(name: String): l_2? {
        val context = e as Context
        val resolver = context.contentResolver
        val treeUri = f as Uri
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri))
        val projection = SafQuery.projection
        var cursor: Cursor? = null
        try {
            cursor = resolver.query(childrenUri, projection, null, null, null)
            var documentId: String
            var displayName: String?
            do {
                // Children are read one at a time, and the first with an exactly equal display
                // name wins. If none matches, the result is null.
                if (!cursor!!.moveToNext()) {
                    return null
                }
                documentId = cursor.getString(0)
                displayName = cursor.getString(1)
                if (!cursor.isNull(2)) {
                    cursor.getLong(2)
                }
            } while (name != displayName)
            val documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
            val found = l_2(12, context, documentUri)
            SafQuery.log("findFileDirect finish")
            return found
        } catch (ex: Exception) {
            return null
        } finally {
            SafQuery.closeQuietly(cursor)
        }
    }

    /**
     * Walks children from fromIndex toward toIndex, excluding toIndex. Nothing is scanned when the
     * two are equal.
     */
    fun J(fromIndex: Int, toIndex: Int, preferredFlags: Int, acceptableFlags: Int): View? {
        val callback = e as z0_2
        val parentStart = callback.b()
        val parentEnd = callback.a()
        val step = if (toIndex > fromIndex) 1 else -1
        var acceptable: View? = null
        var index = fromIndex
        while (index != toIndex) {
            val child = callback.e(index)
            val childStart = callback.d(child)
            val childEnd = callback.c(child)
            // The y0 in f is overwritten for every child and holds the last child's bounds
            // afterwards.
            val boundFlags = f as y0
            boundFlags.b = parentStart
            boundFlags.c = parentEnd
            boundFlags.d = childStart
            boundFlags.e = childEnd
            // A child matching preferredFlags is returned at once. A zero mask skips that test.
            if (preferredFlags != 0) {
                boundFlags.a = preferredFlags
                if (boundFlags.a()) {
                    return child
                }
            }
            if (acceptableFlags != 0) {
                boundFlags.a = acceptableFlags
                if (boundFlags.a()) {
                    // A child matching acceptableFlags is remembered, so the last such child in
                    // scan order is returned when no preferred child is found.
                    acceptable = child
                }
            }
            index += step
        }
        return acceptable
    }

    /** Suspends until the channel has an element or is closed. */
    fun L(continuation: Continuation): Any? {
        val current = f
        val pollFailed = ChannelSymbols.POLL_FAILED
        // An element already buffered in f answers true without suspending.
        if (current !== pollFailed) {
            return true
        }
        val channel = e as AbstractChannel
        f = channel.pollInternal()
        // A successful poll stays in f.
        if (f !== pollFailed) {
            return true
        }
        val intercepted = Intercepts.intercepted(continuation)
        val cancellable: CancellableContinuationImpl
        // A reusable continuation is taken from the intercepted one when its state can be reset;
        // otherwise a new one is made.
        if (intercepted !is kotlinx.coroutines.internal.d_2) {
            cancellable = CancellableContinuationImpl(intercepted, 1)
        } else {
            var reused = intercepted.j()
            if (reused == null || !reused.resetStateReusable()) {
                reused = null
            }
            cancellable = reused ?: CancellableContinuationImpl(intercepted, 2)
        }
        val receive = ReceiveHasNext(this, cancellable)
        while (true) {
            // If the receive is queued, cancelling removes it from the channel again. If it is not
            // queued, the channel may already hold an element, so it is polled again.
            if (channel.enqueueReceive(receive)) {
                cancellable.invokeOnCancellation(RemoveReceiveOnCancel(channel, receive))
            } else {
                val polled = channel.pollInternal()
                f = polled
                // Still no element, so loop and try to enqueue again.
                if (polled === pollFailed) {
                    continue
                }
                val onUndelivered = channel.onUndeliveredElement
                // The polled element is kept in f. If the channel has an undelivered-element
                // handler, it is attached so a cancelled resume still reports that element.
                val onCancellation = if (onUndelivered != null) {
                    kotlinx.coroutines.internal.o_2(onUndelivered, polled, cancellable.context)
                } else {
                    null
                }
                cancellable.resumeImpl(true, cancellable.resumeMode, onCancellation)
            }
            return cancellable.getResult()
        }
    }

    fun M(view: View): Boolean {
        val callback = e as z0_2
        val parentStart = callback.b()
        val parentEnd = callback.a()
        val childStart = callback.d(view)
        val childEnd = callback.c(view)
        val boundFlags = f as y0
        boundFlags.b = parentStart
        boundFlags.c = parentEnd
        boundFlags.d = childStart
        boundFlags.e = childEnd
        // Tests the view's bounds against a fixed flag mask, using the same shared y0.
        boundFlags.a = 24579
        return boundFlags.a()
    }

    /** Appends a timestamped line to the hourly log file. */
    fun N(message: String) {
        val dir = SdCardManageAct.dataDir()
        // One file per hour, named by the pattern in e. Each line starts with the time from f and
        // a space.
        val fileName = (e as SimpleDateFormat).format(Date()) + ".evverex.log"
        val file = File(dir, fileName)
        val time = (f as SimpleDateFormat).format(Date()) + " "
        try {
            FileUtil.appendText(file, time + message + "\n")
        } catch (ex: FileWriteException) {
            ex.printStackTrace()
        }
    }

    fun O(holder: r0_2, flag: Int): ItemHolderInfo? {
        val layoutMap: SimpleArrayMap<Any?, Any?> = e as ArrayMap<Any?, Any?>
        val index = layoutMap.indexOfKey(holder)
        // A holder with no record, or whose record lacks the requested bit, gives null and leaves
        // the map unchanged.
        if (index < 0) {
            return null
        }
        val record = layoutMap.valueAt(index) as a1_2?
        if (record != null) {
            val flags = record.a
            if ((flags and flag) != 0) {
                val remaining = flags and flag.inv()
                record.a = remaining
                val info: ItemHolderInfo?
                if (flag == 4) {
                    info = record.b
                } else {
                    if (flag != 8) {
                        throw IllegalArgumentException("Must provide flag PRE or POST")
                    }
                    info = record.c
                }
                // 0xc is bits 4 and 8 together. Once neither info bit remains, the record is
                // dropped from the map, wiped and passed to a1_2.d.e. For example, flags 12 with
                // flag 4 leave 8 and keep the record; a later call with 8 leaves 0 and removes it.
                if ((remaining and 0xc) == 0) {
                    layoutMap.removeAt(index)
                    record.a = 0
                    record.b = null
                    record.c = null
                    a1_2.d.e(record)
                }
                return info
            }
        }
        return null
    }

    fun P(holder: r0_2) {
        val orDefault = (e as ArrayMap<Any?, Any?>).getOrDefault(holder, null) as a1_2?
        if (orDefault == null) {
            return
        }
        // Clears only bit 1. A holder without a record is ignored.
        orDefault.a = orDefault.a and 1.inv()
    }

    fun Q(holder: r0_2) {
        val oldChangedHolders = f as LongSparseArray<Any?>
        // Scans from the end and removes only the last entry that holds this exact holder.
        var index = oldChangedHolders.size() - 1
        while (index >= 0) {
            if (holder !== oldChangedHolders.valueAt(index)) {
                index--
                continue
            }
            val values = oldChangedHolders.values
            val value = values[index]
            val deleted = LongSparseArray.DELETED
            if (value !== deleted) {
                // Removal marks the slot DELETED and sets garbage instead of shifting the arrays
                // now.
                values[index] = deleted
                oldChangedHolders.garbage = true
            }
            break
        }
        // The record is removed and recycled whether or not the holder was found in f.
        val record = (e as ArrayMap<Any?, Any?>).remove(holder) as a1_2?
        if (record != null) {
            record.a = 0
            record.b = null
            record.c = null
            a1_2.d.e(record)
        }
    }

    /** Asks the speech service to read [text]; in English mode it flags text without Japanese characters. */
    fun R(text: String, mode: Int) {
        val context = e as Context
        val cached = EvverexUtil.forceEnglish
        var hasJapanese = false
        val forceEnglish: Boolean
        if (cached != null) {
            forceEnglish = cached
        } else {
            forceEnglish = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PSFE", false)
            EvverexUtil.forceEnglish = forceEnglish
        }
        if (forceEnglish) {
            for (index in 0 until text.length) {
                val block = Character.UnicodeBlock.of(text[index])
                // Only characters in these five blocks count as Japanese, and any one of them
                // makes "p3" false. Empty text leaves it true.
                if (Character.UnicodeBlock.HIRAGANA.equals(block) || Character.UnicodeBlock.KATAKANA.equals(block)
                    || Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS.equals(block)
                    || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
                    || Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(block)) {
                    hasJapanese = true
                    break
                }
            }
            val english = !hasJapanese
            val serviceStatus = SpeechService.status
            val intent = Intent(context, SpeechService::class.java)
            intent.putExtra("p1", text)
            intent.putExtra("p2", mode)
            intent.putExtra("p3", english)
            context.startService(intent)
            return
        }
        // Without forced English, "p3" is always false.
        val serviceStatus = SpeechService.status
        val intent = Intent(context, SpeechService::class.java)
        intent.putExtra("p1", text)
        intent.putExtra("p2", mode)
        intent.putExtra("p3", false)
        context.startService(intent)
    }

    /** Reads one Gservices value, using and filling the shared cache. */
    fun T(): Any? {
        val loader = e as l_2
        val key = f as String
        val resolver = (loader.e as Context).contentResolver
        val contentUri = f_2.a
        var version: Any? = null
        var value: String? = null
        synchronized(f_2::class.java) {
            // First use creates the cache and registers an observer on f_2.a. After that, a set
            // f_2.d flag clears all cached maps at once.
            if (f_2.e == null) {
                f_2.d.set(false)
                f_2.e = HashMap(16, 1.0f)
                // A new token object starts each cache generation. It is read under the lock and
                // passed with the result to f_2.a after the unlocked query.
                f_2.j = Any()
                resolver.registerContentObserver(f_2.a, true, e_2(0))
            } else if (f_2.d.getAndSet(false)) {
                f_2.e.clear()
                f_2.f.clear()
                f_2.g.clear()
                f_2.h.clear()
                f_2.i.clear()
                f_2.j = Any()
            }
            version = f_2.j
            val containsKey = f_2.e.containsKey(key)
            value = null
            // A cached key returns without a query, even when its cached value is null.
            if (containsKey) {
                val cachedValue = f_2.e.get(key) as String?
                if (cachedValue != null) {
                    value = cachedValue
                }
                return value
            }
            val prefixCount = f_2.k.size
        }
        // The provider query runs outside the lock, with the key as the only selection argument.
        val cursor = resolver.query(f_2.a, null, null, arrayOf(key), null)
        if (cursor != null) {
            var string: String?
            try {
                // An empty result is still passed to f_2.a for this key, as null.
                if (!cursor.moveToFirst()) {
                    f_2.a(version, key, null)
                    return value
                }
                string = cursor.getString(1)
            } finally {
                cursor.close()
            }
            if (string != null && string.equals(null)) {
                string = null
            }
            f_2.a(version, key, string)
            if (string != null) {
                value = string
            }
        }
        return value
    }

    /** Returns a Gservices value, or null while the user is still locked (direct boot). */
    fun U(key: String?): String? {
        val context = e as Context?
        if (context != null) {
            val cachedManager = g_2.a
            // On API 24 and later the lookup is skipped while the user is locked. Once an unlock
            // is seen, g_2.b latches and later calls skip this check entirely.
            if (Build.VERSION.SDK_INT >= 24 && !g_2.b) {
                var alreadyUnlocked = false
                var unlocked = false
                synchronized(g_2::class.java) {
                    if (g_2.b) {
                        alreadyUnlocked = true
                    } else {
                        // There are at most two attempts. A NullPointerException from UserManager
                        // drops the cached manager and retries once with a fresh one. If both
                        // attempts fail, unlocked stays false and null is returned.
                        var attempt = 1
                        while (true) {
                            unlocked = false
                            if (attempt <= 2) {
                                if (g_2.a == null) {
                                    g_2.a = androidx.appcompat.app.o_2.x(context) as UserManager?
                                }
                                val manager = g_2.a
                                // With no UserManager available, the user is treated as unlocked.
                                if (manager == null) {
                                    unlocked = true
                                    break
                                }
                                try {
                                    // A user that is not running also counts as unlocked, so the
                                    // lookup goes ahead.
                                    if (manager.isUserUnlocked || !manager.isUserRunning(android.os.Process.myUserHandle())) {
                                        unlocked = true
                                    }
                                } catch (ex: NullPointerException) {
                                    Log.w("DirectBootUtils", "Failed to check if user is unlocked.", ex)
                                    g_2.a = null
                                    attempt++
                                    continue
                                }
                            }
                            if (unlocked) {
                                // The cached manager is only needed until the unlock is seen, so
                                // it is released here.
                                g_2.a = null
                            }
                            break
                        }
                        if (unlocked) {
                            g_2.b = true
                        }
                    }
                }
                if (!alreadyUnlocked && !unlocked) {
                    return null
                }
            }
            val failure: RuntimeException = try {
                val lookup = l_2(11, this, key)
                var result: Any?
                try {
                    result = lookup.T()
                } catch (ex: SecurityException) {
                    // A SecurityException on the first read is retried once with the caller's
                    // binder identity cleared, so the query runs as this process. The identity is
                    // restored even if the retry throws.
                    val callingIdentity = Binder.clearCallingIdentity()
                    try {
                        result = lookup.T()
                    } finally {
                        Binder.restoreCallingIdentity(callingIdentity)
                    }
                }
                return result as String?
            } catch (ex: IllegalStateException) {
                ex
            } catch (ex: SecurityException) {
                ex
            } catch (ex: NullPointerException) {
                ex
            }
            Log.e("GservicesLoader", "Unable to read GServices for: " + key, failure)
            return null
        }
        return null
    }

    override fun a(manager: LocationManager) {
        manager.unregisterGnssStatusCallback(f as GnssCallback)
    }

    override fun b(mode: Mode, menu: Menu): Boolean {
        return (e as ModeCallback).b(mode, menu)
    }

    @Throws(RemoteException::class, IOException::class, AuthException::class)
    override fun d(binder: IBinder?): Any? {
        val stubFlag = h0_2.b
        val service: p0_2?
        if (binder == null) {
            service = null
        } else {
            // In the same process the local implementation is used; otherwise calls go through a
            // proxy.
            val localInterface = binder.queryLocalInterface("com.google.android.auth.IAuthManagerService")
            service = if (localInterface is p0_2) localInterface else r_2(binder)
        }
        val proxy: BaseProxy = service as r_2
        val request = Parcel.obtain()
        request.writeInterfaceToken(proxy.descriptor)
        request.writeString(e as String)
        d_2.b(request, f as Bundle)
        // Transaction code 2 carries e as a string and f as a bundle.
        val reply = proxy.transactAndReadException(request, 2)
        val bundle = d_2.a(reply, Bundle.CREATOR) as Bundle?
        reply.recycle()
        // A null reply bundle is reported as an IOException. A false "booleanResult" is reported
        // as an AuthException carrying "Error", which may be null. Success returns null.
        if (bundle == null) {
            val noArgs = arrayOfNulls<Any>(0)
            AuthUtil.logger.warn("Service call returned null.", *noArgs)
            throw IOException("Service unavailable.")
        }
        val error = bundle.getString("Error")
        if (!bundle.getBoolean("booleanResult")) {
            throw AuthException(error)
        }
        return null
    }

    override fun e(mode: Mode, item: MenuItem): Boolean {
        return (e as ModeCallback).e(mode, item)
    }

    override fun f(intent: Intent) {
        (e as AlertDialog).dismiss()
        (f as Activity).startActivityForResult(intent, 7)
    }

    override fun h(task: Task) {
        if (task.isSuccessful()) {
            val location = task.getResult() as Location?
            (e as AtomicReference<Any?>).set(location)
        }
        (f as CountDownLatch).countDown()
    }

    override fun i(collector: FlowCollector, continuation: Continuation): Any? {
        val mappingCollector = androidx.slidingpanelayout.widget.c(collector, f as androidx.fragment.app.g_2)
        val result = (e as Flow).i(mappingCollector, continuation)
        // A suspended upstream is passed on unchanged, so the caller suspends too. Otherwise
        // collection has finished and Unit is returned.
        if (result === CoroutineState.COROUTINE_SUSPENDED) {
            return result
        }
        return UnitValue.INSTANCE
    }

    override fun k(mode: Mode, menu: MenuModel): Boolean {
        return (e as ModeCallback).k(mode, menu)
    }

    override fun l() {
        (e as Animator).end()
        if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Animator from operation " + (f as androidx.fragment.app.v0_2?) + " has been canceled.")
        }
    }

    override fun m(manager: LocationManager, listener: StatusListener) {
        // The listener is stored before the callback in f is registered; a() later unregisters
        // that same callback.
        e = listener
        androidx.appcompat.widget.h0_2.j(manager, f as GnssCallback)
    }

    /**
     * The wrapped callback is told first. Then the pending runnable t is removed, any running
     * animation is cancelled, and r fades to transparent.
     */
    override fun n(mode: Mode) {
        (e as ModeCallback).n(mode)
        val delegate = f as androidx.appcompat.app.b0_2
        if (delegate.s != null) {
            delegate.h.decorView.removeCallbacks(delegate.t)
        }
        if (delegate.r != null) {
            val running = delegate.u
            if (running != null) {
                running.cancel()
            }
            val fadeOut = ViewCompat.animate(delegate.r)
            fadeOut.alpha(0.0f)
            delegate.u = fadeOut
            fadeOut.setListener(androidx.appcompat.app.t_2(2, this))
        }
        delegate.q_3 = null
    }

    override fun o(preference: Preference): Boolean {
        (e as PreferenceGroup).V = Int.MAX_VALUE
        val adapter = f as androidx.preference.u_2
        val handler = adapter.g
        val syncRunnable = adapter.h
        // Removing before posting keeps at most one pending copy of the runnable.
        handler.removeCallbacks(syncRunnable)
        handler.post(syncRunnable)
        return true
    }

    @Throws(IOException::class)
    override fun p(stream: OutputStream) {
        f as androidx.preference.c
        val wrapped = WrappedOutputStream(stream)
        val gzipStream: OutputStream = GZIPOutputStream(wrapped)
        (e as com.google.api.client.util.c0_2).p(gzipStream)
        // Closing the gzip stream writes its trailer; without the close, the output is incomplete.
        gzipStream.close()
    }

    fun r(holder: r0_2, info: ItemHolderInfo) {
        val layoutMap: SimpleArrayMap<Any?, Any?> = e as ArrayMap<Any?, Any?>
        // Creates the record on first use. The info replaces any earlier one in c, and bit 8 is
        // added to the existing bits.
        var record = layoutMap.getOrDefault(holder, null) as a1_2?
        if (record == null) {
            record = a1_2.a()
            layoutMap.put(holder, record)
        }
        record.c = info
        record.a = record.a or 8
    }

    fun s(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.s(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun t(recursive: Boolean) {
        val manager = f as androidx.fragment.app.l0_2
        val hostContext = manager.t.s
        val host = manager.v
        if (host != null) {
            host.o().l.t(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    override fun toString(): String {
        when (d) {
            // Only kind 19 has its own text, which names the owner's class.
            19 -> {
                val builder = StringBuilder(128).append("LoaderManager{")
                    .append(Integer.toHexString(System.identityHashCode(this))).append(" in ")
                val ownerClass = (e as androidx.lifecycle.l_2).javaClass
                return builder.append(ownerClass.simpleName).append("{")
                    .append(Integer.toHexString(System.identityHashCode(ownerClass))).append("}}").toString()
            }
            else -> return super.toString()
        }
    }

    override fun u(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val applied = ViewCompat.onApplyWindowInsets(view, insets)
        // Consumed insets are returned as they are, without dispatching to children.
        if (applied.impl.isConsumed()) {
            return applied
        }
        val appliedImpl = applied.impl
        val left = appliedImpl.getSystemWindowInsets().left
        // The Rect in e is reused on every call.
        val bounds = e as Rect
        bounds.left = left
        bounds.top = applied.getSystemWindowInsetTop()
        bounds.right = appliedImpl.getSystemWindowInsets().right
        bounds.bottom = appliedImpl.getSystemWindowInsets().bottom
        val pager: ViewGroup = f as ViewPager
        val childCount = pager.childCount
        // Every child gets the full insets. The result keeps, per side, the smallest of the
        // pager's value and what each child left; for example, a top of 48 where one child leaves
        // 0 gives a top of 0.
        for (index in 0 until childCount) {
            val child = pager.getChildAt(index)
            var childInsets = applied
            // Before API 21 the children are not dispatched to, and the pager's own insets are
            // kept.
            if (Build.VERSION.SDK_INT >= 21) {
                val platformInsets: WindowInsets? = applied.toWindowInsets()
                if (platformInsets != null) {
                    val dispatched = ViewInsetsApi.dispatchApplyWindowInsets(child, platformInsets)
                    if (!dispatched.equals(platformInsets)) {
                        childInsets = WindowInsetsCompat.toWindowInsetsCompat(child, dispatched)
                    }
                }
            }
            val childImpl = childInsets.impl
            bounds.left = Math.min(childImpl.getSystemWindowInsets().left, bounds.left)
            bounds.top = Math.min(childInsets.getSystemWindowInsetTop(), bounds.top)
            bounds.right = Math.min(childImpl.getSystemWindowInsets().right, bounds.right)
            bounds.bottom = Math.min(childImpl.getSystemWindowInsets().bottom, bounds.bottom)
        }
        return applied.replaceSystemWindowInsets(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    fun v(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.v(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun w(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.w(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun x(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.x(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun y(recursive: Boolean) {
        val host = (f as androidx.fragment.app.l0_2).v
        if (host != null) {
            host.o().l.y(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    fun z(recursive: Boolean) {
        val manager = f as androidx.fragment.app.l0_2
        val hostContext = manager.t.s
        val host = manager.v
        if (host != null) {
            host.o().l.z(true)
        }
        val iterator = (e as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            Casts.fail(iterator.next())
            throw NullPointerException()
        }
    }

    companion object {
        @JvmField public var g: l_2? = null
        @JvmField public var h: String? = null

        /** Loads a string resource, in English when the "PSFE" preference is set. */
        @JvmStatic
        fun K(resId: Int, context: Context, arg: String?): String {
            // The preference is read once and cached in EvverexUtil.forceEnglish. Later changes to
            // "PSFE" are not seen while that cache is set.
            val cached = EvverexUtil.forceEnglish
            val forceEnglish: Boolean
            if (cached != null) {
                forceEnglish = cached
            } else {
                forceEnglish = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PSFE", false)
                EvverexUtil.forceEnglish = forceEnglish
            }
            // Without the preference the current locale is used. An empty or null arg selects the
            // overload with no format argument.
            if (!forceEnglish) {
                if (TextUtils.isEmpty(arg)) {
                    return context.getString(resId)
                }
                return context.getString(resId, arg)
            }
            val configuration = context.resources.configuration
            // The resources are switched to English for this one lookup.
            configuration.locale = Locale.ENGLISH
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            val text = if (TextUtils.isEmpty(arg)) context.getString(resId) else context.getString(resId, arg)
            // Resets to the system locale, not to whatever locale the resources had before the
            // call.
            configuration.locale = Resources.getSystem().configuration.locale
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            return text
        }

        @JvmStatic
        fun S(context: Context): l_2 {
            synchronized(l_2::class.java) {
                if (g == null) {
                    // The first caller fixes the shared instance. With READ_GSERVICES granted it
                    // holds the context and an observer; otherwise it has no context, and U
                    // returns null until V resets it.
                    g = if (PermissionCompat.checkSelfPermission(context, "com.google.android.providers.gsf.permission.READ_GSERVICES") == 0)
                        l_2(context, 0) else l_2(0)
                }
                return g!!
            }
        }

        @JvmStatic
        fun V() {
            synchronized(l_2::class.java) {
                val current = g
                if (current != null) {
                    val context = current.e as Context?
                    if (context != null && current.f as e_2? != null) {
                        // Unregisters the observer that a context-built instance registered, so
                        // the next S call builds a fresh instance.
                        context.contentResolver.unregisterContentObserver(g!!.f as e_2)
                    }
                }
                g = null
            }
        }

        /** Fills the result list of [holder] with the records whose notes match every word of [query]. */
        @JvmStatic
        fun q(holder: l_2, activity: Activity, query: String) {
            val results = holder.f as ArrayList<Any?>
            // The previous results are discarded before loading starts.
            results.clear()
            val folders = FolderIndex.load(activity)
            val ids = folders.ids as List<*>
            val names = folders.names as List<*>
            val list = ArrayList<Record>()
            for (index in ids.indices) {
                val folderId = ids[index] as Int
                val folderName = names[index] as String
                for (record in EvverexUtil.listRecords(activity, folderId) as ArrayList<Record>) {
                    // Each record is tagged with its folder name before all folders are merged and
                    // sorted with KindComparator(4).
                    record.folderName = folderName
                    list.add(record)
                }
            }
            Collections.sort(list, KindComparator(4))
            // Splits on single spaces, so consecutive spaces give empty words. Each word is
            // NFKC-normalized and lowercased in the default locale before matching.
            val words = TextUtils.split(query, " ")
            for (index in words.indices) {
                words[index] = Normalizer.normalize(words[index], Normalizer.Form.NFKC).toLowerCase(Locale.getDefault())
            }
            val notes = EvverexUtil.loadRecordNotes(activity)
            for (record in list) {
                val fields = notes.get(record.date.time) as Array<String>?
                if (fields != null) {
                    val matcher = androidx.fragment.app.g_2.B(fields)
                    if (matcher.x(words)) {
                        record.name = matcher.e as String
                        record.memo = matcher.f as String
                        results.add(record)
                    }
                }
            }
        }
    }

}
