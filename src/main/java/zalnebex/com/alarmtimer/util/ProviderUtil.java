/*
 * Wraps the app's content provider and the platform sound sources in helpers that turn alarm,
 * timer, setting and date data into ContentValues and write them off the main thread. Writes go
 * through the generic insert, update and delete methods. Each runs the resolver call in its own
 * AsyncTask and hands a row id to an optional onProviderListener on the UI thread. updateDate
 * instead calls the database helper directly and then sends the date table's change notification
 * itself. Ringtone and billing reads run synchronously on the caller's thread, while MediaStore
 * audio is read in a task and delivered through onGetAudioCompleteListener.
 */
package zalnebex.com.alarmtimer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.BillingElement;
import zalnebex.com.alarmtimer.element.MusicElement;
import zalnebex.com.alarmtimer.element.SettingElement;
import zalnebex.com.alarmtimer.provider.AlarmContract;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_ALARM;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.RINGTONE_TIME_SPECIFIED;

/**
 * Providerアクセスユーティリティ
 */
public class ProviderUtil {
    private final String TAG = ProviderUtil.class.getName();
    private final boolean DBG = false;

    /**
     * Supplies the ContentResolver, string resources and database helper for every method here;
     * the background tasks capture it and use it on a worker thread.
     */
    private Context mContext;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public ProviderUtil(Context context) {
        mContext = context;
    }

    /**
     * プロバイダ完了リスナー
     */
    public interface onProviderListener {
        /**
         * 処理完了
         */
        void onComplete(long rowId);
    }

    /**
     * メディアストアリスナ
     */
    public interface onGetAudioCompleteListener {
        /**
         * Runs on the UI thread with the list built by getMediaStoreAudio; the list is empty
         * rather than null when the query finds nothing or fails before reading any row.
         */
        void onComplete (ArrayList<MusicElement> list);
    }

    /**
     * カウントダウンタイマーの状態を更新 or Insert
     * @param isUpdate Update の場合 true
     * @param element Element
     * @param listener リスナー
     */
    public void insertUpdateCountDownTimer(boolean isUpdate, AlarmElement element, final onProviderListener listener) {
        // One set of values serves both insert and update, so both paths write the same columns;
        // repeat, snooze and location columns are not part of these values.
        ContentValues cv = new ContentValues();
        cv.put(AlarmContract.AlarmTable.ALARM_CLOCK, element.mAlarmClock);
        cv.put(AlarmContract.AlarmTable.SWITCH_FLG, 1);
        // A new row always gets ALARM_TYPE_TIMER whatever the element holds, while an update keeps
        // element.mAlarmType; SWITCH_FLG is 1 in both cases.
        if (!isUpdate) cv.put(AlarmContract.AlarmTable.ALARM_TYPE, ALARM_TYPE_TIMER);
        else  cv.put(AlarmContract.AlarmTable.ALARM_TYPE, element.mAlarmType);
        if (element.mVibrateFlg) cv.put(AlarmContract.AlarmTable.VIBRATE_FLG, 1);
        else cv.put(AlarmContract.AlarmTable.VIBRATE_FLG, 0);
        cv.put(AlarmContract.AlarmTable.MESSAGE, element.mMessage);
        cv.put(AlarmContract.AlarmTable.RING_TYPE, element.mRingtoneTimeType);
        cv.put(AlarmContract.AlarmTable.RING_TIME, element.mRingtoneTime);
        cv.put(AlarmContract.AlarmTable.MUSIC_TYPE, element.mRingtoneSoundType);
        cv.put(AlarmContract.AlarmTable.SONG_TYPE, element.mSongType);
        cv.put(AlarmContract.AlarmTable.SONG_MEDIASTORE_ID, element.mRingtoneSoundId);
        cv.put(AlarmContract.AlarmTable.SONG_NAME, element.mRingtoneSoundName);
        // A null sound URI is written as an empty string rather than left out, so an unset sound
        // shows up in the row as "".
        if (element.mRingtoneSoundUri != null) cv.put(AlarmContract.AlarmTable.SONG_URI, element.mRingtoneSoundUri.toString());
        else cv.put(AlarmContract.AlarmTable.SONG_URI, "");

        if (!isUpdate) {
            // The listener receives the new row's id, parsed from the URI the provider returns.
            insert(AlarmContract.AlarmTable.CONTENT_URI, cv, listener);
        } else {
            // The row is addressed by appending element.mId to the table URI, so no selection is
            // passed; the listener later receives that same id, taken back out of the URI by
            // update.
            update(ContentUris.withAppendedId(AlarmContract.AlarmTable.CONTENT_URI, element.mId), cv, null, null, listener);
        }
    }

