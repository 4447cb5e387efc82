package app.ui

import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.widget.Button
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.widget.z0_2
import callback.ValueListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Status
import com.selrovio.evverex.R
import com.selrovio.evverex_impl.CalendarAct
import com.selrovio.evverex_impl.DRadioGroup
import app.evverex.ui.AccountStore
import app.evverex.ui.AppUtil
import app.evverex.ui.CalendarPageHandler
import app.evverex.ui.CityNameKeeper
import app.evverex.ui.ColorPickerHost
import app.evverex.ui.ColorSelectListener
import app.evverex.ui.ColorSettings
import app.evverex.ui.DialogClickListener
import app.evverex.ui.DriveAccounts
import app.evverex.ui.ImportCallbackHost
import app.evverex.ui.LocationHolder
import app.evverex.ui.LocationRelay
import app.evverex.ui.LocationRequester
import app.evverex.ui.ProgressListener
import app.evverex.ui.RadioButtonHandler
import app.evverex.ui.RestoreResultListener
import app.evverex.ui.SyncHost
import app.evverex.ui.TimeoutRunnable
import app.evverex.ui.UiRunnable
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.coroutineContext
import pager.PageChangeListener

// Multi-purpose callback adapter: [kind] selects the behaviour, [target] holds the wrapped object.
class ViewAdapter(@JvmField val kind: Int, @JvmField val target: Any?) : j.v_2, h2.b_2, e1.k_2, ValueListener, e1.r0_2, h2.d_2, h2.c, PageChangeListener, RadioButtonHandler, ColorSelectListener, ProgressListener, RestoreResultListener, z0_2, k4.e_2, p0.p_2, p0.k0_2 {

    companion object {
        /**
         * The cached instance is built from the application context, so it does not hold on to an
         * Activity.
         */
        @JvmStatic @Synchronized fun getInstance(context: Context): ViewAdapter = getOrCreateInstance(context.applicationContext)
        @JvmStatic @Synchronized fun getOrCreateInstance(context: Context): ViewAdapter {
            // The first caller's context wins; later calls return the same instance whatever
            // context they pass.
            instance?.let { return it }
            val c = ViewAdapter(context)
            instance = c
            return c
        }
        @JvmField var instance: ViewAdapter? = null

        @JvmStatic fun initGhostView() {
            // The lookup runs once. If the class is missing, the failure is logged, ghostViewClass
            // stays null, and it is not retried.
            if (!ghostLoaded) {
                try {
                    ghostViewClass = Class.forName("android.view.GhostView")
                } catch (e: ClassNotFoundException) {
                    Log.i("GhostViewApi21", "Failed to retrieve GhostView class", e)
                }
                ghostLoaded = true
            }
        }
        @JvmField var ghostViewClass: Class<*>? = null
        @JvmField var ghostLoaded = false
        @JvmField var ghostAddMethod: Method? = null
        @JvmField var ghostAddChecked = false
        @JvmField var ghostRemoveMethod: Method? = null
        @JvmField var ghostRemoveChecked = false
    }

    /**
     * Default targets per kind: kind 11 gets a latch of count 1 that r() or w() releases, kind 24
     * gets a key string that toString() returns, and other kinds get a set with weakly held
     * members.
     */
    constructor(kind: Int) : this(kind, when (kind) {
        11 -> CountDownLatch(1)
        24 -> "opencensus-trace-span-key"
        26 -> m4.b_2.d
        27 -> n3.a_2()
        else -> Collections.newSetFromMap(WeakHashMap<Any?, Boolean>())
    })
    constructor(context: Context) : this(0, a1.a_2.a(context).apply { b(); c() })
    /**
     * Kind 29 wraps the group's overlay, which q() adds views to and e() removes them from.
     */
    constructor(group: ViewGroup) : this(29, group.overlay)

    private fun onFlagChanged(flag: Boolean) {}

    // Builds the display name of a city pair ("-" marks a missing name) and stores it under the id.
    fun putCityName(id: Long, names: Array<String>, via: Boolean) {
        // names needs at least two entries. If either is "-", the "unknown" text is used. For
        // example, ["Kita-Osaka", "Osaka"] gives the single-name form because the first name ends
        // with the second.
        val firstMissing = "-" == names[0]
        val keeper = target as CityNameKeeper
        val s = if (!firstMissing && "-" != names[1]) {
            if (via) keeper.context.getString(R.string.kw_cityname_via, names[0], names[1])
            else if (names[0].endsWith(names[1])) keeper.context.getString(R.string.kw_cityname_single, names[0])
            else names[0] + "\uff5e" + names[1]
        } else keeper.context.getString(R.string.kw_cityname_unaqu)
        keeper.cityNames.put(id, s)
    }

