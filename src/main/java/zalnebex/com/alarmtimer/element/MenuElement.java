package zalnebex.com.alarmtimer.element;

/**
 * One row of the drawer menu: an icon, a title and whether a divider is drawn under it.
 */
public class MenuElement {

    // アイコンのリソースID
    public int mIconResId = 0;

    // タイトルのリソースID
    public int mTitleResId = 0;

    // ダイビダ表示
    public boolean mIsDivider = false;
}
