/*
 * Manages one one-time in-app product through the Play Billing client and mirrors its state into a
 * content-provider table and the in-memory map mBillingMaps. The constructor loads saved rows and
 * startSetup connects. A successful connection chains a product-details query into a purchases
 * query: the first merges store data into the map, and the second writes purchase state through
 * billingInsertUpdate. The three maps are keyed by product id and shared by all methods.
 * buyRequest and consumeRequest depend on that chain or the purchase listener having filled them
 * first. Results reach the UI through OnNotificationListener, with the whole map and an optional
 * message.
 */
package zalnebex.com.alarmtimer.billing;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalnebex.com.alarmtimer.AlarmActivity;
import zalnebex.com.alarmtimer.R;
import zalnebex.com.alarmtimer.element.BillingElement;
import zalnebex.com.alarmtimer.provider.AlarmContract;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.util.ProviderUtil;

/**
 * 課金処理クラス
 *  起動時にサービスへ接続し、商品詳細と購入履歴を取得してDBと課金リストを更新する。
 */
public class MyBillingImpl{
    private final String TAG=MyBillingImpl.class.getName();
    private final boolean DBG=false;
    /**
     * Only the first entry is ever used by the queries, the test-mode consume and
     * judeBillingBuyHideAds, so adding ids here does not query them.
     */
    public static final String[] PRODUCT_IDS=new String[]{
            "premium01"
    };

    /**
     * Flipped by changeTestMode; nothing else in this class reads it.
     */
    private boolean mTestMode=false;

    private Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * Product id to the element as stored in the billing table, seeded from the provider in the
     * constructor and kept in step with every insert, update and delete.
     */
    private HashMap<String,BillingElement> mBillingMaps;
    /**
     * Filled only by the details query; buyRequest refuses a product whose details are absent
     * here.
     */
    private HashMap<String, ProductDetails> mSkuDetailsList;
    /**
     * Latest Purchase per product id, filled by the purchases query and by handlePurchase;
     * consumeRequest needs an entry here to consume.
     */
    private HashMap<String, Purchase> mPurchaseList;

