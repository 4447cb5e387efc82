package com.selrovio.evverex_impl;

import android.content.Context;

import java.util.Comparator;

import app.evverex.ui.GpxUtil;

/** Orders arrival alarms nearest first from (lat, lon); null (stored order) when no position is known. */
final class AlarmComparators implements Comparator<AlarmItem> {
    final float lat, lon;

    AlarmComparators(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    static Comparator create(Context ctx, float lat, float lon) {
        return lat == 0 && lon == 0 ? null : new AlarmComparators(lat, lon);
    }

    @Override
    public int compare(AlarmItem a, AlarmItem b) {
        return Double.compare(GpxUtil.distanceMeters(lat, lon, a.latitude, a.longitude),
                GpxUtil.distanceMeters(lat, lon, b.latitude, b.longitude));
    }
}