    // Re-requests location updates when no update came in for five seconds.
    fun requestIfIdle() {
        val request = LocationRequester.currentRequest
        val now = System.currentTimeMillis()
        val requester = target as LocationRequester
        // The update is stale only after more than 5000 ms. With a last update at 10000 ms, a call
        // at 15001 ms re-requests, and it does so only if auto update is enabled.
        if (now > requester.lastUpdateTime + 5000L && AccountStore.isAutoUpdateEnabled(requester.context)) {
            requester.updater.request(request.interval, request.minDistance, request.mode)
        }
    }

    /**
     * Recurses through the whole tree, so RadioButtons nested at any depth are passed on.
     */
    fun applyToRadioButtons(view: View) {
        if (view is RadioButton) { (target as RadioButtonHandler).onSelected(view) }
        else if (view is ViewGroup) { for (i in 0 until view.childCount) { this.applyToRadioButtons(view.getChildAt(i)) } }
    }

    @Synchronized fun clearStorage() {
        val storage = target as a1.a_2
        val lock = storage.a
        // The storage lock is held so the clear does not interleave with other users of the same
        // lock. apply() changes memory at once and writes to disk later.
        lock.lock()
        try {
            storage.b.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    override fun a(k: j.k_2?, z: Boolean) {
        if (k is j.c0_2) k.z.k().c(false)
        val callback = (target as androidx.appcompat.widget.k_2).h
        callback?.a(k, z)
    }

    override fun b(): Boolean {
        val connection = (target as e1.e0_2).g
        return connection != null && connection.e()
    }

    override fun c(k: j.k_2?): Boolean {
        if (k == null) return false
        val callback = (target as androidx.appcompat.widget.k_2).h
        return callback?.c(k) ?: false
    }

    override fun onLocationChanged(listener: Any?) {
        val holder = listener as LocationHolder
        LocationRelay.log("onLocationChanged")
        val relay = holder.relay
        if (relay.listener != null) {
            val location = target as Location
            // Zero altitude marks a fix without height. Such a fix is forwarded only if network
            // fixes are enabled, a nonzero altitude is known, and accuracy is under 300 m. It then
            // gets the last altitude and the "network" provider.
            if (location.altitude == 0.0) {
                if (!AccountStore.isNetworkFixEnabled(relay.context)) { LocationRelay.log("NetSkip:alt=0"); return }
                if (relay.lastAltitude == 0.0) {
                    try {
                        val lastLocation = androidx.preference.c.h(relay.locationClient)
                        if (lastLocation != null && lastLocation.altitude != 0.0) { relay.lastAltitude = lastLocation.altitude; LocationRelay.log("Apply lastLoc alt=${relay.lastAltitude}") }
                    } catch (e: Exception) {}
                }
                if (relay.lastAltitude == 0.0) { LocationRelay.log("NetSkip:lastAlt=0"); return }
                if (location.accuracy >= 300f) { LocationRelay.log("NetSkip:Accu300:${location.accuracy}"); return }
                location.altitude = relay.lastAltitude
                LocationRelay.log("Net:altFix=0->${relay.lastAltitude}")
                location.provider = "network"
            } else relay.lastAltitude = location.altitude
            relay.listener.onLocationChanged(location)
        }
    }

    override fun e(view: View) { (target as ViewGroupOverlay).remove(view) }

    override fun onScaleChanged(oldScale: Int, newScale: Float) {}

    override fun g(k: j.k_2?, m: j.m_2?) {
        val e = target as j.e_2
        // All pending callbacks are dropped first, even when k is not in the list and nothing new
        // is posted.
        e.j_3.removeCallbacksAndMessages(null)
        var idx = -1
        val n = e.l
        for (i in n.indices) { if (k === (n[i] as j.d_2).b) { idx = i; break } }
        if (idx == -1) return
        // Passes the entry after k, or null when k is the last one.
        val c = if (++idx < n.size) n[idx] as j.d_2 else null
        val runnable = TimeoutRunnable(this, c, m, k)
        val when_ = SystemClock.uptimeMillis() + 200L
        // Posted with token k so o() can cancel it by k, and it runs 200 ms later.
        e.j_3.postAtTime(runnable, k, when_)
    }

    override fun h(m: a0.m_2) {
        val success = m.l()
        val c = target as e1.c
        if (success) { c.a(); return }
        val exception = m.g()
        val status = if (exception is d1.f_2) exception.d else Status.k
        (c as a1.g_2).O0(status)
    }

    override suspend fun i(collector: k4.f_2) {
        val context = coroutineContext
        a4.i_2.b(context)
        val safeCollector = l4.e_2(collector, context)
        try {
            (target as suspend (l4.e_2) -> Unit)(safeCollector)
        } finally {
            // Runs whether the block completes or throws.
            safeCollector.k()
        }
    }

    override fun onProgress(s: String?, i: Int): Boolean {
        val host = target as SyncHost
        host.activity.runOnUiThread(androidx.activity.f_2(i, 2, this, s))
        // Returning false tells the caller to stop once cancellation was requested.
        return !AppUtil.isCancelRequested(host.context)
    }

    override fun onItemSelected(color: Int) {
        ColorSettings.lastColor = color
        ((target as ColorPickerHost).colorButton as Button).setTextColor(color)
    }

    override fun onPageSelected(position: Int) {
        CalendarAct.log("onPageSelected:$position")
        (target as CalendarPageHandler).calendarView.showPage(position)
    }

    override fun m(j: ConnectionResult?) {
        val c = target as e1.q_2
        c.m.lock()
        try { c.j = j; e1.q_2.k(c) } finally { c.m.unlock() }
    }

    override fun n(bundle: Bundle?) {
        val c = target as e1.q_2
        c.m.lock()
        try {
            val hint = c.i
            // The first bundle becomes the hint, even if it is null. Later non-null bundles are
            // merged into it.
            if (hint == null) { c.i = bundle } else if (bundle != null) { hint.putAll(bundle) }
            c.j = ConnectionResult.h
            e1.q_2.k(c)
        } finally { c.m.unlock() }
    }

    override fun o(k: j.k_2?, m: j.m_2?) { (target as j.e_2).j_3.removeCallbacksAndMessages(k) }

    override fun onStateChanged(z: Boolean) {
        when (this.kind) {
            17 -> {
                val c = target as ImportCallbackHost
                val p = DriveAccounts.list(c.activity)
                // An account with id 0 must exist, or indexOf gives -1 and the lookup throws.
                val s = (p.labels as List<*>)[(p.ids as List<Any?>).indexOf(0)] as String
                val ctx = c.activity
                AlertDialog.Builder(ctx)
                    .setIcon(if (z) android.R.drawable.ic_dialog_info else android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.bx_gd_restore_t)
                    .setMessage(if (z) ctx.getString(R.string.gu_bt_saved, s) else ctx.getString(R.string.gdi_t_failed))
                    .setPositiveButton(R.string.dialog_close, DialogClickListener(29))
                    .show()
            }
        }
    }

    override fun q(view: View) { (target as ViewGroupOverlay).add(view) }

    override fun r() {
        (target as CountDownLatch).countDown()
    }

    override fun onCleared() {
        when (this.kind) {
            // Other kinds also expect an ImportCallbackHost target.
            17 -> (target as ImportCallbackHost).activity.runOnUiThread(UiRunnable(4, this))
            else -> Toast.makeText((target as ImportCallbackHost).activity, R.string.gdbs_canceled, 0).show()
        }
    }

    override fun setVisibility(visibility: Int) { (target as View).visibility = visibility }

    override fun t(group: ViewGroup?, view: View?) {}

    override fun toString(): String {
        return when (kind) {
            24 -> target as String
            else -> super.toString()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun v(i: Int, lost: Boolean) {
        val c = target as e1.q_2
        val l = c.m
        l.lock()
        try {
            // When c.k reports y(), i is forwarded to c.e once and flagged. The next call clears
            // the flag and goes to j().
            if (!c.l) {
                val result = c.k
                if (result != null && result.y()) {
                    c.l = true
                    c.e.c(i)
                    return
                }
            }
            c.l = false
            e1.q_2.j(c, i, lost)
        } finally { l.unlock() }
    }

    override fun w(o: Any?) {
        (target as CountDownLatch).countDown()
    }

    override fun onSelected(button: RadioButton) {
        if (button.isChecked) {
            val o = target as DRadioGroup
            // updating stays true only while the previous button is unchecked, and the new id is
            // set after it is cleared.
            o.updating = true
            val i = o.checkedId
            if (i != -1) o.setChecked(i, false)
            o.updating = false
            o.setCheckedId(button.id)
        }
    }
}
