/*
 * ViewAdapter wraps one target object and serves several unrelated listener interfaces, casting
 * target to whatever type each callback needs, so an instance only works for the callbacks that
 * match the object it was built with. The kind field changes behaviour only in onStateChanged and
 * onCleared, where 17 is the one kind handled specially. Location fixes without altitude are
 * patched from the last known altitude before being forwarded. Radio handling walks a view tree
 * and keeps a single checked button in a DRadioGroup through the extension members at the end of
 * the file.
 */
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
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.Status
import com.selrovio.evverex.R
import com.selrovio.evverex_impl.CalendarAct
import com.selrovio.evverex_impl.DRadioGroup
import app.evverex.ui.RecordStorage as AccountStore
import app.evverex.ui.BackupUtils as AppUtil
import com.selrovio.evverex_impl.CalendarAct as CalendarPageHandler
import app.evverex.ui.CityNameKeeper
import app.evverex.ui.ToolOptionClickListener as ColorPickerHost
import app.evverex.ui.IndexListener
import app.evverex.ui.ExternalUtil
import app.evverex.ui.ClickHandler as DialogClickListener
import app.evverex.ui.TrackExporter
import app.evverex.ui.DriveRestoreThread as ImportCallbackHost
import app.evverex.ui.LocationHolder
import app.evverex.ui.GpsFusedController as LocationRelay
import app.evverex.ui.GpsController as LocationRequester
import app.evverex.ui.ValueAcceptor
import app.evverex.ui.RadioSelectListener as RadioButtonHandler
import app.evverex.ui.LoadCallback
import app.evverex.ui.GDriveImportTask as SyncHost
import app.evverex.ui.TimeoutRunnable
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.coroutineContext
import app.evverex.ui.UiTask as UiRunnable
import androidx.viewpager.widget.ViewPager

// Multi-purpose callback adapter: [kind] selects the behaviour, [target] holds the wrapped object.
class ViewAdapter(@JvmField val kind: Int, @JvmField val target: Any?) : ViewPager.OnPageChangeListener, RadioButtonHandler, IndexListener, ValueAcceptor, LoadCallback {

    private fun onFlagChanged(flag: Boolean) {}

    // Builds the display name of a city pair ("-" marks a missing name) and stores it under the id.
    fun putCityName(id: Long, names: Array<String>, via: Boolean) {
        // If the first name is "-", names[1] is never read. For example, ["A","B"] gives "A～B",
        // and ["Shinjuku","Shinjuku"] uses the single-name string because the first name ends with
        // the second. If via is true, the via string is used whenever both names are present.
        val firstMissing = "-" == names[0]
        val keeper = target as CityNameKeeper
        val s = if (!firstMissing && "-" != names[1]) {
            if (via) keeper.context.getString(R.string.kw_cityname_via, names[0], names[1])
            else if (names[0].endsWith(names[1])) keeper.context.getString(R.string.kw_cityname_single, names[0])
            else names[0] + "\uff5e" + names[1]
        } else keeper.context.getString(R.string.kw_cityname_unaqu)
        keeper.resolved.put(id, s)
    }

    // Re-requests location updates when no update came in for five seconds.
    fun requestLocationUpdate() {
        val request = LocationRequester.currentRequest
        val now = System.currentTimeMillis()
        val requester = target as LocationRequester
        // The comparison is strict and uses wall-clock milliseconds, so lastUpdateTime must use
        // the same time base. With a last update at 10000, a call at 15001 re-requests and a call
        // at 15000 does not. Both the timeout and the auto-update setting must hold.
        if (now > requester.lastUpdateTime + 5000L && AccountStore.isAutoUpdateEnabled(requester.context)) {
            requester.locationListener.request(request.interval, request.minDistance, request.mode)
        }
    }

    /**
     * Recurses depth-first through nested groups and hands every RadioButton it finds to the
     * target's onSelected.
     */
    fun applyToRadioButtons(view: View) {
        if (view is RadioButton) { (target as RadioButtonHandler).onSelected(view) }
        else if (view is ViewGroup) { for (i in 0 until view.childCount) { this.applyToRadioButtons(view.getChildAt(i)) } }
    }