    private ProviderUtil mProviderUtil;
    private CommUtil mCommUtil;
    /**
     * Receives the whole product map after each query or purchase event; the message is null after
     * the purchases query and a localized string otherwise.
     */
    public interface OnNotificationListener {
        public void onProduct(HashMap<String,BillingElement> m, String mMessage);
    }
    /**
     * Called only after a consume succeeds and the product's row has been deleted.
     */
    public interface OnConsumptionListener {
        public void onComplete();
    }
    private OnNotificationListener mOnNotificationListener;
    /**
     * Flips the flag, then shows a toast; when the flag has just become false it also asks to
     * consume the first product, which only proceeds if that product has a recorded purchased
     * state.
     */
    public void changeTestMode(){
        mTestMode=!mTestMode;
        if(!mTestMode){
            Toast.makeText(mActivity,"テストモード",Toast.LENGTH_LONG).show();
            consumeRequest(PRODUCT_IDS[0]);
            return;
        }
        Toast.makeText(mActivity,"通常モード",Toast.LENGTH_LONG).show();
    }
    public void setOnNotificationListener(OnNotificationListener l){ mOnNotificationListener=l;}
    private OnConsumptionListener mOnConsumptionListener;
    public void setOnConsumptionListen(OnConsumptionListener l){ mOnConsumptionListener=l;}
    /**
     * Builds the helpers and loads saved billing rows, but does not touch the billing service;
     * startSetup must follow before any query, buy or consume.
     */
    public MyBillingImpl(Activity activity){
        this.mActivity=activity;
        mCommUtil=new CommUtil(mActivity);
        mProviderUtil=new ProviderUtil(mActivity);
        // Saved rows supply mId values, so later writes for known products become updates instead
        // of inserts.
        mBillingMaps=mProviderUtil.getBillingList();
        mSkuDetailsList = new HashMap<String, ProductDetails>();
        mPurchaseList = new HashMap<String, Purchase>();
    }
    public void startSetup(){
        // Enables pending one-time purchases, so a purchase can arrive in the PENDING state and
        // reach handlePurchase.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();


        mBillingClient = BillingClient.newBuilder(mActivity.getApplicationContext())
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();


        // On failure or disconnect nothing is retried; the maps keep only what was loaded from the
        // database.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Starts the details-then-purchases chain; purchases are queried only after
                    // details so that their elements already exist in mBillingMaps.
                    querySkuDetailAndPurchasesAsync();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
    /**
     * Nulling the client makes queryPurchasesAsync return early, but buyRequest, consumeRequest
     * and acknowledgePurchase use the client without that check and so must not run after this.
     */
    public void disposeBilling() {
        if(mBillingClient != null){
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
    /**
     * Asks for details of PRODUCT_IDS[0] as an INAPP product; on an OK result with a list it
     * merges each product into the maps and then queries purchases.
     */
    private void querySkuDetailAndPurchasesAsync(){
        QueryProductDetailsParams.Product.Builder buildProduct=QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT_IDS[0])
                .setProductType(BillingClient.ProductType.INAPP);
        ImmutableList<QueryProductDetailsParams.Product> productList=ImmutableList.of(buildProduct.build());
        QueryProductDetailsParams queryParams=QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        mBillingClient.queryProductDetailsAsync(
                queryParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                                // With a null list the purchases query is skipped and no listener
                                // is notified.
                                if (productDetailsList != null) {
                                    for(int i=0;i<productDetailsList.size();i++){
                                        String productId = productDetailsList.get(i).getProductId();
                                        mSkuDetailsList.put(productId, productDetailsList.get(i));
                                        // Existing elements are updated in place rather than
                                        // cloned, so the map gains the store's current price and
                                        // text without a database write at this step.
                                        BillingElement element=mBillingMaps.get(productId);
                                        if(element==null){
                                            element = new BillingElement();
                                            mBillingMaps.put(productId,element);
                                        }
                                        element.mProductId = productDetailsList.get(i).getProductId();
                                        // Reads the one-time offer, so this relies on the product
                                        // being a one-time INAPP product as requested above.
                                        element.mPrice = productDetailsList.get(i).getOneTimePurchaseOfferDetails().getFormattedPrice();
                                        element.mTitle = productDetailsList.get(i).getTitle();
                                        element.mDescription = productDetailsList.get(i).getDescription();
                                        element.mItemType = productDetailsList.get(i).getProductType();
                                    }
                                    // Runs once after all details are merged, not per product.
                                    queryPurchasesAsync();
                                }
                            }
                    }
                });
    }
    /**
     * Reads owned INAPP purchases and records their state, marking every known product as not
     * purchased when none are returned, then notifies the listener.
     */
    private void queryPurchasesAsync(){
        // Guards against a call after disposeBilling has cleared the client.
        if(mBillingClient==null){return;}
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK) {
                    // An empty result means nothing is owned, so each known product is rewritten
                    // with purchase state -1.
                    if(list == null || list.size() == 0){
                        Iterator<BillingElement> iterator = mBillingMaps.values().iterator();
                        BillingElement element;
                        while(iterator.hasNext()) {
                            element = iterator.next();
                            // The clone is compared against the map entry, so only a real change
                            // from the stored state causes a database update; e.g. stored state 1
                            // and clone -1 gives mode 2.
                            BillingElement bill =(BillingElement)element.clone();
                            // -1 matches none of the PurchaseState constants, so isPurchased
                            // returns false for it.
                            bill.mPurchaseState= -1;
                            billingInsertUpdate(bill);
                        }
                    } else {
                        // Only the first product id of each purchase is used, which fits
                        // single-product purchases.
                        for(int i=0;i<list.size();i++){
                            String productId = list.get(i).getProducts().get(0);
                            mPurchaseList.put(productId, list.get(i));
                            // Requires each purchased product id to already be in mBillingMaps,
                            // which the details query or the saved rows provide.
                            BillingElement element =(BillingElement)mBillingMaps.get(productId).clone();
                            element.mOrderId = list.get(i).getOrderId();
                            element.mPurchaseToken = list.get(i).getPurchaseToken();
                            element.mPurchaseState = list.get(i).getPurchaseState();
                            billingInsertUpdate(element);
                            // Each purchased, unacknowledged purchase is acknowledged each time
                            // purchases are queried, not only when it is first bought.
                            acknowledgePurchase(list.get(i));
                        }
                    }

                    // Sent only on an OK result, with a null message, after every element has been
                    // written.
                    if(mOnNotificationListener!=null){
                        mOnNotificationListener.onProduct(mBillingMaps,null);
                    }
                }
            }
        });
    }
    /**
     * Chooses insert, update or nothing via isBillingInsertOrUpdate, writes all eight columns,
     * stores the element in mBillingMaps and returns the mode (1 insert, 2 update, 0 unchanged).
     */
    public int billingInsertUpdate(BillingElement element) {
        ContentResolver contentResolver = mActivity.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("product_id", element.mProductId);
        values.put("price", element.mPrice);
        values.put("title", element.mTitle);
        values.put("description", element.mDescription);
        values.put("item_type", element.mItemType);
        values.put("order_id", element.mOrderId);
        values.put("purchase_token", element.mPurchaseToken);
        values.put("purchase_state", element.mPurchaseState);

        // Must be decided before the map is overwritten, since the decision compares the element
        // with the current map entry.
        int mode = isBillingInsertOrUpdate(element);
        switch (mode){
            case 1: //インサートの場合
                Uri uri = contentResolver.insert(AlarmContract.BillingTable.CONTENT_URI, values);
                // The new row id is taken from the returned URI, so the next write of this product
                // takes the update branch.
                element.mId =  ContentUris.parseId(uri);
                mBillingMaps.put(element.mProductId, element);
                break;
            case 2: //アップデートの場合
                // Updates by row id only; a row whose mId does not match a stored row is not
                // written.
                contentResolver.update(ContentUris.withAppendedId(AlarmContract.BillingTable.CONTENT_URI, element.mId), values, null, null);
                mBillingMaps.put(element.mProductId, element);
                break;
            default: //0の場合
                break;
        }
        return mode;
    }
    /**
     * Removes the product's row and its entries in all three maps; unknown ids do nothing, so a
     * repeated call is harmless.
     */
    public void deleteBilling(String productId){
        ContentResolver contentResolver = mActivity.getContentResolver();

        if(mBillingMaps.containsKey(productId)) {
            contentResolver.delete(ContentUris.withAppendedId(AlarmContract.BillingTable.CONTENT_URI, mBillingMaps.get(productId).mId), null, null);
            mBillingMaps.remove(productId);
            mPurchaseList.remove(productId);
            mSkuDetailsList.remove(productId);
        }
    }
    /**
     * Returns 1 when the element has no row id yet (mId 0 or less), otherwise 2 if any stored
     * field differs from the map entry and 0 if none do; e.g. mId 7 with only mPurchaseState
     * changing from -1 to 1 gives 2.
     */
    private int isBillingInsertOrUpdate(BillingElement element){
        int mode=0;
        // A positive mId implies the product is in mBillingMaps, since ids come from saved rows or
        // from an insert that also stores the map entry.
        if(element.mId > 0 ){
            BillingElement bill= mBillingMaps.get(element.mProductId);
            if(!element.mPrice.equals(bill.mPrice)){
                mode=2;
            }
            if(!element.mTitle.equals(bill.mTitle)){
                mode=2;
            }
            if(!element.mDescription.equals(bill.mDescription)){
                mode=2;
            }
            if(!element.mItemType.equals(bill.mItemType)){
                mode=2;
            }
            if(!element.mOrderId.equals(bill.mOrderId)){
                mode=2;
            }

            if(!element.mPurchaseToken.equals(bill.mPurchaseToken)){
                mode=2;
            }
            if(element.mPurchaseState != bill.mPurchaseState){
                mode=2;
            }
        }else{ mode=1;}
        return mode;
    }
    /**
     * Returns true only when the product's stored element has purchase state 1, which is
     * PurchaseState.PURCHASED; PENDING, -1 or an unknown product give false.
     */
    public boolean isPurchased(String productId) {
        if(mBillingMaps == null || mBillingMaps.size() == 0) {
            return false;
        }
        if(!mBillingMaps.containsKey(productId)){
            return false;
        }
        BillingElement element = mBillingMaps.get(productId);
        if(element.mPurchaseState == 1){
            return true;
        }
        return false;
    }
    /**
     * Launches the purchase flow for a known product whose details were loaded; the outcome
     * arrives later in mPurchasesUpdatedListener, not here.
     */
    public void buyRequest(String productId){
        if(mBillingMaps.containsKey(productId)) {
            // Details exist only after the details query succeeded, so a buy right after
            // startSetup reports a missing product.
            ProductDetails mProductDetails = mSkuDetailsList.get(productId);
            if (mProductDetails == null) {
                mOnNotificationListener.onProduct(mBillingMaps, mActivity.getString(R.string.message_no_specified_product));
                return;
            }
            ImmutableList<BillingFlowParams.ProductDetailsParams> productList =  ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(mProductDetails)
                            .build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
            // Only a failure to open the flow is reported here; cancellations and errors during
            // the flow come back through the purchases-updated listener.
            if(BillingClient.BillingResponseCode.OK != mBillingClient.launchBillingFlow(mActivity, billingFlowParams).getResponseCode()) {
                if(mOnNotificationListener!=null){
                    mOnNotificationListener.onProduct(mBillingMaps,mActivity.getString(R.string.message_purchase_failed));
                }
            }
        } else {
            if(mOnNotificationListener!=null){
                mOnNotificationListener.onProduct(mBillingMaps,mActivity.getString(R.string.message_no_specified_product));
            }
        }
    }
    /**
     * Registered with the client in startSetup; receives results of purchase flows.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A null list with an OK code falls through to the failure message.
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && purchases != null) {
                for (int i = 0; i < purchases.size(); i++) {
                    // Records the purchase and notifies the listener before acknowledging;
                    // acknowledgePurchase skips anything not yet PURCHASED.
                    handlePurchase(purchases.get(i).getSkus().get(0), purchases.get(i));
                    acknowledgePurchase(purchases.get(i));
                }
            } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
                if(mOnNotificationListener!=null){
                    mOnNotificationListener.onProduct(mBillingMaps,mActivity.getString(R.string.message_cancel_purchasing));
                }
            } else {
                if(mOnNotificationListener!=null){
                    mOnNotificationListener.onProduct(mBillingMaps,mActivity.getString(R.string.message_purchase_failed));
                }
            }
        }
    };
    /**
     * Copies order id, token and state onto a clone of the stored element, or onto a new element
     * if the product is unknown, writes it and notifies with a message chosen by the state.
     */
    private void handlePurchase(String productId,Purchase purchase) {
        mPurchaseList.put(productId, purchase);
        BillingElement element = mBillingMaps.get(productId);
        BillingElement ele = new BillingElement();
        // Cloning keeps the map entry unchanged until billingInsertUpdate, so the change from the
        // stored state is detected.
        if(element!=null){ele=(BillingElement)element.clone();}
        ele.mOrderId = purchase.getOrderId();
        ele.mPurchaseToken = purchase.getPurchaseToken();
        ele.mPurchaseState = purchase.getPurchaseState();

        billingInsertUpdate(ele);

        String message="";
        // Maps PURCHASED, PENDING and UNSPECIFIED_STATE to three different messages.
        switch (ele.mPurchaseState) {
            case Purchase.PurchaseState.PURCHASED:
                message=mActivity.getString(R.string.message_success_purchasing);
                break;
            case Purchase.PurchaseState.PENDING:
                message=mActivity.getString(R.string.message_cancel_purchasing);
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                message=mActivity.getString(R.string.message_return_purchasing);
                break;
            // Any other state is written to the database but not reported to the listener.
            default:
                return;
        }
        if(mOnNotificationListener!=null){
            mOnNotificationListener.onProduct(mBillingMaps, message);
        }
    }

    /**
     * Consumes the recorded purchase for the product; on success the product's row and map entries
     * are deleted so it can be bought again, otherwise a not-purchased toast is shown.
     */
    public void consumeRequest(String productId){
        Purchase purchase =mPurchaseList.get(productId);
        // Reduces to: a purchase is recorded and its state is PURCHASED.
        if(purchase !=null && !(purchase != null && purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // 消費が完了した場合、DBから購入データを削除する
                        deleteBilling(productId);
                        if(mOnConsumptionListener!=null){
                            mOnConsumptionListener.onComplete();
                        }
                    }
                }
            };
            // Requires the client from startSetup; completion is asynchronous, and a failed
            // consume leaves all data in place without any message.
            mBillingClient.consumeAsync(consumeParams, listener);
            return;
        }
        // Shown whenever the purchase is missing or not in the PURCHASED state.
        Toast.makeText(mActivity, R.string.message_not_purchased, Toast.LENGTH_LONG).show();
    }
    /**
     * Acknowledges a purchased, not yet acknowledged purchase; the response is ignored, so a
     * failed acknowledgement is not retried here.
     */
    private void acknowledgePurchase(Purchase purchase){
        if(purchase !=null && !(purchase != null && purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)) {
            // Already acknowledged purchases are skipped, so repeated calls from the purchases
            // query send nothing more.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                });
            }
        }
    }
    /**
     * Starts a purchase of the first product unless its stored state is PURCHASED, in which case a
     * snackbar says it is already bought; nothing happens if the product is not in the map.
     */
    public void judeBillingBuyHideAds() {
        BillingElement element = mBillingMaps.get(PRODUCT_IDS[0]);
        if(element==null){return;}
        // A PENDING or -1 state counts as not purchased, so the buy flow is launched again.
        if((element.mPurchaseState != Purchase.PurchaseState.PURCHASED)) {
                buyRequest(element.mProductId);

        }else{
            CommUtil comm= new CommUtil(mActivity);
            // The activity given to the constructor must be an AlarmActivity here, or the cast
            // throws ClassCastException.
            comm.makeSnackbar(((AlarmActivity)mActivity).getRecyclerView(),mActivity.getString(R.string.message_purchase_already), 0,0,2,0,null);
        }
    }
}
