/*
 * Holds an integer kind in d and two untyped slots, e and f, whose contents depend on which
 * constructor built the object and which method it serves. With two date formats it appends
 * timestamped lines to hourly log files. With a Context it starts the speech service or loads
 * strings, and the cached "PSFE" flag it shares with K switches both to English. With a Context
 * and a tree Uri it finds child documents. It also registers and unregisters a GNSS status
 * callback, dismisses a dialog before starting an activity, and fills a result list from a search
 * of stored records.
 */
package com.google.android.gms.internal.auth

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
import androidx.viewpager.widget.ViewPager
import com.selrovio.evverex_impl.SdCardManageAct
import com.selrovio.evverex_impl.SpeechService
import location.SortComparator as KindComparator
import app.ui.ViewAdapter
import saf.SafQueryHelper as SafQuery
import app.evverex.ui.FileUtil
import app.evverex.ui.NoSpaceException as FileWriteException
import app.evverex.ui.TrackExporter
import app.evverex.ui.SatelliteStatusCallback as GnssCallback
import app.evverex.ui.GpsStatusRegistrar
import app.evverex.ui.IntentHandler
import app.evverex.ui.TrackEntry as Record
import app.evverex.ui.RecordStorage
import app.evverex.ui.SerialPair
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
class l_2 : GpsStatusRegistrar, IntentHandler {

    /**
     * Set by every constructor, but the methods shown never read it; they cast e and f directly,
     * so calling a method on an object built for another kind throws.
     */
    @JvmField public var d: Int = 0
    /**
     * Holds, depending on use, the file-name date format, a Context, an AlertDialog for
     * handleIntent, or the ViewAdapter stored by register.
     */
    @JvmField public var e: Any? = null
    /**
     * Holds, depending on use, the line-time format, the GNSS callback, the search result list, a
     * tree or document Uri, or the Activity for handleIntent.
     */
    @JvmField public var f: Any? = null

    /**
     * Kind 18 keeps the file-name and line-time formats used by N.
     */
    constructor(kind: Int) {
        d = kind
        when (kind) {
            14 -> {
                // The callback is given this holder, and register and unregister pass this same
                // callback instance.
                f = GnssCallback(this)
            }
            15 -> {
                // This is the list that q clears and refills.
                f = ArrayList<Any?>()
            }
            18 -> {
                // One file name per clock hour; both formats use the default locale and time zone.
                e = SimpleDateFormat("yyyy-MM-dd-HH")
                f = SimpleDateFormat("HH:mm:ss.SSS")
            }
            else -> {
                // Any other kind leaves both slots null.
                e = null
                f = null
            }
        }
    }

    constructor(kind: Int, first: Any?, second: Any?) {
        d = kind
        e = first
        f = second
    }

    /**
     * The argument order is the reverse of the three-argument constructor, and marker is never
     * read.
     */
    constructor(second: Any?, first: Any?, kind: Int, marker: Boolean) {
        d = kind
        f = second
        e = first
    }

    /**
     * Only kind 17 keeps the context; any other kind leaves e and f null.
     */
    constructor(context: Context, kind: Int) {
        d = kind
        when (kind) {
            17 -> {
                e = context
            }
        }
    }

    /** Looks up a direct child document of the tree [f] by display name. */
    fun I(name: String): l_2? {
        // Needs a Context in e and a tree Uri in f, as in the holders this method itself returns.
        val context = e as Context
        val resolver = context.contentResolver
        val treeUri = f as Uri
        // Lists the children of the tree's root document; nested folders are not searched.
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(treeUri))
        val projection = SafQuery.DOCUMENT_PROJECTION
        var cursor: Cursor? = null
        try {
            cursor = resolver.query(childrenUri, projection, null, null, null)
            var documentId: String
            var displayName: String?
            do {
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
            // Any failure, including a null cursor from the query, gives null instead of throwing.
            return null
        } finally {
            // The cursor is closed on every path, including the early returns inside the loop.
            SafQuery.closeQuietly(cursor)
        }
    }

    /** Appends a timestamped line to the hourly log file. */
    fun N(message: String) {
        // Needs an object built with kind 18; for example, at 14:05:09.123 the message "start" is
        // written as the line "14:05:09.123 start" to the file for that hour.
        val dir = SdCardManageAct.dataDir()
        val fileName = (e as SimpleDateFormat).format(Date()) + ".evverex.log"
        val file = File(dir, fileName)
        val time = (f as SimpleDateFormat).format(Date()) + " "
        try {
            FileUtil.appendText(file, time + message + "\n")
        } catch (ex: FileWriteException) {
            ex.printStackTrace()
        }
    }

