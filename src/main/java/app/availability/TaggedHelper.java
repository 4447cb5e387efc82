package app.availability;

import compat.AlarmTestListener;
import compat.GpsNoDataListener;
import compat.ViewWindowCompat;
import compat.WindowInsetsHolder;
import compat.WindowInsetsImpl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ui.ApiRequest;
import app.ui.ViewAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.TelemetryData;
import com.selrovio.evverex.R;
import com.selrovio.evverex_impl.CalendarAct;
import com.selrovio.evverex_impl.ChartAct;
import com.selrovio.evverex_impl.MainAct;

import app.evverex.ui.ActionClickListener;
import app.evverex.ui.DriveRestoreThread;
import app.evverex.ui.GDriveImportTask;
import app.evverex.ui.GoogleDriveBackupClickListener;
import app.evverex.ui.HierarchyChangeRelay;
import app.evverex.ui.IndexListener;
import app.evverex.ui.IntentHandler;
import app.evverex.ui.KukanMenuClickListener;
import app.evverex.ui.LoadCallback;
import app.evverex.ui.LocationHolder;
import app.evverex.ui.ProgressHolder;
import app.evverex.ui.ProgressPanelDialog;
import app.evverex.ui.RadioSelectListener;
import app.evverex.ui.RecordStorage;
import app.evverex.ui.SampledPath;
import app.evverex.ui.StatusCallback;
import app.evverex.ui.Task;
import app.evverex.ui.TrackPoint;
import app.evverex.ui.WorkoutExportTask;

import api.AbAlarmListener;
import api.AltMeterListener;
import api.AlarmSpeechToggleListener;
import api.ApiManager;
import api.BatteryToggleListener;
import api.ClientCallbacks;
import api.ConnectionListener;
import api.RadiusChangeListener;

import apiclient.Api;
import apiclient.Client;

import base.BinderProxy;

import callbacks.ResultRelay;

import common.ApiStatusMapper;
import common.BaseClient;

import menu.MenuCallback;
import menu.MenuHandler;

import net.HttpUtil;

import objects.ObjectUtil;

import parcels.ParcelHelper;

import telemetry.TelemetryClient;
import telemetry.TelemetryService;

import text.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.WeakHashMap;

import transition.OverlayActions;
import transition.OverlayViewGroup;

/**
 * One class plays many roles: type picks the role and value holds that role's object. Each method
 * casts value to the type it expects, so calling a method meant for another role throws
 * ClassCastException.
 */
public class TaggedHelper implements MenuCallback, ClientCallbacks, ConnectionListener, BatteryToggleListener, IntentHandler, IndexListener, RadioSelectListener, StatusCallback, LoadCallback, Task, RadiusChangeListener, GpsNoDataListener, OverlayActions {
    public final int type;
    public Object value;

    public TaggedHelper(int type) {
        this.type = type;

        // Type 22 holds segment paths by key, 26 a flat header list, and 29 starts null so
        // setAnimationMatrix can allocate its buffer lazily. Every other type gets a
        // SparseIntArray.
        switch (type) {
            case 22:
                value = new HashMap<Integer, SampledPath>();
                break;
            case 26:
                value = new ArrayList(20);
                break;
            case 29:
                break;
            default:
                value = new SparseIntArray();
                break;
        }
    }

