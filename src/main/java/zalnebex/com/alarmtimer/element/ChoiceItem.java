/*
 * Pairs a display name with a selected flag for a choice list; the name defaults to "" and clone()
 * returns an independent copy, since both fields are immutable values.
 */
package zalnebex.com.alarmtimer.element;

import java.io.Serializable;

public class ChoiceItem implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

    // 項目名
    public String mName = "";

    // 選択
    public boolean mSelected = false;

    public ChoiceItem() {}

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
