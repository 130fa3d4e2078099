/*
 * Persists a handful of integer app settings (colour number, display type, two stop counts) and a
 * cycling interstitial counter in one private SharedPreferences file named by
 * AlarmCode.SHARED_FILE_EDIT. Every setter and getter first obtains the file through
 * getSharedPreferences(), so all of them share the same store. The stored values are reached
 * through the held Context. Setters write one key each and commit immediately. Getters return 0
 * for any key that has never been written. The counter method reads, increments and writes back in
 * one call.
 */
package zalnebex.com.alarmtimer.shared;

import android.content.Context;
import android.content.SharedPreferences;

import static zalnebex.com.alarmtimer.util.AlarmCode.SHARED_FILE_EDIT;
import static zalnebex.com.alarmtimer.util.AlarmCode.SHARED_KEY_ALARM_STOP_NUM;
import static zalnebex.com.alarmtimer.util.AlarmCode.SHARED_KEY_COLOR_NUMBER;
import static zalnebex.com.alarmtimer.util.AlarmCode.SHARED_KEY_DISPLAY_TYPE;
import static zalnebex.com.alarmtimer.util.AlarmCode.SHARED_KEY_SNOOZE_STOP_NUM;
import static zalnebex.com.alarmtimer.util.AlarmCode.SHEARED_KEY_INTERSTITIAL_VALUE;

public class AlarmSharedPreferences {
    private static final String TAG = AlarmSharedPreferences.class.getName();
    private static final boolean DBG = false;
    /**
     * Kept for the object's whole life, because each read or write re-opens the preferences
     * through it rather than caching a SharedPreferences instance.
     */
    private Context     mContext;

    public AlarmSharedPreferences(Context context) {
        mContext = context;
    }

    // ------------------------------------------------------------------------------------------
    //  Shared.
    // ------------------------------------------------------------------------------------------
    //  共有設定を取得.
    private SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE keeps the file to this app. Changing the file name would leave previously
        // saved values in the old file, and every getter would fall back to its default 0.
        return mContext.getSharedPreferences(SHARED_FILE_EDIT, Context.MODE_PRIVATE);
    }



    // ------------------------------------------------------------------------------------------
    //  Set.
    // ------------------------------------------------------------------------------------------
    //  カラー.
    public void setColorNumber(int colorNumber) {
        SharedPreferences sp = getSharedPreferences();
        try {
            SharedPreferences.Editor editor;
            editor = sp.edit();
            editor.putInt(SHARED_KEY_COLOR_NUMBER, colorNumber);
            // commit() writes synchronously and returns a success flag that is not checked here.
            // Any exception thrown inside the try is printed, and the new value is simply not
            // stored.
            editor.commit();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    //  表示タイプ.
    public void setDisplayType(int displayType) {
        SharedPreferences sp = getSharedPreferences();
        try {
            SharedPreferences.Editor editor;
            editor = sp.edit();
            editor.putInt(SHARED_KEY_DISPLAY_TYPE, displayType);
            editor.commit();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    //  アラームの繰り返し停止.
    public void setAlarmStopNum(int alarmStopNum) {
        SharedPreferences sp = getSharedPreferences();
        try {
            SharedPreferences.Editor editor;
            editor = sp.edit();
            editor.putInt(SHARED_KEY_ALARM_STOP_NUM, alarmStopNum);
            editor.commit();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    //  スヌーズの繰り返し停止.
    public void setSnoozeStopNum(int snoozeNum) {
        SharedPreferences sp = getSharedPreferences();
        try {
            SharedPreferences.Editor editor;
            editor = sp.edit();
            editor.putInt(SHARED_KEY_SNOOZE_STOP_NUM, snoozeNum);
            editor.commit();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------
    //  Get.
    // ------------------------------------------------------------------------------------------
    //  カラー.
    public int getColorNumber() {
        SharedPreferences sp = getSharedPreferences();
        // Yields 0 both when the key is absent and when 0 was saved, so callers cannot tell "never
        // set" from "set to 0".
        return sp.getInt(SHARED_KEY_COLOR_NUMBER, 0);
    }
    //  表示タイプ.
    public int getDisplayType()  {
        SharedPreferences sp = getSharedPreferences();
        return sp.getInt(SHARED_KEY_DISPLAY_TYPE, 0);
    }
    //  アラームの繰り返し停止.
    public int getAlarmStopNum() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getInt(SHARED_KEY_ALARM_STOP_NUM, 0);
    }
    //  スヌーズの繰り返し停止.
    public int getSnoozeStopNum() {
        SharedPreferences sp = getSharedPreferences();
        return sp.getInt(SHARED_KEY_SNOOZE_STOP_NUM, 0);
    }

 // --------------------------------------------------------------------------------------------
 //  Interstitial.
 // --------------------------------------------------------------------------------------------
    //  インタースティシャル広告 表示チェック用.
    public void addInterstitialAdCounter() {
        //  カウント.
        SharedPreferences sp = getSharedPreferences();
        try {
            // Starts from 0 when nothing is stored yet, so the first call saves 1. Example: a
            // stored 298 becomes 299. A stored 299 becomes 300, which is at least 300, so 1 is
            // saved instead. After the first call the stored value therefore cycles through 1 to
            // 299 and never holds 0 or 300.
            int interstitailCounter = sp.getInt(SHEARED_KEY_INTERSTITIAL_VALUE, 0);
            interstitailCounter++;
            //  300回でカウントをリセット.
            if (interstitailCounter >= 300) {
                interstitailCounter = 1;
            }
            //  保存.
            {
                SharedPreferences.Editor editor;
                editor = sp.edit();
                editor.putInt(SHEARED_KEY_INTERSTITIAL_VALUE, interstitailCounter);
                editor.commit();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    //  インタースティシャル広告 表示チェック用 取得.
    public int getInterstitialAdCounter() {
        SharedPreferences sp = getSharedPreferences();
        // Returns 0 only before addInterstitialAdCounter() has ever succeeded. After that it
        // returns a value from 1 to 299.
        return sp.getInt(SHEARED_KEY_INTERSTITIAL_VALUE, 0);
    }

}
