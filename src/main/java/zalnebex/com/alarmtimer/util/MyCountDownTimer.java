package zalnebex.com.alarmtimer.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * 独自拡張したCountDownTimerクラス
 */
public abstract class MyCountDownTimer {

    private static final boolean DBG = false;
    private static final String TAG = MyCountDownTimer.class.getName();

    /**
     * Total countdown duration in millis.
     */
    private final long mMillisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    /**
     * The end time is on the elapsedRealtime clock, so wall-clock changes do not affect it.
     * start() sets it, and addStopTimeInFuture moves it.
     */
    private long mStopTimeInFuture;

    /**
     * boolean representing if the timer was cancelled
     */
    private boolean mCancelled = false;

    private static final int MSG = 1;


    /**
     * @param millisInFuture The number of millis in the future from the call
     *   to {@link #start()} until the countdown is done and {@link #onFinish()}
     *   is called.
     * @param countDownInterval The interval along the way to receive
     *   {@link #onTick(long)} callbacks.
     */
    public MyCountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        // A tick already running completes, and any message still queued afterwards returns early
        // because of this flag.
        mCancelled = true;
        mHandler.removeMessages(MSG);

    }

    /**
     * Start the countdown.
     */
    public synchronized final MyCountDownTimer start() {
        mCancelled = false;
        // A duration of zero or less calls onFinish at once on the calling thread, with no ticks.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        // The first tick is sent without delay, so onTick fires right away with close to the full
        // time remaining.
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }


    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();



    /**
     * The handler is bound to the main looper, so onTick and onFinish run on the main thread
     * wherever start() is called, except for the immediate finish above.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            synchronized (MyCountDownTimer.this) {
                if (mCancelled == true) {
                    //キャンセルされていたら何もせず処理を終える
                    return;
                }
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    onFinish();
                } else {

                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;
                    long delay;

                    // For example, with a 1000 ms interval, 400 ms left and a 50 ms tick, the
                    // delay is 350 ms and the next message calls onFinish.
                    if (millisLeft < mCountdownInterval) {
                        // 残り時間が間隔より短い場合は終了時刻まで待つ
                        delay = millisLeft - lastTickDuration;
                        if (delay < 0) delay = 0;
                    } else {
                        delay = mCountdownInterval - lastTickDuration;

                        // special case: user's onTick took more than interval to
                        // complete, skip to next interval
                        while (delay < 0) delay += mCountdownInterval;
                    }

                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };

    /**
     * 終了時刻を延長（負の値なら短縮）し、終了までの残り時間を返す
     */
    public long addStopTimeInFuture(long addMillis){

        long gapMillis = 0 ;

        //今の時間とタイムアウトになるまでの差を考慮する
        //（処理が終わった時に時間が無限に伸びていくのを回避する）
        gapMillis = mStopTimeInFuture - SystemClock.elapsedRealtime();
        gapMillis += addMillis;
        if (gapMillis < 0 ) gapMillis = 0;

        mStopTimeInFuture = SystemClock.elapsedRealtime() + gapMillis;

        return mStopTimeInFuture - SystemClock.elapsedRealtime();
    }
}
