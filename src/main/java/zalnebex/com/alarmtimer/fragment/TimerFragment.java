/*
 * Timer tab: three pickers set hours, minutes and seconds, and the start button saves a countdown
 * timer and starts it. The list loads only after AlarmActivity supplies the TimerService, either
 * at once or through its connection listener. Then setTimerList reads the timers from
 * AlarmDatabaseHelper on a worker thread and binds each one to the service's TimerControl or to a
 * new one. It hands the list to AlarmAdapter on the main thread. insertTimer saves through
 * ProviderUtil, reloads the list, scrolls to the new row and toggles it to start. The adapter,
 * recycler view, empty-list view and mAlarmId come from AlarmRootFragment.
 */
package zalnebex.com.alarmtimer.fragment;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnebex.com.alarmtimer.AlarmActivity;
import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.AlarmElement;
import zalnebex.com.alarmtimer.provider.AlarmDatabaseHelper;
import zalnebex.com.alarmtimer.service.TimerService;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.util.ProviderUtil;
import zalnebex.com.alarmtimer.widget.AlarmAdapter;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_TYPE_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.DISPLAY_TYPE_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER;

public class TimerFragment extends AlarmRootFragment {
    private final static boolean DBG = false;
    private final static String TAG = TimerFragment.class.getName();

    private TimerFragment mSelf;
    /**
     * Null until the activity supplies the service. setTimerList dereferences it for every row, so
     * loading starts from setServiceConnected.
     */
    private TimerService mService;
    private CommUtil mCommUtil;
    /**
     * Index 0 holds hours (0–23), index 1 minutes and index 2 seconds (both 0–59); insertTimer
     * reads them in that order.
     */
    private NumberPicker[] mNumberPicker = new NumberPicker[3];
    private ImageView mFab;
    /**
     * Read from preferences on each onCreateView and used as the index into every colour and
     * drawable typed array here.
     */
    private int mColorNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 色
        AlarmSharedPreferences spref = new AlarmSharedPreferences(getContext());
        mColorNumber = spref.getColorNumber();

        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        mSelf = this;
        mCommUtil = new CommUtil(getContext());

        // アダプター生成
        mAdapter = new AlarmAdapter(getContext());
        mAdapter.setAlarmActivity((AlarmActivity) getActivity());
        mDataNothingView = view.findViewById(R.id.alarm_data_nothing);
        mRecyclerView = view.findViewById(R.id.alarm_recycler_view);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        setItemTouchHelper();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView = view.findViewById(R.id.alarm_recycler_view);

        mAdapter.setRecyclerView(mRecyclerView);
        mAdapter.setAlarmRootFragment(this);
        // 表示モード：タイマー
        mAdapter.setDisplayType(DISPLAY_TYPE_TIMER);

        // The service may already be bound; if not, a listener calls setServiceConnected once the
        // activity reports the connection.
        mService = ((AlarmActivity)getActivity()).getService();
        if(mService != null) {
            // サービス取得有
            setServiceConnected();
        } else {
            // サービス取得無
            ((AlarmActivity)getActivity()).setOnServiceConnectionListener(new AlarmActivity.OnServiceConnectionListener() {
                @Override
                public void onConnected(TimerService service) {
                    mService = service;
                    setServiceConnected();
                }
            });
        }

        // Picker text uses colorAccent, unit labels use colorAccent2, and the picker and underline
        // drawables come from their own arrays. All are read at the same colour index, with
        // defaults for entries that have no value.
        TypedArray ta = getResources().obtainTypedArray(R.array.colorAccent);
        TypedArray ta2 = getResources().obtainTypedArray(R.array.colorAccent2);
        int color = ta.getColor(mColorNumber, getContext().getColor(R.color.colorPrimary1));
        int color2 = ta2.getColor(mColorNumber, getContext().getColor(R.color.colorAccent1));
        ta.recycle(); ta2.recycle();
        ta = getResources().obtainTypedArray(R.array.number_picture);
        int numberBackground = ta.getResourceId(mColorNumber, R.drawable.btn_back_new_1);
        ta.recycle();
        ta = getResources().obtainTypedArray(R.array.item_ripple_underLine);
        int underLineBackground = ta.getResourceId(mColorNumber, R.drawable.item_ripple_new_1);
        ta.recycle();

