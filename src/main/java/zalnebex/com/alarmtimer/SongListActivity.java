/*
 * The activity's theme is chosen from the stored colour number before any view is inflated.
 * onCreate then wires the list's click handling and asks ProviderUtil for the device audio, which
 * arrives later through a callback. The adapter is created only in that callback, so mAdapter
 * stays null until the songs are loaded, and both finish() and the click handler rely on it. The
 * adapter's selected position is the state the whole screen shares: taps change it, loading sets
 * it from the caller's id, and finish() reads it to build the result.
 */
package zalnebex.com.alarmtimer;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import zalnebex.com.alarmtimer.element.MusicElement;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.util.ProviderUtil;
import zalnebex.com.alarmtimer.widget.SongListAdapter;

import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_ID;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_NAME;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_TYPE;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_URI;

/**
 * Lists the device's songs, grouped by the order type the caller asked for (0 title, 1 artist,
 * 2 album), with the song of INTENT_EXTRA_ID marked. A tap marks a song and plays it; tapping it
 * again stops it. Leaving the screen hands the marked song back with RESULT_OK.
 */
public class SongListActivity extends AppCompatActivity {
    private SongListActivity mSelf;
    private CommUtil mCommUtil;
    private SongListAdapter mAdapter;
    private ListView mListView;
    private int mColorNumber;
    private int mSongType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelf = this;
        // The colour number has to be read first, because the theme style and the title colour
        // below are both indexed by it.
        setColorNumber();
        TypedArray themes = getResources().obtainTypedArray(R.array.AppTheme);
        // The style is applied before setContentView so that the inflated layout takes it;
        // AppTheme1 is the fallback when the array has no resource at that index.
        getTheme().applyStyle(themes.getResourceId(mColorNumber, R.style.AppTheme1), true);
        setContentView(R.layout.activity_song_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mCommUtil = new CommUtil(this);
        mCommUtil.setStatusBar(this);
        TextView title = findViewById(R.id.title_text);
        // Uses the same index into the accent colour array, falling back to colorAccent1.
        title.setTextColor(getResources().obtainTypedArray(R.array.colorAccent2)
                .getColor(mColorNumber, getColor(R.color.colorAccent1)));

        // -1 when the caller sends no id; the loading callback only scrolls when this id maps to a
        // position of 0 or more.
        final long songId = getIntent().getLongExtra(INTENT_EXTRA_ID, -1);
        // The order type defaults to 0 when the extra is absent, and it is also handed back
        // unchanged in the result.
        mSongType = getIntent().getIntExtra(INTENT_EXTRA_TYPE, 0);
        mListView = findViewById(R.id.song_list_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps can only arrive once the adapter is set, because before that the list has
                // no rows. The adapter decides whether the tap selects a new song or repeats the
                // current one, and reports the outcome as playState.
                int playState = mAdapter.setSelectPosition(position);
                mAdapter.notifyDataSetChanged();
                // A playState of 1 plays the tapped row's uri at full volume, not looping; any
                // other value stops whatever is playing.
                if (playState == 1) {
                    mCommUtil.playMusic(mAdapter.getLists().get(position).mUri, 1.0f, false, null);
                } else {
                    mCommUtil.stopMusic();
                }
            }
        });

        new ProviderUtil(this).getMediaStoreAudio(null, new ProviderUtil.onGetAudioCompleteListener() {
            @Override
            public void onComplete(ArrayList<MusicElement> list) {
                // The same mSongType drives both the sort and the adapter, so the rows' grouping
                // matches their order.
                mAdapter = new SongListAdapter(mSelf, mSongType);
                mAdapter.setLists(CommUtil.SortMusicData(list, mSongType));
                // Section data is built after setLists, so it comes from the sorted list.
                mAdapter.createSectionData();
                // Maps the caller's song id to its row; a negative result leaves the list
                // unscrolled.
                int position = mAdapter.setSelectPosition(songId);
                mListView.setAdapter(mAdapter);
                if (position >= 0) mListView.setSelection(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through finish(), so leaving this way still hands back the marked
        // song.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // If the user leaves before the songs have loaded, the adapter is still null and the
        // result is RESULT_CANCELED.
        int position = (mAdapter == null) ? -1 : mAdapter.getSelectPosition();
        if (position >= 0) {
            MusicElement song = mAdapter.getLists().get(position);
            Intent data = new Intent();
            data.putExtra(INTENT_EXTRA_ID, song.mId);
            data.putExtra(INTENT_EXTRA_NAME, song.mTitle);
            data.putExtra(INTENT_EXTRA_URI, song.mUri);
            // The order type goes back with the song, so the caller can store which ordering it
            // was picked from.
            data.putExtra(INTENT_EXTRA_TYPE, mSongType);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        // setResult must run before super.finish() for the result to reach the caller.
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any song still previewing when the screen goes away.
        mCommUtil.stopMusic();
    }

    private void setColorNumber() {
        mColorNumber = new AlarmSharedPreferences(this).getColorNumber();
    }
}
