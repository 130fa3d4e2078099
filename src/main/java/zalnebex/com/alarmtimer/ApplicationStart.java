/*
 * Shows a splash layout and then closes itself: onCreate inflates the layout and schedules a
 * main-thread callback that, 3.5 seconds later, reports RESULT_OK to whatever started the activity
 * and finishes it.
 */
package zalnebex.com.alarmtimer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that starts when the application starts.
 */
public class ApplicationStart extends AppCompatActivity {

    private final static String TAG = ApplicationStart.class.getName();
    private final static boolean DBG = false;

    private ApplicationStart mSelf;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(DBG) Log.d(TAG, "onCreate in");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_start);
        mSelf = this;

        // The handler is bound to the main looper, so the finish runs on the UI thread; the delay
        // is in milliseconds, so 3500 means 3.5 seconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The result is set before finish so a caller waiting for a result receives
                // RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        }, 3500);

        if(DBG) Log.d(TAG, "onCreate out");
    }

    @Override
    protected void onDestroy() {
        if(DBG) Log.d(TAG, "onDestroy in");
        super.onDestroy();
        if(DBG) Log.d(TAG, "onDestroy out");
    }
}