    /**
     * 時計アラームの挿入
     * @param clockHour 時計の時
     * @param clockMinute 時計の分
     * @param clockSecond 時計の秒
     * @param listener リスナー
     */
    public void insertAlarmClock(int clockHour, int clockMinute, int clockSecond, onProviderListener listener) {
        // アラーム時刻変換
        String clock = mContext.getString(R.string.format_hour_minute_0, clockHour, clockMinute, clockSecond);
        // A new clock alarm starts switched on, with SNOOZE_NUM 5, a specified ring time type and
        // RING_TIME 300; no other columns are written, and the clock text comes from the
        // format_hour_minute_0 resource applied to hour, minute and second.
        ContentValues cv = new ContentValues();
        cv.put(AlarmContract.AlarmTable.ALARM_CLOCK, clock);
        cv.put(AlarmContract.AlarmTable.SWITCH_FLG, 1);
        cv.put(AlarmContract.AlarmTable.ALARM_TYPE, ALARM_TYPE_ALARM);
        cv.put(AlarmContract.AlarmTable.SNOOZE_NUM, 5);
        cv.put(AlarmContract.AlarmTable.RING_TYPE, RINGTONE_TIME_SPECIFIED);
        cv.put(AlarmContract.AlarmTable.RING_TIME, 300);
        insert(AlarmContract.AlarmTable.CONTENT_URI, cv, listener);
    }

    /**
     * アラームデータの更新
     * @param element エレメント
     * @param listener リスナー
     */
    public void updateAlarm(AlarmElement element, final onProviderListener listener) {
        // Every editable column is written from the element, including location, snooze counter
        // and sound fields, so any field still at its Java default overwrites the stored value;
        // callers need a fully loaded element.
        ContentValues cv = new ContentValues();
        // Booleans are stored as 1 or 0.
        if (element.mAlarmFlg) cv.put(AlarmContract.AlarmTable.SWITCH_FLG, 1);
        else  cv.put(AlarmContract.AlarmTable.SWITCH_FLG, 0);
        if (element.mVibrateFlg) cv.put(AlarmContract.AlarmTable.VIBRATE_FLG, 1);
        else cv.put(AlarmContract.AlarmTable.VIBRATE_FLG, 0);

        cv.put(AlarmContract.AlarmTable.ALARM_CLOCK, element.mAlarmClock);
        cv.put(AlarmContract.AlarmTable.REPEAT_TYPE, element.mRepeatType);
        cv.put(AlarmContract.AlarmTable.SELECT_WEEK, element.mWeek);
        cv.put(AlarmContract.AlarmTable.SNOOZE_TIME, element.mSnoozeInterval);
        cv.put(AlarmContract.AlarmTable.SNOOZE_NUM, element.mSnoozeNum);
        cv.put(AlarmContract.AlarmTable.SNOOZE_COUNTER, element.mSnoozeCounter);
        cv.put(AlarmContract.AlarmTable.MESSAGE, element.mMessage);
        cv.put(AlarmContract.AlarmTable.RING_POINT_ADDRESS, element.mLocationAddress);
        cv.put(AlarmContract.AlarmTable.RING_POINT_LABEL, element.mLocationLabel);
        cv.put(AlarmContract.AlarmTable.RING_POINT_LONGITUDE, element.mLongitude);
        cv.put(AlarmContract.AlarmTable.RING_POINT_LATITUDE, element.mLatitude);
        cv.put(AlarmContract.AlarmTable.RING_POINT_RADIUS, element.mLocationRange);
        cv.put(AlarmContract.AlarmTable.RING_TYPE, element.mRingtoneTimeType);
        cv.put(AlarmContract.AlarmTable.RING_TIME, element.mRingtoneTime);
        cv.put(AlarmContract.AlarmTable.MUSIC_TYPE, element.mRingtoneSoundType);
        cv.put(AlarmContract.AlarmTable.SONG_TYPE, element.mSongType);
        cv.put(AlarmContract.AlarmTable.SONG_MEDIASTORE_ID, element.mRingtoneSoundId);
        cv.put(AlarmContract.AlarmTable.SONG_NAME, element.mRingtoneSoundName);
        if (element.mRingtoneSoundUri != null) cv.put(AlarmContract.AlarmTable.SONG_URI, element.mRingtoneSoundUri.toString());
        else cv.put(AlarmContract.AlarmTable.SONG_URI, "");
        cv.put(AlarmContract.AlarmTable.ALARM_TYPE, element.mAlarmType);
        update(ContentUris.withAppendedId(AlarmContract.AlarmTable.CONTENT_URI, element.mId), cv, null, null, listener);
    }

    /**
     * アラームデータの削除
     * @param id アラームデータID
     */
    public void deleteAlarm(long id) {
        // No listener is passed, so callers get no signal when the delete has run.
        delete(ContentUris.withAppendedId(AlarmContract.AlarmTable.CONTENT_URI, id), null, null, null);
    }

