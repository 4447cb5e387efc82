package app.evverex.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.MenuItem;
import android.widget.Toast;

import app.ui.ViewAdapter;
import com.selrovio.evverex.R;
import menu.ContextMenuListener;
import menu.MenuHandler;
import menu.MenuPopup;
import menu.TabController;

/**
 * Mode 0 is the download-assist timeout and mode 1 is a deferred menu-item action. The first
 * constructor sets 0 and the second sets 1. The Object fields are cast to different types per
 * mode.
 */
public final class TimeoutRunnable implements Runnable {
    public final int mode;
    public final Object dialog;
    public final Object subject;
    public final Object listener;
    public final Object holder;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                GpsController.log("timeout proc (downloadAssist)");
                Dialog progressDialog = (ProgressDialog) this.dialog;
                // Both the progress dialog and the location manager may be null. Listener removal
                // and the toast happen only when a manager was given.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                LocationManager locationManager = (LocationManager) this.subject;
                if (locationManager != null) {
                    locationManager.removeUpdates((LocationListener) this.listener);
                    GpsController.log("downloadAssist LocationListener removed");
                    Toast.makeText((Context) this.holder, R.string.gc_t_assist_dl2, 0).show();
                    return;
                }
                return;
            }
            default: {
                TabController tabController = (TabController) this.dialog;
                if (tabController != null) {
                    ViewAdapter viewAdapter = (ViewAdapter) this.holder;
                    ((MenuPopup) viewAdapter.target).closeImmediately = true;
                    tabController.menu.close(false);
                    ((MenuPopup) viewAdapter.target).closeImmediately = false;
                }
                MenuItem menuItem = (MenuItem) this.subject;
                // Only enabled items that have a submenu trigger performItemAction, with 4 passed
                // as its last argument.
                if (menuItem.isEnabled() && menuItem.hasSubMenu()) {
                    ((MenuHandler) this.listener).performItemAction(menuItem, null, 4);
                    return;
                }
                return;
            }
        }
    }

    public TimeoutRunnable(
            DetachAwareProgressDialog progressDialog,
            LocationManager locationManager,
            LocationWatcher locationListener,
            Context context) {
        this.mode = 0;
        this.dialog = progressDialog;
        this.subject = locationManager;
        this.listener = locationListener;
        this.holder = context;
    }

    public TimeoutRunnable(
            ViewAdapter holder,
            TabController tabController,
            ContextMenuListener menuItem,
            MenuHandler menuHandler) {
        this.mode = 1;
        this.holder = holder;
        this.dialog = tabController;
        this.subject = menuItem;
        this.listener = menuHandler;
    }
}
