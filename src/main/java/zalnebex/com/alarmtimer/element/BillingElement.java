/*
 * Holds one billing product and purchase record as public fields; every string defaults to ""
 * rather than null and mPurchaseState starts at -1 as the comment below lists. clone() returns a
 * field-by-field copy, with null returned only for the checked exception that Cloneable rules out.
 */
package zalnebex.com.alarmtimer.element;

import java.io.Serializable;

/**
 * Every field here is a String or primitive, so the shallow clone leaves no mutable state shared
 * between copies.
 */
public class BillingElement implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public long mId = -1;

    // 購入項目ID
	public String mProductId = "";

	// 価格
	public String mPrice = "";

	// 購入項目タイトル名
    public String mTitle = "";

    // 購入項目説明
	public String mDescription = "";

    // 購入項目の種類
	public String mItemType = "";

    // オーダーID
    public String mOrderId = "";

	// 購入トークン
	public String mPurchaseToken = "";

    // 購入状態  0:購入済み、1:保留中、 -1:購入脚状態
    public int mPurchaseState = -1;

    public BillingElement() {}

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
