/*
 * Displays a manual text read from an app asset, styled by a color number stored in the app's
 * shared preferences. onCreate first loads that number and uses it to pick a style from a theme
 * array, applying the style before the layout is inflated. It then installs the toolbar with an up
 * button, loads the asset text, and colors the title and text from an accent array at the same
 * index. Pressing up returns RESULT_CANCELED and finishes.
 */
package zalnebex.com.alarmtimer;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;

public class ManualActivity extends AppCompatActivity {

    private final String TAG = ManualActivity.class.getName();
    private final boolean DBG = false;

    private ManualActivity mSelf;
    private int mColorNumber;
    private TextView mManualText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(DBG) Log.d(TAG, "onCreate() in");
        super.onCreate(savedInstanceState);

        // The color number must be loaded here, because it is the index into both the theme array
        // and the accent color array.
        setColorNumber();
        TypedArray ta = getResources().obtainTypedArray(R.array.AppTheme);
        // An index with no resource entry falls back to AppTheme1; for example, stored number 2
        // picks the third entry of the theme array.
        int resId = ta.getResourceId(mColorNumber, R.style.AppTheme1);
        ta.recycle();
        // The style is applied before setContentView so the inflated views pick it up; true lets
        // it override attributes already in the theme.
        getTheme().applyStyle(resId,true);

        setContentView(R.layout.activity_manual);
        mSelf = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mManualText = findViewById(R.id.manual_text);
        mManualText.setText(getAssetsText());

        setColor();
        if(DBG) Log.d(TAG, "onCreate() out");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(DBG) Log.d(TAG, "onOptionsItemSelected item = " + item);
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate arrives as android.R.id.home; it closes the screen
            // with a canceled result and consumes the event.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setColor() {
        CommUtil commUtil = new CommUtil(this);
        commUtil.setStatusBar(this);
        // This uses the same index as the theme, so the title and manual text match it; a missing
        // entry falls back to colorAccent1.
        TypedArray ta = getResources().obtainTypedArray(R.array.colorAccent2);
        TextView app_name = findViewById(R.id.title_text);
        @ColorInt int color = ta.getColor(mColorNumber, getColor(R.color.colorAccent1));
        ta.recycle();
        app_name.setTextColor(color);
        mManualText.setTextColor(color);
    }

    /**
     * Reads the asset line by line, adding a newline after each, so lines a and b yield "a\nb\n".
     * On failure it shows a toast and logs, returning the text read so far, which is empty if the
     * open failed.
     */
    private String getAssetsText() {
        if (DBG) Log.d(TAG, "getAssetsText in");
        InputStream is = null;
        BufferedReader reader = null;
        String manualString = "";
        Exception error = null;
        try {
            is = getAssets().open(getString(R.string.manual_file_name));
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                manualString += line + "\n";
            }
        } catch (Exception e) {
            error = e;
        } finally {
            // A close failure overwrites any earlier read error, so only the last error is
            // reported.
            try {
                if (is != null) is.close();
                if (reader != null) reader.close();
            } catch(Exception e) {
                error = e;
            }
        }
        if (error != null) {
            Toast.makeText(this, R.string.message_manual_file_read_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "getAssetsText() e = " + error);
            error.printStackTrace();
        }
        if (DBG) Log.d(TAG, "getAssetsText out");
        return manualString;
    }

    // カラー番号を更新
    private void setColorNumber() {
        AlarmSharedPreferences sharedPreferences = new AlarmSharedPreferences(this);
        mColorNumber = sharedPreferences.getColorNumber();
    }
}
