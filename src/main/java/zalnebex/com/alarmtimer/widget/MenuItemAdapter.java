/*
 * Binds a list of MenuElement entries to item_menu rows and themes every row from a color index
 * read from shared preferences. Row clicks go to a registered OnRecyclerListener. An optional
 * "hide ads" entry can be appended or removed as the fourth item. The color index is read once at
 * construction and is re-read only through changeColorNumber.
 */
package zalnebex.com.alarmtimer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalnebex.com.alarmtimer.AlarmActivity;
import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.MenuElement;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;

import static zalnebex.com.alarmtimer.util.AlarmCode.MENU_LAYOUT_NORMAL;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ViewHolder> {

    private final String TAG = MenuItemAdapter.class.getName();
    private final boolean DBG = false;

    private Context mContext = null;
    private AlarmActivity mAlarmActivity;
    private RecyclerView mRecyclerView;

    private CommUtil mCommUtil;

    public static interface OnRecyclerListener {
        public void onRecyclerClicked(View v, MenuElement element, int position);
    }

    private ArrayList<MenuElement> mDataList = new ArrayList<>();

    private OnRecyclerListener mListener;

    private LayoutInflater mLayoutInflater;

    /**
     * Index into the colorAccent2, colorAccent, item_ripple_no_underLine and oval_mark typed
     * arrays, so the same index picks matching entries from all four.
     */
    private int mColorNumber;

    public MenuItemAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

        mCommUtil = new CommUtil(mContext);

        AlarmSharedPreferences asp = new AlarmSharedPreferences(mContext);
        mColorNumber = asp.getColorNumber();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mItemViewRoot;
        public ImageView mIconImage;
        public TextView mTitleText;
        public View mDivider;

        public ViewHolder(View view) {
            super(view);

            mItemViewRoot = view.findViewById(R.id.menu_item_root);
            mIconImage = view.findViewById(R.id.menu_img_1);
            mTitleText = view.findViewById(R.id.menu_text_1);
            mDivider = view.findViewById(R.id.menu_divider);
        }
    }

    public void setAlarmActivity(AlarmActivity activity) {
        mAlarmActivity = activity;
    }

    /**
     * Re-reads the stored index and rebinds every row, so setColor applies the new theme to rows
     * already on screen.
     */
    public void changeColorNumber() {
        AlarmSharedPreferences asp = new AlarmSharedPreferences(mContext);
        mColorNumber = asp.getColorNumber();

        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so edits through it change what the adapter shows.
     * Callers must then notify the adapter themselves.
     */
    public ArrayList<MenuElement> getDataList() { return mDataList; }
    public void setRecyclerView(RecyclerView rv) { mRecyclerView = rv; }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so the caller must trigger
     * the refresh.
     */
    public void setDataList(ArrayList<MenuElement> data) {
        mDataList = data;
    }

    /**
     * Reads the entry at mColorNumber from each array. The second argument of each get call is
     * used when that entry holds no value.
     */
    private void setColor(ViewHolder holder, int position) {
        TypedArray ta3 = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
        TypedArray ta6 = mContext.getResources().obtainTypedArray(R.array.colorAccent);
        TypedArray ta1 = mContext.getResources().obtainTypedArray(R.array.item_ripple_no_underLine);
        TypedArray ta5 = mContext.getResources().obtainTypedArray(R.array.oval_mark);

        int color3 = ta3.getColor(mColorNumber, mContext.getColor(R.color.colorAccent1));
        int color6 = ta6.getColor(mColorNumber, mContext.getColor(R.color.colorPrimary1));

        int resId1 = ta1.getResourceId(mColorNumber, R.drawable.item_ripple_no_under_line_1);
        int resId5 = ta5.getResourceId(mColorNumber, R.drawable.oval_mark_new_1);
        // The arrays are recycled once the plain int values have been read, and nothing after this
        // line touches them.
        ta3.recycle(); ta6.recycle(); ta1.recycle(); ta5.recycle();

        holder.mItemViewRoot.setBackgroundResource(resId1);
        holder.mTitleText.setTextColor(color3);

        // SRC_IN paints the icon's opaque pixels with color6, while the oval drawable sits behind
        // it as the background.
        holder.mIconImage.setColorFilter(color6, PorterDuff.Mode.SRC_IN);
        holder.mIconImage.setBackgroundResource(resId5);
        holder.mDivider.setBackgroundColor(color3);

    }

    @Override
    public MenuItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_menu, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int position) { return MENU_LAYOUT_NORMAL; }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        setColor(holder, position);

        holder.mIconImage.setImageResource(mDataList.get(position).mIconResId);
        holder.mTitleText.setText(mDataList.get(position).mTitleResId);

        // The position is stored as a keyed tag so the click handler reads it back from the
        // clicked view. The value it reports is therefore the position as of the row's last bind.
        holder.mItemViewRoot.setTag(R.id.tag_key_position, new Integer(position));
        holder.mItemViewRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while no listener is registered.
                if (mListener != null) {
                    int position = (int) v.getTag(R.id.tag_key_position);
                    mListener.onRecyclerClicked(v, mDataList.get(position), position);
                }

            }
        });

        // Both branches are needed because holders are reused. Without the else branch, a recycled
        // row would keep the divider visibility of whatever element it showed before.
        if (mDataList.get(position).mIsDivider) {
            holder.mDivider.setVisibility(View.VISIBLE);
        } else {
            holder.mDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Acts only when the list holds exactly four items and removes the one at index 3. This
     * assumes the ads entry is last; any other size leaves the list unchanged.
     */
    public void removeMenuItemAds() {
        if (mDataList.size() == 4) {
            mDataList.remove(3);
            notifyDataSetChanged();
        }
    }

    public void addMenuItemAds() {
        // The exact size check means repeated calls add the ads entry at most once. The entry is
        // appended only to a three-item menu.
        if (mDataList.size() == 3) {
            MenuElement element = new MenuElement();
            element.mIconResId = R.drawable.ic_action_ads;
            element.mTitleResId = R.string.menu_title_hide_ads;
            element.mIsDivider = true;

            mDataList.add(element);
            notifyDataSetChanged();
        }
    }

    public void setOnRecyclerListener(OnRecyclerListener listener) {
        mListener = listener;
    }
}
