/*
 * Shows the app's settings as a RecyclerView list, themed and colored by the stored palette index
 * like the ring screen. The adapter is handed this activity and the RecyclerView. onResume reloads
 * the settings row from the database each time, so the list shows values changed while the screen
 * was away. startSoundSettings is public so it can be called from outside this class, and it opens
 * the system sound settings.
 */
package zalnebex.com.alarmtimer;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import zalnebex.com.alarmtimer.element.SettingElement;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.widget.SettingAdapter;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = SettingsActivity.class.getName();
    private static final boolean DBG = false;
    private SettingsActivity mSelf;
    private RecyclerView mRecyclerView;
    private SettingAdapter mAdapter;
    private int mColorNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelf = this;
        setColorNumber();
        TypedArray themes = getResources().obtainTypedArray(R.array.AppTheme);
        int theme = themes.getResourceId(mColorNumber, R.style.AppTheme1);
        // The theme is applied before setContentView so the inflated views use it; the array is
        // recycled once the id has been read.
        themes.recycle();
        getTheme().applyStyle(theme, true);
        setContentView(R.layout.activity_settigs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mAdapter = new SettingAdapter(this);
        mAdapter.setSettingsActivity(this);
        mRecyclerView = findViewById(R.id.setting_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keeps up to 20 off-screen rows ready so scrolling back does not rebind them.
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setRecyclerView(mRecyclerView);
        setColor();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, not only at creation, so values changed elsewhere appear on
        // return.
        AlarmDatabaseHelper alarmDatabaseHelper = AlarmDatabaseHelper.getInstance(this);
        SettingElement setting = alarmDatabaseHelper.querySettings();
        mAdapter.setDataList(setting);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setColor() {
        CommUtil commUtil = new CommUtil(this);
        // Status bar styling comes from CommUtil; the title takes the stored palette's accent
        // color, defaulting to colorAccent1.
        commUtil.setStatusBar(this);
        TextView mTitleText = findViewById(R.id.title_text);
        TypedArray colors = getResources().obtainTypedArray(R.array.colorAccent2);
        int accentCol = colors.getColor(mColorNumber, getColor(R.color.colorAccent1));
        colors.recycle();
        mTitleText.setTextColor(accentCol);
    }

    /**
     * Launches the platform's ACTION_SOUND_SETTINGS screen with no extras.
     */
    public void startSoundSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_SOUND_SETTINGS);
        startActivity(i);
    }

    private void setColorNumber() {
        AlarmSharedPreferences sharedPref = new AlarmSharedPreferences(this);
        mColorNumber = sharedPref.getColorNumber();
    }
}
