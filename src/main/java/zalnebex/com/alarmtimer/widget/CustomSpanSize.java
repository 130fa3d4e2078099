/*
 * Decides how many grid spans each alarm row takes. It asks the adapter for the row's view type,
 * then divides the grid's total span count by the divisor set for that type in the constructor.
 */
package zalnebex.com.alarmtimer.widget;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_NORMAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_SIMPLE;
import static zalnebex.com.alarmtimer.util.AlarmCode.ALARM_LAYOUT_SMALL;
import static zalnebex.com.alarmtimer.util.AlarmCode.DISPLAY_TYPE_NORMAL;

public class CustomSpanSize extends GridLayoutManager.SpanSizeLookup {
    private final String TAG = CustomSpanSize.class.getName();
    private final boolean DBG = false;

    private RecyclerView mRecyclerView;
    private AlarmAdapter mAlarmAdapter;

    private int mDisplayType = DISPLAY_TYPE_NORMAL;

    /**
     * Each divisor is the number of items of one layout that fit side by side, and it must be
     * non-zero. With a 12-span grid and mSpan1 = 3, each small item takes 12 / 3 = 4 spans, so
     * three fit on a row.
     */
    private int mSpan1;
    private int mSpan2;
    private int mSpan3;

    public CustomSpanSize(int span1, int span2, int span3) {
        mSpan1 = span1;
        mSpan2 = span2;
        mSpan3 = span3;
    }

    public void setDisplayType(int type) {
        mDisplayType = type;
    }

    public void setRecyclerView(RecyclerView rv) {
        mRecyclerView = rv;
    }

    public void setAlarmAdapter(AlarmAdapter adapter) {
        mAlarmAdapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // setRecyclerView and setAlarmAdapter must both be called before the first layout pass.
        // The RecyclerView's layout manager must also be a GridLayoutManager for this cast to
        // succeed.
        GridLayoutManager lm = (GridLayoutManager) mRecyclerView.getLayoutManager();
        int totalSpanCount = lm.getSpanCount();
        int viewType = mAlarmAdapter.getItemViewType(position);

        switch(viewType) {
            case ALARM_LAYOUT_SMALL:
                return totalSpanCount / mSpan1;
            case ALARM_LAYOUT_SIMPLE:
                return totalSpanCount / mSpan2;
            case ALARM_LAYOUT_NORMAL:
                return totalSpanCount / mSpan3;
        }

        return 4;
    }
}