    /**
     * Returns null when the file is missing or cannot be read. Otherwise the file is split into
     * segments at marker records. Example: record 0 (first), 1, 2, 3 (marker), 4, 5 gives {0:
     * [1,2], 3: [4,5]}.
     */
    public static TaggedHelper readRecList(Context context, int m) {
        File f = RecordStorage.getKukanFile(context, m);
        RecordStorage.logTrackFileAcc("readRecList. f=" + f.getAbsolutePath());
        if (!f.exists()) {
            RecordStorage.logTrackFileAcc(" ->NotFound");
            return null;
        }

        RecordStorage.logTrackFileAcc(" ->size=" + f.length());
        TaggedHelper res = new TaggedHelper(22);
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f.getAbsolutePath()));
            // Records are a fixed 36 bytes each.
            byte[] buff = new byte[36];
            TrackPoint pt = new TrackPoint();
            ArrayList<TrackPoint> lst = new ArrayList<TrackPoint>();
            // The first record never becomes a point; it only clears this flag.
            boolean seg1 = true;
            int cnt = 0;
            int g_id = 0;
            while (true) {
                int len = in.read(buff); //バイナリモードfwriteと違いバイト数が返る
                HashMap map = (HashMap) res.value;
                // At end of file the open segment is stored, even if it is empty.
                if (len == -1) {
                    SampledPath sp = new SampledPath();
                    sp.sample(lst);
                    map.put(g_id, sp);
                    break;
                }

                RecordStorage.decodeRecord(pt, buff);

                // pt is reused for every record, so only a copy may go into the list. Adding pt
                // itself would make every entry the same object.
                if (!seg1 && pt.altitude != -30000) {
                    TrackPoint copyPt = new TrackPoint();
                    copyPt.longitudeE6 = pt.longitudeE6;
                    copyPt.latitudeE6 = pt.latitudeE6;
                    lst.add(copyPt);
                } else {
                    // A record with altitude -30000 closes the current segment. The next segment
                    // is keyed by this record's index.
                    if (!seg1) {
                        //2行目以降のタイミングならMap登録
                        SampledPath sp = new SampledPath();
                        sp.sample(lst);
                        map.put(g_id, sp);
                        lst = new ArrayList<TrackPoint>();
                        g_id = cnt;
                    } else {
                        seg1 = false;
                    }
                }
                cnt++;
            }
        } catch (IOException e) {
            // Any read failure discards everything parsed so far.
            if (MainAct.debug) e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //nop
                }
            }
        }
        // Logs the number of segments, not the number of points.
        RecordStorage.logTrackFileAcc(" ->cnt=" + ((HashMap) res.value).size());
        return res;
    }

    /**
     * Lazy singleton built under the class lock, so AbLongTimeListener.init runs only before the
     * first construction. It holds the application context.
     */
    public static TaggedHelper getInstance(Context context) {
        ApiStatusMapper.checkNotNull(context);
        synchronized (TaggedHelper.class) {
            if (instance == null) {
                AbLongTimeListener.init(context);
                instance = new TaggedHelper(context);
            }
        }
        return instance;
    }

    public static TaggedHelper instance = null;

    /**
     * Counts full groups of cntPerGroup. Example: 7 items in groups of 3 give 2, because the
     * trailing item is not counted.
     */
    public static int countGroups(int numberGps, int cntPerGroup) {
        int cnt = 0;
        int rec = 0;
        for (int i = 0; i < numberGps; i++) {
            rec++;
            if (rec == cntPerGroup) {
                rec = 0;
                cnt++;
            } else if (rec > cntPerGroup) {
                cnt++;
                rec = 1;
            }
        }
        // After the loop rec is always below a positive cntPerGroup, so this adds one only when
        // cntPerGroup is 0 or less.
        if (rec + 1 > cntPerGroup) {
            cnt++;
        }
        return cnt;
    }

    /**
     * packageInfo must be non-null. Returns the first candidate equal to the package's single
     * signature, or null if there is none.
     */
    public static final CertData findMatchingSignature(PackageInfo packageInfo, CertData... candidates) {
        if (packageInfo.signatures == null) {
            return null;
        }

        // Packages with zero or several signatures never match.
        if (packageInfo.signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        } else {
            PermanentToggleListener packageCert = new PermanentToggleListener(packageInfo.signatures[0].toByteArray());
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i].equals(packageCert)) {
                    return candidates[i];
                }
            }
            return null;
        }
    }

    /**
     * Returns false for null packageInfo or null signatures.
     */
    public static final boolean isGoogleSigned(PackageInfo packageInfo, boolean isUseAltList) {

        // For the Play Store and Play services packages, the full certificate list applies only if
        // the app has FLAG_SYSTEM (0x1) or FLAG_UPDATED_SYSTEM_APP (0x80). Other packages keep the
        // caller's choice.
        if (isUseAltList) {
            if (packageInfo != null) {
                if ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName)) {
                    boolean useAltFlag = false;
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    if (applicationInfo != null && (applicationInfo.flags & 0x81) != 0) {
                        useAltFlag = true;
                    }
                    isUseAltList = useAltFlag;
                }
            }
        }
        // Without the full list, only the first known certificate is accepted.
        return (packageInfo == null || packageInfo.signatures == null
                || (isUseAltList ? findMatchingSignature(packageInfo, KnownCertificates.all) : findMatchingSignature(packageInfo, KnownCertificates.all[0])) == null) ? false : true;
    }

    /**
     * Reports alpha relative to the saved alpha. Example: view alpha 0.3 with 0.6 saved gives 0.5.
     */
    public float getTransitionAlpha(View view) {
        Float savedAlpha = (Float) view.getTag(R.id.save_non_transition_alpha);
        return savedAlpha != null ? view.getAlpha() / savedAlpha : view.getAlpha();
    }

    public void clearValues() {
        ((SparseIntArray) value).clear();
    }

    /**
     * Type 15 ignores progress and advances by a fixed step. Other types take a percentage.
     */
    public void setProgress(int progress) {
        switch (type) {
            case 15:
                WorkoutExportTask workoutExportTask = (WorkoutExportTask) value;
                final float stepSize = workoutExportTask.stepSize;
                workoutExportTask.progressValue += stepSize;
                workoutExportTask.setStepProgress(workoutExportTask.progressValue);
                break;
            default:
                GDriveImportTask gDriveImportTask = (GDriveImportTask) value;
                // Percent is scaled to a fraction: 50 becomes 0.5.
                gDriveImportTask.publishProgress(
                        progress * 0.01F,
                        null
                );
                break;
        }
    }

    /**
     * The list alternates name, value. Matching is case-insensitive.
     */
    public void removeHeader(String name) {
        for (int i = 0; i < ((ArrayList) value).size(); i += 2) {
            if (name.equalsIgnoreCase((String) ((ArrayList) value).get(i))) {
                ((ArrayList) value).remove(i);
                ((ArrayList) value).remove(i);
                // The two removals shift the next pair into index i. Stepping back makes the
                // loop's +2 examine that index again.
                i -= 2;
            }
        }
    }

    public void saveTransitionAlpha(View view) {
        if (view.getTag(R.id.save_non_transition_alpha) == null) {
            view.setTag(R.id.save_non_transition_alpha, view.getAlpha());
        }
    }

    /**
     * The parameter value shadows the field; the header list is this.value.
     */
    public void addHeader(String name, String value) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("name is empty");
        }

        int len = name.length();
        for (int i = 0; i < len; i++) {
            char ch = name.charAt(i);
            // Names must be non-empty and use only printable ASCII without spaces (0x21 to 0x7E).
            if (ch <= ' ' || ch >= 127) {
                byte[] emptyBytes = HttpUtil.EMPTY_BYTES;
                throw new IllegalArgumentException(String.format(Locale.US, "Unexpected char %#04x at %d in header name: %s", (int) ch, i, name));
            }
        }

        if (value == null) {
            throw new NullPointerException(StringUtil.concat("value for name ", name, " == null"));
        }

        len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            // Values allow tab plus 0x20 to 0x7E. A null value throws NullPointerException.
            if ((ch <= 31 && ch != '\t') || ch >= 127) {
                byte[] emptyBytes = HttpUtil.EMPTY_BYTES;
                throw new IllegalArgumentException(String.format(Locale.US, "Unexpected char %#04x at %d in %s value: %s", (int) ch, i, name, value));
            }
        }

        // Any existing header with the same name is dropped first, so one pair remains per name.
        removeHeader(name);
        appendPair(name, value);
    }

    /**
     * A null or identity matrix resets the view to a centred pivot with no transform.
     */
    public void setAnimationMatrix(View view, Matrix matrix) {
        if (matrix == null || matrix.isIdentity()) {
            view.setPivotX(view.getWidth() / 2);
            view.setPivotY(view.getHeight() / 2);
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setRotation(0);
        } else {
            // The nine-value buffer is kept in value and reused across calls.
            float[] values = (float[]) value;
            if (values == null) {
                value = values = new float[9];
            }
            matrix.getValues(values);
            // values[3] is treated as the sine of the rotation, and the cosine takes the sign of
            // values[0]. Example: a 30° rotation (0.866, 0.5) gives angle 30 and scale 1.
            final float sy = values[3];
            final float sx = (float) Math.sqrt(1 - sy * sy) * (values[0] < 0 ? -1 : 1);
            final float angle = (float) Math.toDegrees(Math.atan2(sy, sx));
            final float scaleX = values[0] / sx;
            final float scaleY = values[4] / sx;
            final float translateX = values[2];
            final float translateY = values[5];
            // Pivot 0 because the matrix translation is measured from the view's top-left corner.
            view.setPivotX(0);
            view.setPivotY(0);
            view.setTranslationX(translateX);
            view.setTranslationY(translateY);
            view.setRotation(angle);
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
        }
    }

    public static boolean setFrameLookedUp;
    public static Method setFrameMethod;

    /**
     * The reflective lookup runs only once. If it fails, setFrame is silently never called.
     */
    public void invokeSetFrame(View view, int left, int top, int right, int bottom) {
        if (!setFrameLookedUp) {
            try {
                setFrameMethod = View.class.getDeclaredMethod("setFrame", int.class, int.class, int.class, int.class);
                setFrameMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                Log.i("ViewUtilsBase", "Failed to retrieve setFrame method", e);
            }
            setFrameLookedUp = true;
        }
        if (setFrameMethod != null) {
            try {
                setFrameMethod.invoke(view, left, top, right, bottom);
            } catch (IllegalAccessException ex) {
                // Do nothing
            } catch (InvocationTargetException e) {
                // An exception thrown by setFrame itself is rethrown with its cause.
                throw new RuntimeException(e.getCause());
            }
        }
    }

    public void setTransitionAlpha(View view, float alpha) {
        Float savedAlpha = (Float) view.getTag(R.id.save_non_transition_alpha);
        if (savedAlpha != null) {
            view.setAlpha(savedAlpha * alpha);
        } else {
            view.setAlpha(alpha);
        }
    }

    public static boolean viewFlagsLookedUp;
    public static Field viewFlagsField;

    /**
     * Replaces only bits 0x4 and 0x8, the bits of View.INVISIBLE and View.GONE. Example: old
     * 0x4001 with flags 0x8 becomes 0x4009. Other bits in flags are ORed in unmasked.
     */
    public void setViewFlags(View view, int flags) {
        if (!viewFlagsLookedUp) {
            try {
                viewFlagsField = View.class.getDeclaredField("mViewFlags");
                viewFlagsField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.i("ViewUtilsBase", "fetchViewFlagsField: ");
            }
            viewFlagsLookedUp = true;
        }

        if (viewFlagsField != null) {
            try {
                int viewFlags = viewFlagsField.getInt(view);
                viewFlags = flags | (viewFlags & ~(12));
                viewFlagsField.setInt(view, viewFlags);
            } catch (IllegalAccessException e) {
                // Do nothing
            }
        }
    }

    /**
     * Recurses to the root first, so the result maps this view's local coordinates to root
     * coordinates.
     */
    public void preMatrixFromParents(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View vp = (View) parent;
            preMatrixFromParents(vp, matrix);
            matrix.preTranslate(-vp.getScrollX(), -vp.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());

        Matrix vm = view.getMatrix();
        if (!vm.isIdentity()) {
            matrix.preConcat(vm);
        }
    }

    /**
     * Inverse of preMatrixFromParents: maps root coordinates into this view.
     */
    public void postMatrixFromParents(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View vp = (View) parent;
            postMatrixFromParents(vp, matrix);
            matrix.postTranslate(vp.getScrollX(), vp.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());

        Matrix vm = view.getMatrix();
        if (!vm.isIdentity()) {
            Matrix iMat = new Matrix();
            // A view matrix that cannot be inverted is skipped.
            if (vm.invert(iMat)) {
                matrix.postConcat(iMat);
            }
        }
    }

    public synchronized ApiManager getClient() {
        return (ApiManager) value;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void perform() {
        ((Button) value).setText(R.string.ma_restart);
    }

    @Override
    public void onSuspended(int i) {

    }

    @Override
    public void onResult(Object o) {
        LocationHolder holder = (LocationHolder) o;
        ((ResultRelay) value).delegate.getClass();
    }

    /**
     * Once the last child and all drawables are gone, the overlay is detached and marked disposed.
     * Later adds then throw.
     */
    @Override
    public void removeOverlayView(View view) {
        OverlayViewGroup overlay = (OverlayViewGroup) value;
        overlay.removeView(view);
        if (overlay.getChildCount() == 0) {
            if (overlay.drawables == null || overlay.drawables.size() == 0) {
                overlay.disposed = true;
                overlay.hostView.removeView(overlay);
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // Type 10 uses CalendarAct, others ChartAct. Both use request code 11.
        switch (type) {
            case 10:
                ((CalendarAct) value).startActivityForResult(intent, 11);
                break;
            default:
                ((ChartAct) value).startActivityForResult(intent, 11);
                break;
        }
    }

    @Override
    public void attachMenu(MenuHandler menuHandler) {
        MenuCallback callback = ((ActionMenuView) value).y;
        if (callback != null) {
            callback.attachMenu(menuHandler);
        }
    }

    /**
     * The new state is built, started and signalled while the manager lock is held, so waiting
     * threads see it only after it has begun.
     */
    @Override
    public void reconnect() {
        AlarmSpeechToggleListener manager = (AlarmSpeechToggleListener) value;
        manager.lock.lock();
        try {
            manager.state = new AltMeterListener(manager, manager.settings, manager.features, manager.appContext, manager.builder, manager.lock, manager.availability);
            manager.state.begin();
            manager.condition.signalAll();
        } finally {
            manager.lock.unlock();
        }
    }

    /**
     * Always throws.
     */
    @Override
    public ApiRequest assertConnected(ApiRequest request) {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    @Override
    public boolean onMenuItemSelected(MenuHandler menuHandler, MenuItem menuItem) {
        ViewAdapter viewAdapter = ((ActionMenuView) value).D;
        if (viewAdapter != null) {
            ((Toolbar) viewAdapter.target).getClass();
        }
        return false;
    }

    /**
     * Forwards the choice before dismissing.
     */
    @Override
    public void onItemSelected(int choice) {
        ProgressPanelDialog dialog = (ProgressPanelDialog) value;
        dialog.model.onItemSelected(choice);
        dialog.dismiss();
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    /**
     * The result is recorded and evaluated under the same lock as the success path.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AbAlarmListener abAlarmListener = (AbAlarmListener) value;
        abAlarmListener.lock.lock();
        try {
            abAlarmListener.result = connectionResult;
            AbAlarmListener.evaluate(abAlarmListener);
        } finally {
            abAlarmListener.lock.unlock();
        }
    }

    @Override
    public void onConnectionSuccess(Bundle bundle) {
        AbAlarmListener abAlarmListener = (AbAlarmListener) value;
        abAlarmListener.lock.lock();
        try {
            abAlarmListener.result = ConnectionResult.h;
            AbAlarmListener.evaluate(abAlarmListener);
        } finally {
            abAlarmListener.lock.unlock();
        }
    }

    /**
     * Disconnects every client, then clears the granted scopes.
     */
    @Override
    public void onDisconnect() {
        AlarmSpeechToggleListener manager = (AlarmSpeechToggleListener) value;
        for (Client client : (Collection<Client>) manager.clients.values()) {
            client.disconnect();
        }
        manager.owner.scopes = Collections.emptySet();
    }

    /**
     * Type 17 reaches the activity through the ProgressHolder owner. Other types use
     * DriveRestoreThread.
     */
    @Override
    public void onStateChanged(boolean b) {
        switch (type) {
            case 17:
                Toast.makeText(((GoogleDriveBackupClickListener) ((ProgressHolder) value).owner).mainAct,
                        b ? R.string.gdi_t_success : R.string.gdi_t_failed,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            default:
                Toast.makeText(((DriveRestoreThread) value).mainAct,
                        b ? R.string.gdi_t_success : R.string.gdi_t_failed,
                        Toast.LENGTH_LONG)
                        .show();
                break;
        }
    }

    @Override
    public void addOverlayView(View view) {
        OverlayViewGroup overlay = (OverlayViewGroup) value;
        if (overlay.disposed) {
            throw new IllegalStateException("This overlay was disposed already. Please use a new one via ViewGroupUtils.getOverlay()");
        } else {
            if (view.getParent() instanceof ViewGroup) {
                ViewGroup ovp = (ViewGroup) view.getParent();
                // A view moved from a laid-out, attached parent is shifted by the screen offset
                // between that parent and the host, so it stays visually in place.
                if (ovp != overlay.hostView && ovp.getParent() != null && AlarmTestListener.isLaidOut(ovp)) {
                    int[] viewPosition = new int[2];
                    int[] hostViewPosition = new int[2];
                    ovp.getLocationOnScreen(viewPosition);
                    overlay.hostView.getLocationOnScreen(hostViewPosition);
                    AlarmTestListener.offsetLeftAndRight(view, viewPosition[0] - hostViewPosition[0]);
                    AlarmTestListener.offsetTopAndBottom(view, viewPosition[1] - hostViewPosition[1]);
                }
                ovp.removeView(view);
                // Removes again if the first removal left the view attached.
                if (view.getParent() != null) {
                    ovp.removeView(view);
                }
            }
            overlay.addView(view);
        }
    }

    @Override
    public void transactRequest(Object baseImplementedClient, Object taskSource) {
        try {
            BaseClient client = (TelemetryClient) baseImplementedClient;
            h2.e_2 source = (h2.e_2) taskSource;
            BinderProxy service = (TelemetryService) client.getService();
            Parcel parcel = Parcel.obtain();
            parcel.writeInterfaceToken(service.descriptor);
            int marker = ParcelHelper.marker;
            TelemetryData msg = (TelemetryData) value;
            // A presence flag, 0 or 1, precedes the parcelable, so the receiver can tell null from
            // data.
            if (msg == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                msg.writeToParcel(parcel, 0);
            }
            try {
                // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is passed.
                service.remote.transact(1, parcel, null, 1);
            } finally {
                // The parcel is recycled even when transact throws.
                parcel.recycle();
            }
            source.a.q(null);
        } catch (Throwable th) {
            // Any throwable, checked or not, propagates unwrapped.
            throw sneakyThrow(th);
        }
    }

    @Override
    public void onCleared() {
        switch (type) {
            case 17:
                Toast.makeText(((GoogleDriveBackupClickListener) ((ProgressHolder) value).owner).mainAct,
                        R.string.gdbs_canceled, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(((DriveRestoreThread) value).mainAct,
                        R.string.gdbs_canceled, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onResultAvailable(ConnectionResult connectionResult, Api api, boolean b) {
    }

    /**
     * Equal insets return early, so repeated dispatches trigger no relayout.
     */
    @Override
    public WindowInsetsHolder onApplyWindowInsets(View view, WindowInsetsHolder insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) value;
        if (ObjectUtil.areEqual(coordinatorLayout.n_3, insets)) {
            return insets;
        }

        coordinatorLayout.n_3 = insets;
        final boolean hasInsets = insets.getTopInset() > 0;
        coordinatorLayout.o_3 = hasInsets;
        // Drawing is skipped only when there is neither a top inset nor a background.
        coordinatorLayout.setWillNotDraw(!hasInsets && coordinatorLayout.getBackground() == null);

        WindowInsetsImpl impl = insets.impl;
        if (!impl.isConsumed()) {
            int childCount = coordinatorLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = coordinatorLayout.getChildAt(i);
                WeakHashMap tagMap = AlarmTestListener.tagMap;
                if (ViewWindowCompat.fitsSystemWindows(child)
                        && ((androidx.coordinatorlayout.widget.b_2) child.getLayoutParams()).a != null
                        && impl.isConsumed()) {
                    break;
                }
            }
        }
        coordinatorLayout.requestLayout();
        return insets;
    }

    /**
     * Calls alternate. The first notifies the listener and sets pendingSuspend; the next clears it
     * and suspends.
     */
    @Override
    public void onConnectionChanged(int errorCode, boolean b) {
        AbAlarmListener abAlarmListener = (AbAlarmListener) value;
        abAlarmListener.lock.lock();
        try {
            if (abAlarmListener.pendingSuspend) {
                abAlarmListener.pendingSuspend = false;
                AbAlarmListener.suspend(abAlarmListener, errorCode, b);
            } else {
                abAlarmListener.pendingSuspend = true;
                abAlarmListener.listener.onSuspended(errorCode);
            }
        } finally {
            abAlarmListener.lock.unlock();
        }
    }

    /**
     * Type 13 shows message on the button and stores left as its tag. Other types select left.
     */
    @Override
    public void onStatus(int fromClient, int left, String message) {
        switch (type) {
            case 13:
                ActionClickListener actionClickListener = (ActionClickListener) value;
                ((Button) actionClickListener.extra).setText(message);
                ((Button) actionClickListener.extra).setTag(left);
                break;
            default:
                ((KukanMenuClickListener) value).activity.controller.select(left);
                break;
        }
    }

    /**
     * A button without an id gets its hash code as id before the listener is attached.
     */
    @Override
    public void onSelected(RadioButton button) {
        if (button.getId() == View.NO_ID) button.setId(button.hashCode());
        button.setOnCheckedChangeListener(((HierarchyChangeRelay) value).group.checkedListener);
    }

    /**
     * Only the value is trimmed. Names and values must stay paired for removeHeader.
     */
    public void appendPair(String name, String value) {
        ((ArrayList) this.value).add(name);
        ((ArrayList) this.value).add(value.trim());
    }

    /**
     * Hidden views keep their saved alpha.
     */
    public void clearTransitionAlpha(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setTag(R.id.save_non_transition_alpha, null);
        }
    }

    public TaggedHelper(int i, Object value) {
        type = i;
        this.value = value;
    }

    /**
     * Type 0; the singleton's form, holding the application context.
     */
    public TaggedHelper(Context context) {
        this.type = 0;
        this.value = context.getApplicationContext();
    }

    /**
     * Type 28; the overlay receives this helper as its actions.
     */
    public TaggedHelper(Context context, ViewGroup viewGroup, View view) {
        this.type = 28;
        this.value = new OverlayViewGroup(context, viewGroup, view, this);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