    /**
     * Here target is the Location and the parameter is the holder of the relay. An altitude of
     * exactly 0.0 is treated as missing. Such a fix is dropped if network location is disabled, if
     * no nonzero altitude is known, or if accuracy is 300 m or worse (299.9 passes). A nonzero
     * altitude becomes the new lastAltitude.
     */
    fun onLocationChanged(listener: Any?) {
        val holder = listener as LocationHolder
        LocationRelay.logDebug("onLocationChanged")
        val relay = holder.locator
        if (relay.listener != null) {
            val location = target as Location
            if (location.altitude == 0.0) {
                if (!AccountStore.isNetworkLocationEnabled(relay.context)) { LocationRelay.logDebug("NetSkip:alt=0"); return }
                if (relay.lastAltitude == 0.0) {
                    try {
                        // A null result or any exception leaves lastAltitude at 0, and the check
                        // that follows then drops the fix.
                        val lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(relay.fusedClient)
                        if (lastLocation != null && lastLocation.altitude != 0.0) { relay.lastAltitude = lastLocation.altitude; LocationRelay.logDebug("Apply lastLoc alt=${relay.lastAltitude}") }
                    } catch (e: Exception) {}
                }
                if (relay.lastAltitude == 0.0) { LocationRelay.logDebug("NetSkip:lastAlt=0"); return }
                if (location.accuracy >= 300f) { LocationRelay.logDebug("NetSkip:Accu300:${location.accuracy}"); return }
                location.altitude = relay.lastAltitude
                LocationRelay.logDebug("Net:altFix=0->${relay.lastAltitude}")
                // The target Location is changed in place, so the caller's object also carries the
                // patched altitude and provider.
                location.provider = "network"
            } else relay.lastAltitude = location.altitude
            relay.listener.onLocationChanged(location)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun update(s: String?, i: Int): Boolean {
        val host = target as SyncHost
        // Returns true until isDialogDismissed reports the progress dialog as dismissed.
        host.activity.runOnUiThread(androidx.activity.f_2(i, 2, this, s))
        return !AppUtil.isDialogDismissed(host.progressDialog)
    }

    /**
     * The color goes to the shared ExternalUtil.color as well as to the button, and the host's
     * view must be a Button.
     */
    override fun onItemSelected(color: Int) {
        ExternalUtil.color = color
        ((target as ColorPickerHost).view as Button).setTextColor(color)
    }

    /**
     * The page position is passed unchanged as the month index.
     */
    override fun onPageSelected(position: Int) {
        CalendarAct.debugLog("onPageSelected:$position")
        (target as CalendarPageHandler).setDisplayedMonth(position)
    }

    override fun onStateChanged(z: Boolean) {
        when (this.kind) {
            17 -> {
                val c = target as ImportCallbackHost
                val p = TrackExporter.loadGroupList(c.activity)
                // The label is the second-list entry at the index where the first list holds 0. If
                // 0 is absent, indexOf gives -1 and the list access throws.
                val s = (p.second as List<*>)[(p.first as List<Any?>).indexOf(0)] as String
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

    /**
     * Every kind casts target to the restore thread. Kind 17 posts UiTask 4 to the UI thread,
     * while other kinds show a short toast on the calling thread, which must have a Looper.
     */
    override fun onCleared() {
        when (this.kind) {
            17 -> (target as ImportCallbackHost).activity.runOnUiThread(UiRunnable(4, this))
            else -> Toast.makeText((target as ImportCallbackHost).activity, R.string.gdbs_canceled, 0).show()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Unchecked buttons are ignored. The flag is set only while the previous id is unchecked and
     * is cleared before notifySelectionChanged runs. A checked id of -1 means nothing was checked
     * before.
     */
    override fun onSelected(button: RadioButton) {
        if (button.isChecked) {
            val o = target as DRadioGroup
            o.updating = true
            val i = o.checkedId
            if (i != -1) o.setChecked(i, false)
            o.updating = false
            o.setCheckedId(button.id)
        }
    }
}

// DriveRestoreThread's activity is its MainAct.
private val ImportCallbackHost.activity get() = mainAct

// DRadioGroup's selection state under the names used above.
private var DRadioGroup.updating: Boolean
    get() = suppressCallback
    set(value) { suppressCallback = value }
/**
 * These map the names used in onSelected to the group's selectedId, setChildChecked and
 * notifySelectionChanged.
 */
private val DRadioGroup.checkedId get() = selectedId
private fun DRadioGroup.setChecked(id: Int, checked: Boolean) = setChildChecked(id, checked)
private fun DRadioGroup.setCheckedId(id: Int) = notifySelectionChanged(id)
