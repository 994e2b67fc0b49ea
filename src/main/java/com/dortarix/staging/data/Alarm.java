/*
 * Holds one scheduled power on/off row read from a Cursor and writes it back out as a Parcel.
 * Column values are copied into public fields, and the alert column becomes either the silent flag
 * or a ringtone Uri.
 */
package com.dortarix.staging.data;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;

/**
 * A row of the MediaTek scheduled power on/off provider (content://com.mediatek.schpwronoff/schpwr),
 * written in the parcel layout the settings' alarm receiver reads.
 */
public class Alarm {
    /**
     * Marker value in the alert column meaning no sound.
     */
    private static final String ALERT_SILENT = "silent";

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public int daysOfWeek;
    public long time;
    public boolean vibrate;
    public String label;
    public Uri alert;
    public boolean silent;

    public Alarm(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        // Flags are stored as ints; only 1 counts as true, so any other value reads as false.
        enabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
        hour = cursor.getInt(cursor.getColumnIndex("hour"));
        minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
        daysOfWeek = cursor.getInt(cursor.getColumnIndex("daysofweek"));
        time = cursor.getLong(cursor.getColumnIndex("alarmtime"));
        vibrate = cursor.getInt(cursor.getColumnIndex("vibrate")) == 1;
        label = cursor.getString(cursor.getColumnIndex("message"));
        String alertString = cursor.getString(cursor.getColumnIndex("alert"));
        // "silent" sets silent and leaves alert null; a non-empty string is parsed as a Uri; null
        // or empty falls back to the default alarm ringtone.
        if (ALERT_SILENT.equals(alertString)) {
            silent = true;
        } else if (alertString != null && alertString.length() != 0) {
            alert = Uri.parse(alertString);
        } else {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
    }

    /**
     * Field order and types here are the layout the reader expects, so a change in order or type
     * breaks reading on the other side; alert may be written as null when silent.
     */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek);
        p.writeLong(time);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeParcelable(alert, flags);
        p.writeInt(silent ? 1 : 0);
    }
}
