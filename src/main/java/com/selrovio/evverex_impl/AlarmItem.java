package com.selrovio.evverex_impl;

/** One arrival alarm: position in degrees, name, radius in metres, ringtone and memo. */
public final class AlarmItem {
    public float latitude;
    public float longitude;
    public String name;
    public int radius;
    public String ringtoneUri = "";
    public String note = "";
}
