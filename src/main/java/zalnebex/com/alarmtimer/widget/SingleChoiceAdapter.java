/*
 * Shows a list of ChoiceItem entries in an AdapterView as single-choice rows, each made of a radio
 * button and a label tinted with the theme color from AlarmSharedPreferences. getView reuses
 * convertView through a Holder kept as the view's tag, then binds the item's name and selected
 * flag. The position is stored under a separate tag key so that a row click can report the item
 * and its index to the registered OnClickListener. setSelected changes only the items' flags, and
 * the rows show that change the next time the list asks for views.
 */
package zalnebex.com.alarmtimer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.ChoiceItem;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;

public class SingleChoiceAdapter extends BaseAdapter {
    private final String TAG = SingleChoiceAdapter.class.getName();
    private final boolean DBG = false;

    /**
     * reference field
     */
    private Context mContext;
    /**
     * Starts empty so getCount is 0 before setLists. setLists then keeps the caller's list object
     * itself, so later changes to that list are what this adapter shows.
     */
    private ArrayList<ChoiceItem> mLists = new ArrayList<ChoiceItem>();
    private OnClickListener mListener;

    /**
     * 테마색 번호
     */
    private int mColorNumber;

    public class Holder {
        public RadioButton mRadio;
        public TextView mNameText;
    }

    public SingleChoiceAdapter(Context context) {
        mContext = context;
        // The theme index is read once here, so rows keep the color from construction time.
        mColorNumber = new AlarmSharedPreferences(mContext).getColorNumber();
    }

    public ArrayList<ChoiceItem> getLists() {
        return mLists;
    }

    public void setLists(ArrayList<ChoiceItem> mLists) {
        this.mLists = mLists;
    }

    public void setOnClickListener(OnClickListener listener) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        View itemView = convertView;

        // A new view gets its Holder stored as the plain tag, and a recycled view returns the same
        // Holder, so findViewById runs only once per view.
        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new Holder();

            itemView = inflater.inflate(R.layout.item_single_choice, parent, false);

            holder.mRadio = (RadioButton)itemView.findViewById(R.id.item_single_btn_1);
            holder.mNameText = (TextView)itemView.findViewById(R.id.item_single_text_1);

            itemView.setTag(holder);
        } else {
            holder = (Holder)itemView.getTag();
        }

        // The theme index picks the label color and the ripple background on every bind, and the
        // given default is used when the entry holds no value.
        int primary = mContext.getResources().obtainTypedArray(R.array.colorAccent2).getColor(
                mColorNumber, mContext.getColor(R.color.colorPrimary2));
        int drawable = mContext.getResources().obtainTypedArray(R.array.item_ripple_underLine).getResourceId(
                mColorNumber, R.drawable.item_ripple_new_1);

        itemView.setBackgroundResource(drawable);
        holder.mNameText.setTextColor(primary);
        // Both states get the same color, so the radio button shows the theme color whether
        // checked or not.
        int[] colors = new int[]{primary, primary};
        int[][] states = new int[][]{ new int[] { android.R.attr.state_checked }, new int[] { -android.R.attr.state_checked } };
        ColorStateList stateList = new ColorStateList(states, colors);
        holder.mRadio.setButtonTintList(stateList);

        ChoiceItem item = mLists.get(position);

        holder.mNameText.setText(item.mName);
        holder.mRadio.setChecked(item.mSelected);
        // The keyed tag keeps the position apart from the Holder stored as the plain tag, so
        // neither overwrites the other.
        itemView.setTag(R.id.tag_key_position, new Integer(position));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener, clicks are ignored.
                if (mListener != null)
                {
                    int pos = (int)v.getTag(R.id.tag_key_position);
                    mListener.onItemClick(v, mLists.get(pos), pos);
                }
            }
        });
        return itemView;
    }

    /**
     * 해당한 item만 선택하고 기타는 선택해제한다.
     *
     * @param selectIdx 선택한 item의 위치번호
     */
    public void setSelected(int selectIdx) {
        // Every item is visited, so an index outside the list, such as -1, clears all selections.
        // No notify call is made here.
        for (int i=0; i<mLists.size(); i++) {
            if (i == selectIdx) {
                mLists.get(i).mSelected = true;
            } else {
                mLists.get(i).mSelected = false;
            }
        }
    }

    public interface OnClickListener {
        void onItemClick(View view, ChoiceItem vo, int position);
    }
}
