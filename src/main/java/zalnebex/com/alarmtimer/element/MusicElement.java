/*
 * Holds one song entry, with ids defaulting to -1 and a null Uri until set, plus a layout type and
 * section index. clone() is shallow, so a copy shares the same Uri object as its source.
 */
package zalnebex.com.alarmtimer.element;

import android.net.Uri;

import java.io.Serializable;

import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_LAYOUT_NORMAL;

/**
 * mSectionIndex and mLayoutType start at -1 and the normal song layout.
 */
public class MusicElement implements Serializable, Cloneable {

    public long mId = -1;

    // デフォルトフラグ
    public boolean mIsDefault = false;

    public long mAlbumId = -1;
    public long mArtistId = -1;
    public String mAlbum;
    public String mTitle;
    public String mArtist;
    public Uri mUri = null;
    public int mSectionIndex = -1;

    public int mLayoutType = SONG_LAYOUT_NORMAL;

    public long mUserId = -1;

    public MusicElement() {}

    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return obj;
    }
}
