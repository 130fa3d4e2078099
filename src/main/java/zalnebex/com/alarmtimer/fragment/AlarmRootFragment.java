/*
 * Base fragment for alarm-style lists that holds the adapter, RecyclerView, empty-state view and
 * the undo snackbar, and handles swipe-to-delete. A right swipe queues a removal in the adapter
 * and shows an undo snackbar; the queued removals are committed when the snackbar times out, or
 * when the fragment pauses or loses its view. The activity's content observer is unregistered
 * while a swipe is active and registered again when the item's view is cleared.
 */
package zalnebex.com.alarmtimer.fragment;

import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import zalnebex.com.alarmtimer.AlarmActivity;
import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.service.TimerService;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.widget.AlarmAdapter;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_SIMPLE;
import static zalnebex.com.alarmtimer.util.AlarmCode.TIMER_STATE_STOP;

/**
 * Subclasses must set mAdapter and mRecyclerView before calling setItemTouchHelper, since the
 * callbacks and the attach read them.
 */
public class AlarmRootFragment extends Fragment {

    private static final String TAG = "zalnebex.com.alarmtimer.fragment.AlarmRootFragment";

    private static final boolean DBG = false;
    private static final boolean VDBG = false;

    protected AlarmAdapter mAdapter;
    protected RecyclerView mRecyclerView;
    protected ItemTouchHelper mItemTouchHelper;
    protected TextView mDataNothingView;

    protected long mAlarmId = -1;

    protected Snackbar mWaitingSnackbar;

    protected int mDisplayType;

    public RecyclerView getRecyclerView() { return mRecyclerView; }

    public AlarmAdapter getAdapter() { return mAdapter; }

    /**
     * Registers with the activity once the view exists; the subclass's onViewCreated calls this
     * through super.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((AlarmActivity)getActivity()).setAlarmRootFragment(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Any removal still waiting for the snackbar is carried out when the view goes away, as in
     * onPause below.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        removeAlarm();
    }

    @Override
    public void onPause() {
        super.onPause();

        removeAlarm();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drag directions are 0 and only right swipes are enabled, so items can be swiped away but
     * never reordered.
     */
    protected void setItemTouchHelper() {

        // アイテムを右にスワイプさせたときにviewをずらす
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback( 0, ItemTouchHelper.RIGHT){
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                // On the alarm tab every swipe queues a removal. On other tabs it does so only
                // when the item has a stopped timer; otherwise notifyItemChanged redraws the item
                // back in place.
                int position = viewHolder.getAdapterPosition();

                if (position >= 0 && position < mAdapter.getDataList().size()) {

                    if (((AlarmActivity) getActivity()).getSelectedItemId() == R.id.navigation_alarm) {
                        waitingRemoveAlarm(position);
                    } else {

                        // TimerControlにはnullがセットされていることがあるみたい
                        TimerService.TimerControl timerControl = mAdapter.getDataList().get(position).mTimerControl;
                        if (timerControl != null && timerControl.mExeState == TIMER_STATE_STOP) {
                            waitingRemoveAlarm(position);
                        } else {
                            mAdapter.notifyItemChanged(position);
                        }
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                ((AlarmActivity)getActivity()).registerContentObserver(null);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Unregistering at swipe start pairs with the registration in clearView, so the
                // observer is off for the whole gesture.
                super.onSelectedChanged(viewHolder, actionState);

                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    ((AlarmActivity)getActivity()).unregisterContentObserver();
                }
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Dividers and out-of-range positions skip both the custom background and
                // super.onChildDraw, so they are never drawn as moving. In the simple layout, odd
                // positions get the highlighted background.
                int position = viewHolder.getAdapterPosition();
                if (position >= 0 && position < mAdapter.getDataList().size()
                        && mAdapter.getDataList().get(position).mIsDivider == false) {

                    boolean highlightRecyecleView = false;
                    if (mAdapter.getDataList().get(position).mItemViewType == ALARM_LAYOUT_SIMPLE) {
                        if (position % 2 != 0) {
                            highlightRecyecleView = true;
                        }
                    }
                    CommUtil commUtil = new CommUtil(getContext());
                    commUtil.recycleBackgorundDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive, highlightRecyecleView);

                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }
        });
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Calling dismiss() ends with a manual-dismiss event, which the timeout-only callback below
     * ignores, so dismissing here does not commit the removal.
     */
    public void wattingSnackBarDismiss() {
        // スナックバーを表示している時は完了を表示
        if (mWaitingSnackbar != null && mWaitingSnackbar.isShown()) {
            mWaitingSnackbar.dismiss();
            mWaitingSnackbar = null;
        }
    }

    public void setSongFile(long itemId, String title, Uri uri, int position) {
        if (mAdapter != null) {
            mAdapter.setSongFile(itemId, title, uri, position);
        }
    }

    /**
     * Returns -1 when no adapter has been created yet.
     */
    public long getItemOpenAlarmId() {
        if (mAdapter != null) {
           return mAdapter.getItemOpenAlarmId();
        }
        return -1;
    }

    public void removeAlarm() {
        if (mAdapter != null) {
            mAdapter.executeRemoveAlarm();
        }
    }

    /**
     * A divider cannot be removed; it is only redrawn back in place.
     */
    public void waitingRemoveAlarm(int position) {

        if (mAdapter.getDataList().get(position).mIsDivider) {
            mAdapter.notifyItemChanged(position);
            return;
        }

        ((AlarmActivity) getActivity()).cancelRemove();
        mAdapter.waitingRemoveAlarm(position);
        // スナックバーを表示している時は完了を表示
        if (mWaitingSnackbar != null && mWaitingSnackbar.isShown()) {
            mWaitingSnackbar.setDuration(8000);
            return;
        }

        CommUtil commUtil = new CommUtil(getContext());
        mWaitingSnackbar = commUtil.makeSnackbar(mRecyclerView, getString(R.string.message_delete_confirm), R.string.btn_undo, 8000, 2, 0.0f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlarmActivity) getActivity()).cancelRemove();
                mAdapter.restorationRemoveAlarm();
            }
        });

        mWaitingSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Only a timeout commits the removal; dismissals by the undo action, a manual
                // dismiss or a swipe leave the queued items to undo or to the lifecycle removal.
                switch (event) {
                    case Snackbar.Callback.DISMISS_EVENT_TIMEOUT:

                        // UNDOが表示されている場合だけ
                        removeAlarm();

                        mWaitingSnackbar = null;
                        break;
                }
            }
        });
    }
}
