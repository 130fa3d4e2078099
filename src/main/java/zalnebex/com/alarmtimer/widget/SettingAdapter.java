/*
 * Shows six fixed setting rows built from one SettingElement in a RecyclerView, and each row's
 * content and click behavior depend on its position. Position 0 is the alarm stop count, 1 the
 * snooze stop count, 2 the alarm volume row with a seek bar and silence check, 3 the gradual
 * volume time, 4 the default alarm sound and 5 the play-end operation. Binding first tints the row
 * with the theme color index read from AlarmSharedPreferences and then fills it from the shared
 * SettingElement. Dialogs opened by a click write the new value into that same object, save it
 * through ProviderUtil.updateSettings and call notifyItemChanged so the row binds again. No rows
 * appear until setDataList is called, and setRecyclerView and setSettingsActivity must be set
 * before the silence check, the snackbars or the sound row are used.
 */
package zalnebex.com.alarmtimer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.SettingsActivity;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.element.SettingElement;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.util.ProviderUtil;

import static zalnebex.com.alarmtimer.util.AlarmCode.EDIT_DIALOG_SNOOZE_NUM;
import static zalnebex.com.alarmtimer.util.AlarmCode.PLAY_END_OPT_ALARM_STOP;
import static zalnebex.com.alarmtimer.util.AlarmCode.SETTING_LAYOUT_NORMAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.SETTING_LAYOUT_VOLUME;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {
    private final String TAG = SettingAdapter.class.getName();
    private final boolean DBG = false;

    /**
     * reference field
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private RecyclerView mRecyclerView;
    private SettingsActivity mSettingsActivity;
    /**
     * All rows read from this one instance and all dialogs write into it; while it is null the
     * adapter reports no items.
     */
    private SettingElement mDataList = null;
    private CommUtil mCommUtil;
    private ProviderUtil mProviderUtil;
    private OnRecyclerListener mListener;

    /**
     * 테마색 번호
     */
    private int mColorNumber;

    public SettingAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mCommUtil = new CommUtil(mContext);
        mProviderUtil = new ProviderUtil(mContext);
        // The theme index is read only once here, so a later preference change shows only after
        // changeColorNumber reads it again.
        mColorNumber = new AlarmSharedPreferences(context).getColorNumber();
    }

    /**
     * 테마색 변경
     */
    public void changeColorNumber() {
        mColorNumber = new AlarmSharedPreferences(mContext).getColorNumber();
        // Binds every row again so that setColor and setSilenceView apply colors for the new
        // index.
        notifyDataSetChanged();
    }

    public void setSettingsActivity(SettingsActivity activity) {
        mSettingsActivity = activity;
    }

    /**
     * RecyclerView 지정
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * データリストをセットする
     *
     * @param setData setData
     */
    public void setDataList(SettingElement setData) {
        // Nothing is notified here, so a caller that sets data after the adapter is attached must
        // refresh the list itself.
        mDataList = setData;
    }

    /**
     * 아이템에 테마색 적용
     */
    private void setColor(ViewHolder holder, final int position) {
        // The theme index selects one entry from each of four parallel resource arrays, and the
        // given default is used when that entry holds no value.
        TypedArray typedArray = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
        TypedArray typedArray1 = mContext.getResources().obtainTypedArray(R.array.colorAccent);
        int color2 = typedArray.getColor(mColorNumber, mContext.getColor(R.color.colorPrimary2));
        int color1 = typedArray1.getColor(mColorNumber, mContext.getColor(R.color.colorPrimary1));
        // Both arrays are recycled before the variables are reused for the two drawable arrays.
        typedArray.recycle(); typedArray1.recycle();
        typedArray = mContext.getResources().obtainTypedArray(R.array.item_ripple_underLine);
        typedArray1 = mContext.getResources().obtainTypedArray(R.array.oval_mark);
        int drawable = typedArray.getResourceId(mColorNumber, R.drawable.item_ripple_new_1);
        int oval_drawable = typedArray1.getResourceId(mColorNumber, R.drawable.oval_mark_new_1);
        typedArray.recycle(); typedArray1.recycle();

        holder.itemView.setBackgroundResource(drawable);
        holder.mTitleText.setTextColor(color2);
        // The value text is null-checked because findViewById leaves it null when a row's layout
        // has no item_value view, while the title and icon are used as always present.
        if (holder.mValuesText != null) holder.mValuesText.setTextColor(color2);
        holder.mIconImage.setBackgroundResource(oval_drawable);
        // SRC_IN keeps the icon's shape but paints every opaque pixel in color1, over the themed
        // oval background.
        holder.mIconImage.setColorFilter(color1, PorterDuff.Mode.SRC_IN);
    }

    /**
     * AlarmStopNum, SnoozeStopNum 자료리스트 채우기
     */
    private void setAlarmSnoozeStopNum(ViewHolder holder, int position) {
        int num;
        int drawableId;
        int titleId;
        // Only positions 0 and 1 reach this method, so any position other than 0 means the snooze
        // count.
        if (position == 0) {
            drawableId = R.drawable.ic_alarm;
            titleId = R.string.item_title_alarm_stop_num;
            num = mDataList.mAlarmStopNum;
        } else {
            drawableId = R.drawable.ic_snooze_num;
            titleId = R.string.item_title_snooze_stop_num;
            num = mDataList.mSnoozeStopNum;
        }
        holder.mIconImage.setImageResource(drawableId);
        holder.mTitleText.setText(titleId);
        holder.mValuesText.setText(mContext.getString(R.string.format_num_1, num));
    }

    /**
     * 자료리스트 채우기  VolumeAndSilence
     */
    private void setVolumeAndSilence(ViewHolder holder, final int position) {
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The seek bar range follows the device's alarm stream range instead of a fixed scale.
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int minVol = audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);

        // Min and max are set before the progress so the current volume is not clamped to a stale
        // range.
        holder.mVolSeek.setMin(minVol);
        holder.mVolSeek.setMax(maxVol);
        holder.mVolSeek.setProgress(vol);

        // Each bind replaces the listener. The seek bar writes straight to the system alarm stream
        // volume rather than into mDataList, and the flag 0 asks for no system volume UI.
        holder.mVolSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps the setProgress call made during binding from writing
                // the volume back to the stream.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A listener from an earlier bind may still be attached when setChecked runs, so the check
        // inside the new listener below must tolerate that call.
        holder.mSilenceCheck.setChecked(mDataList.mSilence);
        setSilenceView(holder);

        holder.mSilenceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When the stored flag already equals the new state, which is the case for the
                // setChecked call during binding, nothing is redrawn or saved.
                if (mDataList.mSilence != isChecked) {
                    mDataList.mSilence = isChecked;
                    // The holder is looked up again through the RecyclerView by the bound
                    // position, which is why mRecyclerView must be set before this row is used.
                    ViewHolder holder = (ViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
                    setSilenceView(holder);

                    // The whole SettingElement is saved, not just the silence flag, and no
                    // callback is passed.
                    mProviderUtil.updateSettings(mDataList, null);
                }
            }
        });
    }

    /**
     * mSilence 자료반영
     */
    private void setSilenceView(ViewHolder holder) {
        TypedArray typedArray2 = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
        TypedArray disable = mContext.getResources().obtainTypedArray(R.array.disable_color_1);
        // The on color comes from the accent array and the off color from the disable array, each
        // with its own fallback.
        int color_on = typedArray2.getColor(mColorNumber, mContext.getColor(R.color.colorAccent1));
        int color_off = disable.getColor(mColorNumber, mContext.getColor(R.color.disable_color_black_1));
        typedArray2.recycle(); disable.recycle();

        // Silence only disables the seek bar and swaps the icon; the stream volume set earlier is
        // left unchanged.
        if (mDataList.mSilence) {
            holder.mSilenceCheck.setTextColor(color_on);
            holder.mIconImage.setImageResource(R.drawable.ic_action_silent);
            holder.mVolSeek.setEnabled(false);
        } else {
            holder.mSilenceCheck.setTextColor(color_off);
            holder.mIconImage.setImageResource(R.drawable.ic_action_volume);
            holder.mVolSeek.setEnabled(true);
        }
    }

    /**
     * 자료리스트 채우기 VolumeUp
     */
    private void setVolumeUp(ViewHolder holder, final int position) {
        holder.mIconImage.setImageResource(R.drawable.ic_action_vol_up);
        holder.mTitleText.setText(R.string.item_title_gradually_volume);
        // A value of 0 means no gradual increase. Any other value is shown as seconds, so 15 is
        // passed to format_second_1 as 15.
        if (mDataList.mVolumeUp == 0) {
            holder.mValuesText.setText(mContext.getString(R.string.volume_up_type_non));
        } else {
            holder.mValuesText.setText(mContext.getString(R.string.format_second_1, mDataList.mVolumeUp));
        }
    }

    /**
     * default alarm sound 표시
     */
    private void setDefaultAlarm(ViewHolder holder, final int position) {
        // The system default alarm ringtone is looked up on every bind, so a change made in the
        // sound settings shows the next time this row binds.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        String title = "";
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
        title = ringtone.getTitle(mContext);

        holder.mIconImage.setImageResource(R.drawable.ic_ringtone);
        holder.mTitleText.setText(R.string.item_title_default_alarm);
        holder.mValuesText.setText(title);
    }

    /**
     * PlayEndOperation data 채우기
     */
    private void setPlayEndOperation(ViewHolder holder, final int position) {
        holder.mIconImage.setImageResource(R.drawable.ic_action_ringtone_after);
        holder.mTitleText.setText(R.string.item_title_play_end_operation);
        // Any value other than PLAY_END_OPT_ALARM_STOP is shown as the snooze stop text.
        if (mDataList.mPlayEndOpt == PLAY_END_OPT_ALARM_STOP) {
            holder.mValuesText.setText(mContext.getString(R.string.ring_alarm_stop));
        } else {
            holder.mValuesText.setText(mContext.getString(R.string.ring_snooze_stop));
        }
    }

    /**
     * AlarmStopNum, SnoozeStopNum 변경창문 만들기
     */
    private void createValueSetDialog(final int tage) {
        // A tage of 0 selects the alarm count and any other value the snooze count. The same value
        // is later passed to notifyItemChanged, which works because rows 0 and 1 hold these two
        // counts.
        int num;
        int titleId;
        if(tage == 0) {
            titleId = R.string.item_title_alarm_stop_num;
            num = mDataList.mAlarmStopNum;
        } else {
            titleId = R.string.item_title_snooze_stop_num;
            num = mDataList.mSnoozeStopNum;
        }
        // Opens an edit dialog prefilled with the current count, and the input is checked in the
        // callback below.
        mCommUtil.createEditDailog(EDIT_DIALOG_SNOOZE_NUM, titleId, R.string.dialog_unit_num, num, 0, 0, null, new CommUtil.onEditListener() {
            @Override
            public void onComplete(String editStr, int flag) {
                if (editStr != null && !editStr.isEmpty()) {
                    try {
                        // Integer.valueOf throws for input that is not a number or does not fit in
                        // an int, and the catch below shows the error snackbar. For example, "7"
                        // is stored and "abc" is rejected.
                        int num = Integer.valueOf(editStr);
                        // Zero and negative counts such as "0" or "-3" are rejected before any
                        // field changes.
                        if(num <= 0) {
                            mCommUtil.makeSnackbar(mRecyclerView, mContext.getString(R.string.message_err_values), 0, 0,
                                    2, 0.0F, null);
                            return;
                        }

                        if(tage == 0) {
                            mDataList.mAlarmStopNum = num;
                        } else {
                            mDataList.mSnoozeStopNum = num;
                        }
                        mProviderUtil.updateSettings(mDataList, null);
                        // The field is saved before the row is notified, so the row binds again
                        // with the new count.
                        notifyItemChanged(tage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCommUtil.makeSnackbar(mRecyclerView, mContext.getString(R.string.message_err_values), 0, 0,
                                2, 0.0F, null);
                    }
                } else {
                    // Null or empty input leaves the setting unchanged and shows a separate
                    // message.
                    mCommUtil.makeSnackbar(mRecyclerView, mContext.getString(R.string.message_no_values), 0, 0,
                            2, 0.0F, null);
                }
            }
        });
    }

    /**
     * 음량 점차 증가 시간 종류 설정창문 만들기
     */
    private void createVolumeUpTypeDialog(final int position) {
        // The index stays 0 (the "none" entry) when the current value is not a multiple of 5
        // between 0 and 60.
        int index = 0;
        ArrayList<String> arrs = new ArrayList<>();
        // Builds 13 options where entry i means 5*i seconds, from 0 to 60, so entry 3 reads as 15
        // seconds.
        for(int i = 0; i <= 12; i++) {
            String type;
            if(i == 0) {
                type = mContext.getString(R.string.volume_up_type_non);
            } else {
                type = mContext.getString(R.string.format_second_1, 5 * i);
            }
            arrs.add(type);
            if(mDataList.mVolumeUp == (5 * i)) {
                index = i;
            }
        }
        String[] planetArray = new String[arrs.size()];
        planetArray = arrs.toArray(planetArray);
        mCommUtil.createSingleChoiceDialog(R.string.item_title_gradually_volume, planetArray, index, new CommUtil.onChoiceListener() {
            @Override
            public void onComplete(int result) {
                // The chosen entry index maps back to seconds, so choosing entry 4 stores 20.
                mDataList.mVolumeUp = 5 * result;
                mProviderUtil.updateSettings(mDataList, null);
                notifyItemChanged(position);
            }
        });
    }

    /**
     * 울리기종료조작 설정창문 만들기
     */
    private void createPlayEndOptTypeDialog(final int position) {
        // The current mPlayEndOpt is used as the preselected index and the chosen index is stored
        // as the option, so the order of play_end_opt must match the option codes.
        mCommUtil.createSingleChoiceDialog(R.string.item_title_play_end_operation, mContext.getResources().getStringArray(R.array.play_end_opt), mDataList.mPlayEndOpt,
                new CommUtil.onChoiceListener() {
                    @Override
                    public void onComplete(int mPlayEndOpt) {
                        mDataList.mPlayEndOpt = mPlayEndOpt;
                        mProviderUtil.updateSettings(mDataList, null);
                        notifyItemChanged(position);
                    }
                });
    }

    @Override
    public SettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v;
        // The view type comes from getItemViewType, so only row 2 gets the volume layout.
        if (viewType == SETTING_LAYOUT_NORMAL) {
            v = mLayoutInflater.inflate(R.layout.item_setting_normal, parent, false);
        } else {
            v = mLayoutInflater.inflate(R.layout.item_setting_vol, parent, false);
        }
        return new SettingAdapter.ViewHolder(v);
    }

    /**
     * ViewHolder 에 자료를 채워주는 함수
     */
    @Override
    public void onBindViewHolder(final SettingAdapter.ViewHolder holder, final int position) {
        // 테마색설정
        setColor(holder, position);

        // set item data
        switch (position) {
            case 0: case 1://alarm_stop_num, snooze_stop_num
                setAlarmSnoozeStopNum(holder, position);
                break;
            case 2:// volume
                setVolumeAndSilence(holder, position);
                break;
            case 3: // volume_up
                setVolumeUp(holder, position);
                break;
            case 4:// default alarm sound
                setDefaultAlarm(holder, position);
                break;
            default:
                setPlayEndOperation(holder, position);
                break;
        }

        // Row 2 has its own view type, so its view never receives this click listener, and its
        // controls handle input instead. The position is stored as the tag so the listener reads
        // which row was tapped.
        if (position != 2){
            holder.itemView.setTag(new Integer(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (int) view.getTag();
                    switch (pos) {
                        case 0: case 1://alarm_stop_num, snooze_stop_num
                            createValueSetDialog(pos);
                            break;
                        case 3: //vol_up_type
                            createVolumeUpTypeDialog(pos);
                            break;
                        case 4: //alarm SetRingtone
                            // The sound row hands off to the activity, so setSettingsActivity must
                            // be called before this row is tapped.
                            mSettingsActivity.startSoundSettings();
                            break;
                        // The default case covers position 5, the play-end operation row.
                        default:// play_end_operation
                            createPlayEndOptTypeDialog(pos);
                    }
                }
            });
        }
    }

    @Override
    public void onViewRecycled(SettingAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // The count is fixed at 6 once data exists, matching the positions handled in
        // onBindViewHolder.
        int count = 0;
        if (mDataList != null) {
            count = 6;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 2 ? SETTING_LAYOUT_VOLUME : SETTING_LAYOUT_NORMAL;
    }

    /**
     * One holder class serves both layouts. Views a layout lacks are left null by findViewById,
     * and each row's binding touches only the views its layout uses.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIconImage;
        public TextView mTitleText;
        public TextView mValuesText;
        public CheckBox mSilenceCheck;
        public SeekBar mVolSeek;

        public ViewHolder(View itemView) {
            super(itemView);
            mIconImage = (ImageView)itemView.findViewById(R.id.item_icon);
            mTitleText = (TextView)itemView.findViewById(R.id.item_title);
            mValuesText = (TextView)itemView.findViewById(R.id.item_value);
            mSilenceCheck = (CheckBox)itemView.findViewById(R.id.item_check);
            mVolSeek = (SeekBar)itemView.findViewById(R.id.item_seek);
        }
    }

    public interface OnRecyclerListener {
        void onRecyclerClicked(View v, AlarmElement alarmData, int status);
    }

}
