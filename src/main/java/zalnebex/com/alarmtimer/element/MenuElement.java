package zalnebex.com.alarmtimer.element;

import java.io.Serializable;

/**
 * One row of the drawer menu: an icon, a title and whether a divider is drawn under it.
 */
public class MenuElement implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    // アイコンのリソースID
    public int mIconResId = 0;

    // タイトルのリソースID
    public int mTitleResId = 0;

    // ダイビダ表示
    public boolean mIsDivider = false;

    public MenuElement() {}

    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return obj;
    }
}
