package zalnebex.com.alarmtimer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The device's media store, as far as the app reads it: three system sounds (an alarm sound, a
 * ringtone and a notification sound) and three songs. Registered by AppHost under "media".
 */
public class DeviceMedia extends ContentProvider {
    // _id, title, artist, album, the kind of system sound (null for a song)
    static final Object[][] SOUNDS = {
            {1L, "Morning Bell", "Android", "System", "is_alarm"},
            {2L, "Old Phone", "Android", "System", "is_ringtone"},
            {3L, "Ping", "Android", "System", "is_notification"},
            {4L, "Night Owl", "Android", "System", "is_alarm"},
    };
    static final Object[][] SONGS = {
            {11L, "Blue Sky", "Cara", "First Light", null},
            {12L, "Apple Tree", "Bo", "Orchard", null},
            {13L, "Avenue", "Cara", "First Light", null},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        boolean internal = uri.getPath().startsWith("/internal");
        long id = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : -1;
        String[] columns = projection != null ? projection : new String[]{
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : internal ? SOUNDS : SONGS) {
            // A single sound by its id; else the songs, or the system sounds of the kind that
            // RingtoneManager names in its selection.
            String kind = (String) row[4];
            if (id >= 0 ? (long) row[0] != id
                    : selection == null ? kind != null : kind == null || !selection.contains(kind)) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = value(columns[i], row);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Object value(String column, Object[] row) {
        if (column.startsWith("\"")) return column.substring(1, column.length() - 1);
        switch (column) {
            case MediaStore.Audio.Media._ID: return row[0];
            case MediaStore.Audio.Media.TITLE: case MediaStore.Audio.Media.TITLE_KEY: return row[1];
            case MediaStore.Audio.Media.ARTIST: return row[2];
            case MediaStore.Audio.Media.ALBUM: return row[3];
            default: return 1L;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
