/*
 * On run, restores the chart's automatic backup, builds a label object from the string array
 * stored under key in labels, and passes it with key and the chart's group id to
 * KmiCheckTask.checkGroup. It then copies two fields of that object into the chart's trackName and
 * deviceKind and sets anyModified.
 */
package app.evverex.ui;

import sync.KmiCheckTask;

import com.selrovio.evverex_impl.ChartAct;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ChartLabelUpdater implements Runnable {
    
    public final ChartClickListener holder;
    public final Map labels;
    public final long key;

    public ChartLabelUpdater(ChartClickListener holder, LinkedHashMap labels, long key) {
        this.holder = holder;
        this.labels = labels;
        this.key = key;
    }

    @Override
    public final void run() {
        ChartClickListener holder = this.holder;
        BackupUtils.restoreAutoBackup(holder.chart);
        long key = this.key;
        androidx.fragment.app.g_2 label = androidx.fragment.app.g_2.B((String[])this.labels.get(Long.valueOf(key)));
        ChartAct chart = holder.chart;
        KmiCheckTask.checkGroup(chart, label, key, chart.groupId);
        ChartAct target = holder.chart;
        target.trackName = (String)label.e;
        target.deviceKind = (String)label.f;
        target.anyModified = true;
    }
}