    /** Asks the speech service to read [text]; in English mode it flags text without Japanese characters. */
    fun R(text: String, mode: Int) {
        val context = e as Context
        // Uses the same cached "PSFE" flag as K, so whichever runs first fixes the value for both.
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
            // The scan stops at the first kana, full-width form, CJK ideograph or CJK punctuation
            // character; "Hello" sends p3 as true, while "東京" sends false.
            for (index in 0 until text.length) {
                val block = Character.UnicodeBlock.of(text[index])
                if (Character.UnicodeBlock.HIRAGANA.equals(block) || Character.UnicodeBlock.KATAKANA.equals(block)
                    || Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS.equals(block)
                    || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
                    || Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(block)) {
                    hasJapanese = true
                    break
                }
            }
            val english = !hasJapanese
            val serviceStatus = SpeechService.instanceCount
            val intent = Intent(context, SpeechService::class.java)
            // p1 carries the text, p2 the mode and p3 whether the text counts as English.
            intent.putExtra("p1", text)
            intent.putExtra("p2", mode)
            intent.putExtra("p3", english)
            context.startService(intent)
            return
        }
        val serviceStatus = SpeechService.instanceCount
        val intent = Intent(context, SpeechService::class.java)
        intent.putExtra("p1", text)
        intent.putExtra("p2", mode)
        // With the flag off, p3 is always false.
        intent.putExtra("p3", false)
        context.startService(intent)
    }

    override fun unregister(manager: LocationManager) {
        // f must still hold the callback made by the kind 14 constructor, or the cast throws.
        manager.unregisterGnssStatusCallback(f as GnssCallback)
    }

    /**
     * e must be the AlertDialog and f the Activity; the dialog is closed before the activity
     * starts, and request code 7 marks the result that comes back to that activity.
     */
    override fun handleIntent(intent: Intent) {
        (e as AlertDialog).dismiss()
        (f as Activity).startActivityForResult(intent, 7)
    }

    override fun register(manager: LocationManager, listener: ViewAdapter) {
        // The listener is stored before the callback in f is registered; unregister() later drops
        // that same callback.
        e = listener
        manager.registerGnssStatusCallback(f as GnssCallback)
    }

    companion object {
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
            // With the flag off the current locale is used; a null or empty arg selects the
            // overload that takes no format argument.
            if (!forceEnglish) {
                if (TextUtils.isEmpty(arg)) {
                    return context.getString(resId)
                }
                return context.getString(resId, arg)
            }
            // The context's shared resources are switched to English just for this lookup, then
            // set back to the system locale rather than to whatever locale the app had before.
            val configuration = context.resources.configuration
            configuration.locale = Locale.ENGLISH
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            val text = if (TextUtils.isEmpty(arg)) context.getString(resId) else context.getString(resId, arg)
            configuration.locale = Resources.getSystem().configuration.locale
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            return text
        }

        /** Fills the result list of [holder] with the records whose notes match every word of [query]. */
        @JvmStatic
        fun q(holder: l_2, activity: Activity, query: String) {
            // The holder must carry a list in f, as from the kind 15 constructor; earlier results
            // are dropped.
            val results = holder.f as ArrayList<Any?>
            results.clear()
            val folders = FolderIndex.load(activity)
            val ids = folders.ids as List<*>
            val names = folders.names as List<*>
            val list = ArrayList<Record>()
            // ids and names are paired by index, so both lists must be the same length; each
            // record is tagged with its group's name.
            for (index in ids.indices) {
                val folderId = ids[index] as Int
                val folderName = names[index] as String
                for (record in EvverexUtil.listRecords(activity, folderId) as ArrayList<Record>) {
                    record.folderName = folderName
                    list.add(record)
                }
            }
            // Sorting happens before filtering, so results keep the comparator's order.
            Collections.sort(list, KindComparator(4))
            val words = TextUtils.split(query, " ")
            for (index in words.indices) {
                // NFKC folding plus lowercasing makes full-width "ＡＢＣ" match "abc"; repeated
                // spaces give empty words, and an empty query gives none.
                words[index] = Normalizer.normalize(words[index], Normalizer.Form.NFKC).lowercase(Locale.getDefault())
            }
            val notes = EvverexUtil.loadRecordNotes(activity)
            for (record in list) {
                // Notes are keyed by the record's start time in milliseconds; records without an
                // entry are never added.
                val fields = notes.get(record.date.time) as Array<String>?
                if (fields != null) {
                    val matcher = androidx.fragment.app.g_2.B(fields)
                    if (matcher.x(words)) {
                        // On a match, the shown name and memo are replaced by the matcher's e and
                        // f before the record is added.
                        record.name = matcher.e as String
                        record.memo = matcher.f as String
                        results.add(record)
                    }
                }
            }
        }
    }

}

// RecordStorage's and TrackExporter's members under the names this file uses.
private object EvverexUtil {
    /** The "PSFE" setting (English speech and strings) as RecordStorage caches it. */
    var forceEnglish: Boolean?
        get() = RecordStorage.cachedFlagI
        set(value) { RecordStorage.cachedFlagI = value }

    /**
     * Returns the records of one group, which q merges across every group.
     */
    fun listRecords(context: Context, groupId: Int) = RecordStorage.readKukanList(context, groupId)

    /**
     * Maps each record's start time to its stored note fields.
     */
    fun loadRecordNotes(context: Context) = RecordStorage.loadMetaMap(context)
}

/** The track groups: ids (first) and names (second). */
private object FolderIndex {
    /**
     * Supplies the group ids and names that q pairs up by index.
     */
    fun load(context: Context): SerialPair = TrackExporter.loadGroupList(context)
}

/**
 * ids and names read the pair's first and second values as they stand, with no copying.
 */
private val SerialPair.ids get() = first
private val SerialPair.names get() = second

// A search result is a TrackEntry: its start time, and the name, memo and group name shown.
private val Record.date get() = startTime
/**
 * Writing name, memo or folderName changes the underlying TrackEntry fields directly.
 */
private var Record.name: String? get() = title; set(value) { title = value }
private var Record.memo: String? get() = note; set(value) { note = value }
private var Record.folderName: String? get() = path; set(value) { path = value }