        mNumberPicker[0] = (NumberPicker) view.findViewById(R.id.time_number_1);
        mNumberPicker[1] = (NumberPicker) view.findViewById(R.id.time_number_2);
        mNumberPicker[2] = (NumberPicker) view.findViewById(R.id.time_number_3);
        TextView[] text = {
                (TextView) view.findViewById(R.id.time_text_1),
                (TextView) view.findViewById(R.id.time_text_2),
                (TextView) view.findViewById(R.id.time_text_3)};

        ConstraintLayout pictureView = (ConstraintLayout) view.findViewById(R.id.number_picture_view);
        pictureView.setBackgroundResource(underLineBackground);

        for(int i = 0; i < 3; ++i) {
            // The hour picker runs to 23 and the other two to 59.
            int max = 59;
            if(i == 0)
                max = 23;

            mNumberPicker[i].setMinValue(0);
            mNumberPicker[i].setMaxValue(max);
            // Scrolling past the maximum wraps around, for example from 59 to 0.
            mNumberPicker[i].setWrapSelectorWheel(true);
            mNumberPicker[i].setValue(0);
            mNumberPicker[i].setTextSize(getResources().getDimension(R.dimen.number_picker_text_size_1));
            mNumberPicker[i].setTextColor(color);
            // 桁下線無
            mNumberPicker[i].setBackgroundResource(numberBackground);
            mNumberPicker[i].setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    // Pads to two digits, so 5 is shown as 05.
                    return String.format("%02d", i);
                }
            });

            text[i].setTextColor(color2);
        }

        mFab = (ImageView) view.findViewById(R.id.time_start_btn);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertTimer();
            }
        });

        setColor();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((AlarmActivity)getActivity()).setTimerFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // FABボタン非表示
        ((AlarmActivity)getActivity()).setVisibilityFab(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 色設定
     */
    private void setColor() {
        // The start button gets the ripple drawable and a colorAccent tint, and the empty-list
        // text gets colorAccent2, all at the saved colour index.
        TypedArray ta = getResources().obtainTypedArray(R.array.btn_ripple_enable_1);
        TypedArray ta2 = getResources().obtainTypedArray(R.array.colorAccent);
        int btnRipple = ta.getResourceId(mColorNumber, R.drawable.btn_ripple_new_1);
        int color = ta2.getColor(mColorNumber, getContext().getColor(R.color.colorAccent1));
        ta.recycle(); ta2.recycle();
        mFab.setBackgroundResource(btnRipple);
        mFab.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // アラームなし
        ta = getResources().obtainTypedArray(R.array.colorAccent2);
        color = ta.getColor(mColorNumber, getActivity().getColor(R.color.colorAccent1));
        ta.recycle();
        mDataNothingView.setTextColor(color);
    }

    /**
     * サービスConnect後のセット処理
     */
    private void setServiceConnected() {
        mAdapter.setTimerService(mService);
        // An id above 0 names a timer to reveal. After loading, the list scrolls to it, and if the
        // activity's action is INTENT_ACTION_TIMER the activity's id is reset to -1, which fails
        // that check.
        mAlarmId = ((AlarmActivity)getActivity()).getAlarmId();

        setTimerList(mAlarmId, new AlarmActivity.OnSetListener() {
            @Override
            public void onSetComplete() {
                if(mAlarmId > 0) {
                    mAdapter.scrollPosition(mAlarmId, 300);
                    String action = ((AlarmActivity) getActivity()).getAction();
                    if (action != null && INTENT_ACTION_TIMER.equals(action)) {
                        ((AlarmActivity) getActivity()).setAlarmId(-1L);
                    }
                }
            }
        });
    }

    /**
     * Does the database and service work on a new thread and posts the view updates to the main
     * looper. If id is above 0, that row's mMoreLessFlg is set before notifyDataSetChanged. The
     * listener runs last, on the main thread.
     */
    public void setTimerList(long id, final AlarmActivity.OnSetListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final long targetId = id;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmDatabaseHelper db = AlarmDatabaseHelper.getInstance(getContext());
                final ArrayList<AlarmElement> dataList = db.queryAlarmList(-1, ALARM_TYPE_TIMER, null);
                // The copy is taken before the divider is added, so its size counts real timers
                // only. With no timers, dataList holds just the divider, and the empty-list view
                // is shown.
                final ArrayList<AlarmElement>listClone = (ArrayList<AlarmElement>) dataList.clone();
                for(int i = 0; i < dataList.size(); ++i) {
                    // サービス側のTimerクラスを取得
                    dataList.get(i).mTimerControl = mService.getTimerControl(dataList.get(i).mId);

                    if(dataList.get(i).mTimerControl == null) {
                        // タイマー生成
                        long mills = mCommUtil.convertTimeToValue(dataList.get(i).mAlarmClock);
                        dataList.get(i).mTimerControl = new TimerService.TimerControl();
                        dataList.get(i).mTimerControl.mAlarmId = dataList.get(i).mId;
                        dataList.get(i).mTimerControl.mMills = mills;
                        dataList.get(i).mTimerControl.mMillsCurrent = mills;
                    }

                    // タイマーコントロールコールバック登録
                    dataList.get(i).mTimerControl.mListener = mAdapter;
                    dataList.get(i).mTimerControl.mAlarmElement = dataList.get(i);
                }

                // ListViewレイアウト上、「末尾」にView生成(Divider)
                AlarmElement dividerTop = new AlarmElement();
                dividerTop.mIsDivider = true;
                dataList.add(dividerTop);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listClone.size() > 0) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mDataNothingView.setVisibility(View.INVISIBLE);
                        } else {
                            mRecyclerView.setVisibility(View.INVISIBLE);
                            mDataNothingView.setVisibility(View.VISIBLE);
                        }
                        mAdapter.setDataList(dataList);

                        // 選択アラーム更新
                        if(targetId > 0) {
                            int position = mAdapter.getPosition(targetId);
                            // The position is checked against the list bounds before the row is
                            // changed.
                            if(position >= 0 && position < mAdapter.getDataList().size()) {
                                AlarmElement target = mAdapter.getDataList().get(position);
                                target.mMoreLessFlg = true;
                            }
                        }

                        mAdapter.notifyDataSetChanged();
                        if(listener != null)
                            listener.onSetComplete();
                    }
                });
            }
        });

        th.start();
    }

    public void insertTimer() {
        int hour = mNumberPicker[0].getValue();
        int min = mNumberPicker[1].getValue();
        int sec = mNumberPicker[2].getValue();

        // Example: 1 h 2 min 3 s gives 3600000 + 120000 + 3000 = 3723000 ms. The maximum,
        // 23:59:59, is 86399000 ms, which fits in int arithmetic.
        long mills = (hour * 60 * 60 * 1000) + (min * 60 * 1000) + (sec * 1000);
        // If all three pickers are 0, the method returns and leaves them unchanged.
        if(mills <= 0) return;

        mNumberPicker[0].setValue(0);
        mNumberPicker[1].setValue(0);
        mNumberPicker[2].setValue(0);

        TimerService.TimerControl control = new TimerService.TimerControl();
        control.mMills = mills;
        control.mMillsCurrent = mills;
        // The duration is saved as the string mAlarmClock, which setTimerList turns back into
        // milliseconds with convertTimeToValue.
        String alarmClock = mCommUtil.convertTimeToStr(control.mMillsCurrent, true);

        AlarmElement alarmElement = new AlarmElement();
        alarmElement.mAlarmClock = alarmClock;
        alarmElement.mAlarmFlg = true;

        ((AlarmActivity) getActivity()).unregisterContentObserver();

        ProviderUtil pu = new ProviderUtil(getContext());
        pu.insertUpdateCountDownTimer(false, alarmElement, new ProviderUtil.onProviderListener() {
            @Override
            public void onComplete(long id) {
                final long pos = id;

                setTimerList(id, new AlarmActivity.OnSetListener() {
                    @Override
                    public void onSetComplete() {
                        mAdapter.scrollPosition(pos, 300);

                        Handler handler = new Handler(Looper.getMainLooper());
                        // 500 ms after the scroll starts, the row is looked up again by the new id
                        // and changeTimerStartPause is called on it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int position = mAdapter.getPosition(pos);
                                mAdapter.changeTimerStartPause(position);
                            }
                        }, 500);

                        ((AlarmActivity) getActivity()).registerContentObserver(null);
                    }
                });
            }
        });
    }
}