    /**
     * 日付データの更新
     * @param element エレメント
     * @param listener リスナー
     */
    public void updateDate(AlarmElement element, final onProviderListener listener) {
        // Runs the helper's delete for the alarm id and then its insert of mDateList, in that
        // order, on a worker thread, and returns the alarm id rather than any date row id.
        new AsyncTask<AlarmElement, Void, Long>() {
            @Override
            protected Long doInBackground(AlarmElement... params) {
                // params[0] is the same object that execute received, which is the captured
                // element, so both references read the same mId.
                AlarmDatabaseHelper helper = AlarmDatabaseHelper.getInstance(mContext);
                // 削除
                helper.deleteDate(params[0].mId);
                // 挿入
                helper.insertDate(element.mId, params[0].mDateList);
                // The helper writes past the provider, so the date table's observers are told here.
                mContext.getContentResolver().notifyChange(AlarmContract.DateTable.CONTENT_URI, null);

                return params[0].mId;
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);
                // The listener is optional; when given it runs on the UI thread after the
                // notification has been sent.
                if (listener != null) listener.onComplete(result);
            }
        }.execute(element);
    }

    /**
     * 設定 Element の更新
     * @param element 設定Element
     * @param listener リスナー
     */
    public void updateSettings(SettingElement element, final onProviderListener listener) {
        // Targets the settings row whose id is element.mId; mSilence is stored as 1 or 0 and the
        // other fields as they are.
        ContentValues cv = new ContentValues();
        cv.put(AlarmContract.SettingsTable.ALARM_STOP_COUNT, element.mAlarmStopNum);
        cv.put(AlarmContract.SettingsTable.SNOOZE_STOP_COUNT, element.mSnoozeStopNum);
        if(element.mSilence) cv.put(AlarmContract.SettingsTable.SILENCE, 1);
        else cv.put(AlarmContract.SettingsTable.SILENCE, 0);
        cv.put(AlarmContract.SettingsTable.VOLUME_UP, element.mVolumeUp);
        cv.put(AlarmContract.SettingsTable.COLOR_NUMBER, element.mColor);
        cv.put(AlarmContract.SettingsTable.PLAY_END_OPT, element.mPlayEndOpt);
        update(ContentUris.withAppendedId(AlarmContract.SettingsTable.CONTENT_URI, element.mId), cv, null, null, listener);
    }

    /**
     * データInsert処理
     * @param uri URI
     * @param cv コンテントバリュー
     * @param listener リスナー
     */
    public void insert(final Uri uri, final ContentValues cv, final onProviderListener listener) {

        final ContentResolver cr = mContext.getContentResolver();
        // execute() queues tasks on AsyncTask's shared serial executor, so writes started from
        // this class run one at a time in the order they were started.
        AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long> () {

            @Override
            protected Long doInBackground(Void... params) {
                // parseId reads the trailing number of the returned row URI, e.g. a URI ending in
                // /12 gives 12.
                return ContentUris.parseId(cr.insert(uri, cv));
            }

            @Override
            protected void onPostExecute(Long rowId) {
                super.onPostExecute(rowId);
                if (listener != null) listener.onComplete(rowId);
            }
        };
        task.execute();
    }

    /**
     * データ更新処理
     * @param uri URI
     * @param cv コンテントバリュー
     * @param selection セレクション文字列
     * @param selectionArgs セレクション文字列引数
     * @param listener リスナー
     */
    public void update(final Uri uri, final ContentValues cv, final String selection, final String[] selectionArgs, final onProviderListener listener) {

        final ContentResolver cr = mContext.getContentResolver();
        AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... params) {
                // The row count returned by update is not used; the listener gets the id from the
                // end of uri, and every caller in this class passes a URI built with
                // withAppendedId.
                cr.update(uri, cv, selection, selectionArgs);
                return ContentUris.parseId(uri);
            }

            @Override
            protected void onPostExecute(Long rowId) {
                super.onPostExecute(rowId);
                if (listener != null) listener.onComplete(rowId);
            }
        };
        task.execute();
    }

    /**
     * データ削除処理
     * @param uri URI
     * @param selection セレクション
     * @param selectionArgs セレクション引数
     * @param listener リスナー
     */
    public void delete(final Uri uri, final String selection, final String[] selectionArgs, final onProviderListener listener) {

        final ContentResolver cr = mContext.getContentResolver();
        AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... params) {
                // As in update, the deleted-row count is dropped and the result is the id parsed
                // from the end of uri.
                cr.delete(uri, selection, selectionArgs);
                return ContentUris.parseId(uri);
            }

            @Override
            protected void onPostExecute(Long resultUri) {
                super.onPostExecute(resultUri);
                if (listener != null) listener.onComplete(resultUri);
            }
        };
        task.execute();
    }

    /**
     * 着信音リストの取得
     * -RingtoneManager のType定数は
     * -TYPE_ALARM アラーム
     * -TYPE_NOTIFICATION 通知
     * -TYPE_RINGTONE 着信音
     * @param type RingtoneManagerのTYPE_**
     * @return リスト
     */
    public ArrayList<MusicElement> getRingtoneList(int type) {
        // Runs on the caller's thread and blocks until the RingtoneManager cursor has been read
        // through.
        ArrayList<MusicElement> list = new ArrayList<>();
        RingtoneManager manager = new RingtoneManager(mContext);
        manager.setType(type);
        Cursor cursor = manager.getCursor();

        while (cursor.moveToNext()) {
            MusicElement element = new MusicElement();
            element.mId = cursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
            element.mTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // The URI column holds the collection URI, so the row id is appended to form the
            // sound's own URI (a collection URI plus id 7 ends in /7); isDefault is then checked
            // against that per-sound URI.
            element.mUri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
            element.mUri = ContentUris.withAppendedId(element.mUri, element.mId);
            element.mIsDefault = RingtoneManager.isDefault(element.mUri);
            list.add(element);
        }
        cursor.close();

        return list;
    }

    /**
     * メディアストアからの曲の取得
     * @param order ソート順
     * @param listener リスナー
     */
    public void getMediaStoreAudio(String order, final onGetAudioCompleteListener listener) {
        final ContentResolver cr = mContext.getContentResolver();
        AsyncTask<Void, Void, ArrayList<MusicElement>> task = new AsyncTask<Void, Void, ArrayList<MusicElement>>() {

            @Override
            protected ArrayList<MusicElement> doInBackground(Void... params) {
                ArrayList<MusicElement> list = new ArrayList<>();
                Cursor c = null;

                try {
                    // Queries every column of external audio with no filter, sorted by the
                    // caller's order string; a null order leaves sorting to the provider's
                    // default.
                    c = cr.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null,
                            null,
                            null,
                            order);
                    // A null cursor or an empty result skips the loop and leaves the list empty.
                    if (c != null && c.moveToFirst()) {
                        do {
                            MusicElement element = new MusicElement();
                            element.mId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
                            element.mTitle = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            element.mArtist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                            element.mAlbum = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                            element.mArtistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                            element.mAlbumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                            // Appending the _ID text as a path segment yields the same URI as
                            // appending the numeric id.
                            element.mUri = Uri.withAppendedPath(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID)));
                            list.add(element);
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    // Any exception ends the loop early; rows read before it stay in the list, so
                    // the listener may receive a partial list.
                    e.printStackTrace();
                } finally {
                    // Closing here covers the normal, empty and failing paths alike.
                    if (c != null) c.close();
                }

                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<MusicElement> musicElements) {
                super.onPostExecute(musicElements);
                if (listener != null) listener.onComplete(musicElements);
            }
        };
        task.execute();
    }

    /**
     * 課金アイテム一覧の取得
     * @return リスト
     */
    public HashMap<String, BillingElement> getBillingList() {
        // Runs synchronously and returns a map keyed by product id, so rows that share a product
        // id collapse to the last one read.
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = null;
        HashMap<String, BillingElement> list = new HashMap<>();

        try {
            cursor = contentResolver.query(AlarmContract.BillingTable.CONTENT_URI, null, null, null, null);
            // An empty table returns the empty map at once; the finally block still closes the
            // cursor.
            if (cursor.moveToFirst() == false) return list;

            do {
                BillingElement element = new BillingElement();
                element.mId = cursor.getLong(cursor.getColumnIndex("_id"));
                element.mProductId = cursor.getString(cursor.getColumnIndex("product_id"));
                element.mPrice = cursor.getString(cursor.getColumnIndex("price"));
                element.mTitle = cursor.getString(cursor.getColumnIndex("title"));
                element.mDescription = cursor.getString(cursor.getColumnIndex("description"));
                element.mItemType = cursor.getString(cursor.getColumnIndex("item_type"));
                element.mOrderId = cursor.getString(cursor.getColumnIndex("order_id"));
                element.mPurchaseToken = cursor.getString(cursor.getColumnIndex("purchase_token"));
                element.mPurchaseState = cursor.getInt(cursor.getColumnIndex("purchase_state"));

                list.put(element.mProductId, element);
            } while (cursor.moveToNext());
        } catch (SQLiteDiskIOException e) {
            // Only disk I/O errors are caught, returning whatever was read so far; other
            // exceptions propagate after the cursor is closed.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

}
