/*
 * Lists ChoiceItem rows for a ListView, each with a checkbox and a name, tinted from a color index
 * read from shared preferences at construction. Row clicks go to a registered OnClickListener
 * along with the item and its position. setSelected toggles an item's flag in the model only, so
 * the caller must notify the adapter for the checkbox to redraw.
 */
package zalnebex.com.alarmtimer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.ChoiceItem;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;

public class MultiChoiceAdapter extends BaseAdapter {
    private final String TAG = MultiChoiceAdapter.class.getName();
    private final boolean DBG = false;

    private Context mContext;
    private ArrayList<ChoiceItem> mLists = new ArrayList<> ();

    private int mColorNumber;

    public interface OnClickListener {
        public void onItemClick(View v, ChoiceItem item, int position);
    }

    private MultiChoiceAdapter.OnClickListener mListener;

    public MultiChoiceAdapter(Context ctx) {
        super();

        mContext = ctx;

        AlarmSharedPreferences asp = new AlarmSharedPreferences(mContext);
        mColorNumber = asp.getColorNumber();
    }

    public ArrayList<ChoiceItem> getLists() {
        return mLists;
    }

    /**
     * Replaces the list reference without notifying, so the caller must call notifyDataSetChanged.
     */
    public void setLists(ArrayList<ChoiceItem> lists) {
        mLists = lists;
    }

    public void setOnClickListener(MultiChoiceAdapter.OnClickListener listener) {
        mListener = listener;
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
    public View getView(int position, View initView, ViewGroup parent) {
        View view = initView;
        MultiChoiceAdapter.Holder holder;

        // Row views are inflated only when the ListView offers none to reuse. Reused views carry
        // their Holder in the untagged tag slot.
        if ( view == null ) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            holder = new MultiChoiceAdapter.Holder();
            view = layoutInflater.inflate( R.layout.item_multi_choice, parent, false );

            holder.mCheckBox = (CheckBox)view.findViewById(R.id.item_single_btn_1);
            holder.mNameText = (TextView)view.findViewById(R.id.item_single_text_1);

            // The Holder goes in the default tag slot, while the position later goes under the
            // R.id.tag_key_position key. These are separate slots, so the two do not overwrite
            // each other.
            view.setTag(holder);
        } else {
            holder = (MultiChoiceAdapter.Holder)view.getTag();
        }

        TypedArray ta3 = mContext.getResources().obtainTypedArray(R.array.colorAccent2);
        int color = ta3.getColor(mColorNumber, mContext.getColor(R.color.colorPrimary2));

        TypedArray ta9 = mContext.getResources().obtainTypedArray(R.array.item_ripple_underLine);
        int resId = ta9.getResourceId(mColorNumber, R.drawable.item_ripple_new_1);

        view.setBackgroundResource(resId);

        holder.mNameText.setTextColor(color);

        // The same color is given for the checked and unchecked states, so the checkbox tint stays
        // constant and only the check mark shows the state.
        int[] colors = new int[] {color,color};
        int[][] states = new int [][] {
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        holder.mCheckBox.setButtonTintList(colorStateList);

        ChoiceItem item = mLists.get(position);

        holder.mNameText.setText(item.mName);
        // The checked state is set from the model on every bind, because a reused view would
        // otherwise show the previous item's state.
        holder.mCheckBox.setChecked(item.mSelected);

        view.setTag(R.id.tag_key_position, new Integer(position));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position comes from the tag set at the view's last bind, so it matches
                    // the item this view currently shows.
                    int position = (int) v.getTag(R.id.tag_key_position);
                    mListener.onItemClick(v, mLists.get(position), position);
                }
            }
        });

        return view;
    }

    /**
     * Flips only the item at the given position and leaves the others as they are, so several
     * items can be selected at once. A position outside the list changes nothing.
     */
    public void setSelected(int position) {
        for (int i=0; i<mLists.size(); i++) {
            if (i == position) {
                boolean selected = mLists.get(i).mSelected;
                mLists.get(i).mSelected = !selected;
            }
        }
    }

    /**
     * Caches the two child views so each bind skips findViewById.
     */
    public class Holder {
        public CheckBox mCheckBox;
        public TextView mNameText;
    }
}
