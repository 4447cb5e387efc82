/*
 * UI-thread step posted by DriveAuthThread. Kind 0 reads the result list from the client and shows
 * either a not-found dialog or a list dialog of results; any other kind dismisses the worker's
 * progress dialog. Both kind-0 dialogs report dismissal to the worker's callback through a
 * SearchDismissListener, tagged 0 for the empty case and 1 for the list.
 */
package app.evverex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrovio.evverex.R;

import java.util.ArrayList;

public final class SearchResultTask implements Runnable {
    public final int kind;
    public final DriveAuthThread owner;

    public SearchResultTask(DriveAuthThread owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        DriveAuthThread owner = this.owner;
        switch (this.kind) {
            case 0:
                com.google.android.gms.internal.auth.l_2 c = owner.client;
                // The list is read only here, on the UI thread; kind 0 is posted after the
                // worker's call has returned.
                ArrayList result = (ArrayList) c.f;
                boolean empty = result.isEmpty();
                Activity a = owner.activity;
                String accountName = owner.accountName;
                // The title formats the account name and the result count, which on this branch is
                // always 0.
                if (empty) {
                    new AlertDialog.Builder(a)
                            .setTitle(a.getString(R.string.ks_resulttitle, accountName, result.size()))
                            .setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.ks_notfound)
                            .setPositiveButton(R.string.dialog_close, new ClickHandler(21)).show()
                            .setOnDismissListener(new SearchDismissListener(owner.callback, 0));
                } else {
                    LayoutInflater inflater = (LayoutInflater) a.getSystemService("layout_inflater");
                    View sv = inflater.inflate(R.layout.kukan_search, null);
                    ListView list = (ListView) sv.findViewById(R.id.kukanlist);
                    // The dialog is already showing when the adapter is attached; the rows appear
                    // once setAdapter runs.
                    android.app.AlertDialog d = new AlertDialog.Builder(a).setTitle(a.getString(R.string.ks_resulttitle, accountName, result.size())).setView(sv).show();
                    ListAdapter adapter = new SearchResultAdapter(c, a);
                    list.setAdapter(adapter);
                    // The item click handler receives the client, the callback and the shown
                    // dialog, with kind 1.
                    list.setOnItemClickListener(new androidx.appcompat.app.f_2(c, owner.callback, d, 1));
                    d.setOnDismissListener(new SearchDismissListener(owner.callback, 1));
                    // The close button is wired to a DialogDismissListener holding this dialog,
                    // with kind 2.
                    sv.findViewById(R.id.btnSearchClose).setOnClickListener(new DialogDismissListener(d, 2));
                }
                break;

            default:
                // This runs from the worker's finally block, so the progress dialog is handled
                // even when the account call fails.
                BackupUtils.dismissSafely(owner.progress);
                break;
        }
    }
}
