/*
 * Backs a sectioned song list: the caller hands over a MusicElement list with setLists, then
 * createSectionData inserts tab header elements into that same list and builds the section labels
 * and start positions used by SectionIndexer. getView inflates one of two row layouts by each
 * element's mLayoutType, reuses rows through holder tags, and tints them from a color index read
 * from AlarmSharedPreferences. Selection and play state work together: the selected song row shows
 * a checked radio and, while playing, a play-state icon. setLists must be called before any other
 * member, since every one reads mLists.
 */
package zalnebex.com.alarmtimer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.MusicElement;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;

import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_LAYOUT_NORMAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_LAYOUT_TAB;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_ORDER_ARTIST;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_ORDER_NAME;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_STATE_PLAY;
import static zalnebex.com.alarmtimer.util.AlarmCode.SONG_STATE_STOP;

public class SongListAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext;
    /**
     * Holds the caller's list by reference, so the tab rows that createSectionData inserts also
     * appear in that list and in getLists.
     */
    private ArrayList<MusicElement> mLists;
    private int mSongType;

    private static final boolean DBG = false;
    private static final String TAG = SongListAdapter.class.getName();

    /**
     * Position in mLists, counting tab rows; -1 means nothing is selected.
     */
    private int mSelectPosition = -1;
    private int mPlayState = SONG_STATE_STOP;
    /**
     * Index into the colorAccent, colorAccent2 and item_ripple_underLine typed arrays used by
     * setColor.
     */
    private int mColorNumber;

    /**
     * Label of each section, in the same order as mSectionsIndex, which holds the list position of
     * each section's tab row.
     */
    private String[] mSectionsStr;
    private ArrayList<Integer> mSectionsIndex;
    private HashMap<Integer, Integer> mMapIndex;

    /**
     * Caches the child views of a song row so that binding a recycled row skips findViewById.
     */
    private class SongHolder{
        public View mItemView;
        public TextView mNameText;
        public TextView mArtistText;
        public TextView mAlbumText;
        public RadioButton mRadio;
        public ImageView mPlayState;
    }

    private class TabHolder {
        public TextView mTabText;
    }

    public SongListAdapter(Context context, int songType) {
        mContext = context;
        mSongType = songType;

        AlarmSharedPreferences alarmSharedPreferences = new AlarmSharedPreferences(context);
        mColorNumber = alarmSharedPreferences.getColorNumber();

    }

    @Override
    public int getCount() {
        return mLists.size();
    }

    @Override
    public Object getItem(int position) {
        return mLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns mLayoutType as is, so the normal and tab codes must fall in
        // 0..1, the range the framework allows for two view types.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mLists.get(position).mLayoutType;
    }

    @Override
    public boolean isEnabled(int position) {
        // Tab header rows cannot be clicked or selected.
        if(mLists.get(position).mLayoutType == SONG_LAYOUT_NORMAL) return true;
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View ret;
        SongHolder songHolder = null;
        TabHolder tabHolder = null;
        View view = convertView;

        // A recycled convertView comes from a row of the same view type, so the tag cast below
        // matches the layout for this position.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(mLists.get(position).mLayoutType == SONG_LAYOUT_NORMAL){
                songHolder = new SongHolder();
                view = inflater.inflate(R.layout.item_song_list, parent, false);
                songHolder.mItemView = view;
                songHolder.mNameText = (TextView) view.findViewById(R.id.song_name);
                songHolder.mArtistText = (TextView) view.findViewById(R.id.song_artist);
                songHolder.mAlbumText = (TextView) view.findViewById(R.id.song_album);
                songHolder.mRadio = (RadioButton) view.findViewById(R.id.song_radio);
                songHolder.mPlayState = (ImageView) view.findViewById(R.id.play_state_img);
                view.setTag(songHolder);
            } else {
                tabHolder = new TabHolder();
                view = inflater.inflate(R.layout.item_song_tab, parent, false);
                tabHolder.mTabText = (TextView) view.findViewById(R.id.tab_name);
                view.setTag(tabHolder);
            }
        } else {
            if(mLists.get(position).mLayoutType == SONG_LAYOUT_NORMAL)
                songHolder = (SongHolder) view.getTag();
            else
                tabHolder = (TabHolder) view.getTag();
        }

        // Colors are applied on every bind, so a change made through changeColorNumber also
        // reaches recycled rows.
        setColor(songHolder, tabHolder, position);

        if(mLists.get(position).mLayoutType == SONG_LAYOUT_NORMAL) {
            songHolder.mNameText.setText(mLists.get(position).mTitle);
            songHolder.mArtistText.setText(mLists.get(position).mArtist);
            songHolder.mAlbumText.setText(mLists.get(position).mAlbum);
            // Both branches set the state because a recycled row keeps whatever the previous item
            // had set.
            if(position == mSelectPosition){
                songHolder.mRadio.setChecked(true);
            } else {
                songHolder.mRadio.setChecked(false);
            }
            // The play icon appears only on the selected row, and only while the state is not
            // STOP.
            if(mPlayState == SONG_STATE_STOP) {
                songHolder.mPlayState.setVisibility(View.GONE);
            } else {
                if(mSelectPosition == position) {
                    songHolder.mPlayState.setVisibility(View.VISIBLE);
                }  else {
                    songHolder.mPlayState.setVisibility(View.GONE);
                }
            }
            ret = view;
        } else {
            //Tab은 그냥 Title을 SectionIndex로 구분한다.
            int sectionIndex = mLists.get(position).mSectionIndex;
            // A tab row has no title of its own, so its label comes from mSectionsStr at its
            // section index.
            tabHolder.mTabText.setText(mSectionsStr[sectionIndex]);
            ret = view;
        }

        return ret;
    }

    @Override
    public Object[] getSections() {
        return mSectionsStr;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Any index past the end is clamped to the last section: with 3 sections, index 5 returns
        // the position of section 2's tab.
        if (sectionIndex > mSectionsIndex.size() - 1)
            return mSectionsIndex.get(mSectionsIndex.size() - 1);
        return mSectionsIndex.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        // A tab row stores its own section index, and each song row stores the index of the tab
        // above it.
        return mLists.get(position).mSectionIndex;
    }

    public void changeColorNumber(){
        AlarmSharedPreferences alarmSharedPreferences = new AlarmSharedPreferences(mContext);
        mColorNumber = alarmSharedPreferences.getColorNumber();
        notifyDataSetChanged();
    }

    private void setColor(SongHolder songHolder, TabHolder tabHolder, int position){
        // The arrays are obtained and recycled on each call; when mColorNumber is outside an
        // array, the default color or drawable is used.
        TypedArray typedArray_accent2 = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
        TypedArray typedArray_accent = mContext.getResources().obtainTypedArray(R.array.colorAccent);
        TypedArray typedArray_rippleUnderline = mContext.getResources().obtainTypedArray(R.array.item_ripple_underLine);

        int mainColor = typedArray_accent2.getColor(mColorNumber, mContext.getColor(R.color.colorPrimary2));
        int tabTextColor = typedArray_accent.getColor(mColorNumber, mContext.getColor(R.color.colorPrimary1));
        // This is a drawable resource id for the row background, not a color value.
        int rippleColor = typedArray_rippleUnderline.getResourceId(mColorNumber, R.drawable.item_ripple_new_1);
        typedArray_accent2.recycle(); typedArray_accent.recycle(); typedArray_rippleUnderline.recycle();

        if(mLists.get(position).mLayoutType == SONG_LAYOUT_NORMAL){
            songHolder.mItemView.setBackgroundResource(rippleColor);
            songHolder.mNameText.setTextColor(mainColor);
            songHolder.mArtistText.setTextColor(mainColor);
            songHolder.mAlbumText.setTextColor(mainColor);
            songHolder.mPlayState.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        } else {
            tabHolder.mTabText.setBackgroundColor(mainColor);
            tabHolder.mTabText.setTextColor(tabTextColor);
        }

    }

    public void setLists(ArrayList<MusicElement> lists){
        mLists = lists;
    }

    public ArrayList<MusicElement> getLists() {
        return mLists;
    }

    /**
     * Sections are runs of consecutive elements with equal keys, so a key that appears again later
     * starts another section. Inserting a tab at i pushes the song to i+1, and because the loop
     * rereads size() it visits that song next, with origin now equal to its key. Trace in name
     * order with Apple, Avocado, Banana: i=0 key A adds a tab at 0; i=1 and i=2 get section 0; i=3
     * Banana adds a tab at 3; i=4 Banana gets section 1, leaving mSectionsIndex at [0, 3].
     */
    public void createSectionData() {
        // Inserts a tab element before each group of songs sharing the same key
        mSectionsIndex = new ArrayList<>();
        ArrayList<String> stringList = new ArrayList<>();

        String origin = null;
        String now;

        for(int i = 0; i < mLists.size(); i++){
            switch(mSongType){
                case SONG_ORDER_NAME:
                    now = mLists.get(i).mTitle.substring(0, 1);
                    break;
                case SONG_ORDER_ARTIST:
                    now = mLists.get(i).mArtist;
                    break;
                default:
                    now = mLists.get(i).mAlbum;
                    break;
            }
            // A null artist or album key joins the current section and resets origin, so the next
            // non-null key always opens a new section.
            if(now != null && (origin == null || !origin.equals(now))){
                MusicElement element = new MusicElement();
                element.mLayoutType = SONG_LAYOUT_TAB;
                // The new tab's index equals the number of sections created before it.
                element.mSectionIndex = mSectionsIndex.size();
                mLists.add(i, element);

                mSectionsIndex.add(i);
                stringList.add(now);
            } else {
                mLists.get(i).mSectionIndex = mSectionsIndex.size() - 1;
            }
            origin = now;
        }

        mSectionsStr = stringList.toArray(new String[stringList.size()]);
    }

    /**
     * Selects the first element whose mId matches. If none matches, the previous selection stays
     * and is returned. The position returned counts any tab rows present at that time.
     */
    public int setSelectPosition(long id) {

        for(int i = 0; i < mLists.size(); i++){
            if(id == mLists.get(i).mId) {
                mSelectPosition = i;
                break;
            }
        }
        return mSelectPosition;
    }

    public int getSelectPosition() {
        return mSelectPosition;
    }

    /**
     * Toggles playback: selecting the playing row stops it, and any other selection starts
     * playing. Example: while playing at 4, selecting 4 returns STOP and selecting 6 returns PLAY.
     * The new position is stored in both cases, and the new state is returned.
     */
    public int setSelectPosition(int selectPosition) {
        if(mPlayState == SONG_STATE_PLAY){
            if(selectPosition == mSelectPosition){
                mPlayState = SONG_STATE_STOP;
            } else {
                mPlayState = SONG_STATE_PLAY;
            }
        } else {
            mPlayState = SONG_STATE_PLAY;
        }
        mSelectPosition = selectPosition;
        return mPlayState;
    }
}
