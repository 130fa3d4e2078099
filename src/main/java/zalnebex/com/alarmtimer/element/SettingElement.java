package zalnebex.com.alarmtimer.element;

import static zalnebex.com.alarmtimer.util.AlarmCode.PLAY_END_OPT_ALARM_STOP;

/**
 * The settings row. The defaults are those the settings table gives a new row.
 */
public class SettingElement {

    public long mId = -1;

    // アラーム停止のタップ回数
    public int mAlarmStopNum = 3;

    // スヌーズ停止のタップ回数
    public int mSnoozeStopNum = 5;

    // 無音再生
    public boolean mSilence = false;

    // 音量を徐々に上げる秒数 (0: しない)
    public int mVolumeUp = 0;

    // 背景色番号
    public int mColor = 0;

    // 再生終了時の動作 (0: 停止, 1: スヌーズ)
    public int mPlayEndOpt = PLAY_END_OPT_ALARM_STOP;
}
