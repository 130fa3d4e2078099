/*
 * Shows one item per entry of the ic_style_background typed array, each with a background image
 * from that array and a second image from number_picture at the same position, and highlights the
 * selected item. Both typed arrays are obtained once in the constructor and kept for the adapter's
 * lifetime. The item count comes only from the first array, so a shorter second array falls back
 * to a default drawable.
 */
package zalnebex.com.alarmtimer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import zalnebex.com.alarmtimer.R;

public class StyleAdapter extends BaseAdapter {
    private TypedArray mTypedArray1;
    private TypedArray mTypedArray2;
    private Context mContext;
    /**
     * -1 means no item is highlighted.
     */
    private int mSelectPosition = -1;

    public class StyleHolder {
        public ImageView mStyleBtn1;
        public ImageView mStyleBtn2;
        public View mStyleBack;
    }

    /**
     * Passing false stores the position without a redraw, for a caller that will refresh the list
     * itself.
     */
    public void setSelectPosition(int position, boolean notification) {
        mSelectPosition = position;
        if(notification)
            notifyDataSetChanged();
    }

    public StyleAdapter(Context context) {

        mContext = context;
        mTypedArray1 = mContext.getResources().obtainTypedArray(R.array.ic_style_background);
        mTypedArray2 = mContext.getResources().obtainTypedArray(R.array.number_picture);

    }

    @Override
    public int getCount() {
        return mTypedArray1.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View ret;
        View view = convertView;
        StyleHolder styleHolder;

        if(view == null){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout parameters of the item's root are not applied.
            view = inflater.inflate(R.layout.item_style, null);
            styleHolder = new StyleHolder();
            styleHolder.mStyleBtn1 = (ImageView) view.findViewById(R.id.item_stamp_img_1);
            styleHolder.mStyleBtn2 = (ImageView) view.findViewById(R.id.item_stamp_img_2);
            styleHolder.mStyleBack = view.findViewById(R.id.item_stamp_back);
            view.setTag(styleHolder);
        } else {
            styleHolder = (StyleHolder) view.getTag();
        }

        // The fallback drawable is used when the position is outside the array or the entry is not
        // a resource.
        int background1 = mTypedArray1.getResourceId(position, R.drawable.btn_back_1);
        styleHolder.mStyleBtn1.setBackgroundResource(background1);
        int background2 = mTypedArray2.getResourceId(position, R.drawable.btn_back_new_1);
        styleHolder.mStyleBtn2.setBackgroundResource(background2);

        // Both branches set the state because a recycled view keeps the previous item's selection.
        if(mSelectPosition == position) {
            styleHolder.mStyleBack.setSelected(true);
        } else {
            styleHolder.mStyleBack.setSelected(false);
        }
        ret = view;

        return ret;
    }

}
