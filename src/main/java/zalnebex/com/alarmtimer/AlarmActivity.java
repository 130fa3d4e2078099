/*
 * Hosts the alarm and timer screens. A bottom navigation bar switches between the alarm list and
 * timer fragments, and a side drawer offers the manual, settings, theme change and ad-removal
 * purchase. onCreate reads the launch action and alarm id, applies the saved colour theme before
 * inflating the layout, builds the drawer menu and binds TimerService, whose wake lock and
 * background mode then follow pause and resume. It then sets up billing before ads, and the
 * banner, ad menu item and interstitials follow whether "premium01" is purchased. Fragments
 * register themselves through the set...Fragment methods, and later calls go to the one matching
 * the selected tab, so the matching fragment must be registered first.
 */
package zalnebex.com.alarmtimer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

import zalnebex.com.alarmtimer.ads.MyAds;
import zalnebex.com.alarmtimer.billing.MyBillingImpl;
import zalnebex.com.alarmtimer.element.BillingElement;
import zalnebex.com.alarmtimer.element.MenuElement;
import zalnebex.com.alarmtimer.fragment.AlarmFragment;
import zalnebex.com.alarmtimer.fragment.AlarmRootFragment;
import zalnebex.com.alarmtimer.fragment.TimerFragment;
import zalnebex.com.alarmtimer.provider.AlarmContract;
import zalnebex.com.alarmtimer.service.TimerService;
import zalnebex.com.alarmtimer.shared.AlarmSharedPreferences;
import zalnebex.com.alarmtimer.util.CommUtil;
import zalnebex.com.alarmtimer.widget.MenuItemAdapter;

import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_LIST;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_MANUAL;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_SETTINGS;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_SONG_LIST;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER_SERVICE;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_ID;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_NAME;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_TYPE;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_URI;
import static zalnebex.com.alarmtimer.util.AlarmCode.PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS;
import static zalnebex.com.alarmtimer.util.AlarmCode.REQUEST_SETTINGS;
import static zalnebex.com.alarmtimer.util.AlarmCode.REQUEST_SONG_LIST;

public class AlarmActivity extends AppCompatActivity {

    private final String TAG = AlarmActivity.class.getName();
    private final boolean DBG = false;
    private final boolean VDBG = false;
    private final boolean IDBG = false;

    /**
     * Holds the activity itself for the anonymous listeners below, where this would name the
     * listener instead.
     */
    private AlarmActivity mSelf;
    private DrawerLayout mDrawer;
    private BottomNavigationView mBottomNavigationView;
    private FloatingActionButton mFab;
    private TextView mMenuTitle;
    private TextView mMenuDescription;
    private ImageView mMenuIcon;
    private RecyclerView mMenuRecyclerView;
    private MenuItemAdapter mMenuItemAdapter;
    /**
     * Index into the parallel theme and colour arrays (AppTheme, colorAccent, colorAccent2,
     * oval_mark and others). It is read from AlarmSharedPreferences in setColorNumber before any
     * of them is used, so one number picks matching entries from each array.
     */
    private int mColorNumber;
    /**
     * Stays -1 unless the launch action is the alarm list or the timer. It is sent to TimerService
     * in the bind intent and can later be replaced through setAlarmId.
     */
    private long mAlarmId = -1;       // アラームのID
    private int mDisplayType;
    private ContentObserver mContentObserver;
    private int mTestModeCounter = 0;


    /**
     * Order matters here: the intent and theme are read before setContentView, the views are found
     * before setColor uses them, and billing is created before MyAds and the purchase check that
     * need it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelf = this;

        {
            // Set so that the first destination change after launch, which comes from the initial
            // navigation setup, shows no interstitial. The listener below clears the flag on that
            // first call.
            mStartFlag = true;
            Intent intent = getIntent();
            mAction = intent.getAction();
            // Only these two actions carry an alarm id; for any other action mAlarmId keeps its -1
            // default.
            if (INTENT_ACTION_ALARM_LIST.equals(mAction)
                    || INTENT_ACTION_TIMER.equals(mAction)) {
                mAlarmId = getIntent().getLongExtra(INTENT_EXTRA_ID, -1L);
            }
        }

        setColorNumber();
        // The theme has to be applied before setContentView so the inflated views take its
        // attributes. getResourceId falls back to AppTheme1 when the array has no style at
        // mColorNumber.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.AppTheme);
        int cId = typedArray.getResourceId(mColorNumber, R.style.AppTheme1);
        getTheme().applyStyle(cId, true);

        setContentView(R.layout.activity_main_alarm);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The FAB only inserts an alarm while the alarm tab is selected; on the timer tab
                // a tap does nothing.
                if (getSelectedItemId() == R.id.navigation_alarm) {
                    mAlarmFragment.insertAlarm();
                }
            }
        });

        mDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new AlarmDrawerToggle(this, mDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();


        mTitleText = findViewById(R.id.title_text);

        mDisplaySwitchLeftBtn = findViewById(R.id.display_left);
        mDisplaySwitchRightBtn = findViewById(R.id.display_right);

        mDisplaySwitchLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The span change runs 300 ms after the tap, and the selected tab is checked again
                // at that moment. The left button passes -1 and the right button passes +1, so
                // switching to the timer tab in between drops the change.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getSelectedItemId() == R.id.navigation_alarm) {
                            mAlarmFragment.changeSpanCount(-1);
                        }
                    }
                }, 300);
            }
        });
        mDisplaySwitchRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getSelectedItemId() == R.id.navigation_alarm) {
                            mAlarmFragment.changeSpanCount(1);
                        }
                    }
                }, 300);
            }
        });


        mMenuIcon = (ImageView) findViewById(R.id.header_icon);
        mMenuTitle = (TextView) findViewById(R.id.header_title);
        mMenuDescription = (TextView) findViewById(R.id.header_description);
        mMenuRecyclerView = (RecyclerView) findViewById(R.id.nav_recycle_view);
        mMenuRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // メニュー初期化
        mMenuItemAdapter = new MenuItemAdapter(this);
        TypedArray menuTitleArray = getResources().obtainTypedArray(R.array.menu_title_2);
        TypedArray menuIconArray = getResources().obtainTypedArray(R.array.menu_icon_2);
        ArrayList<MenuElement> dataList = new ArrayList<>();

        {
            // Titles and icons are paired by index, and the title array sets the item count. A
            // missing icon or title at an index gives resource id 0.
            for (int i = 0; i < menuTitleArray.length(); i++) {
                MenuElement menuElement = new MenuElement();
                menuElement.mIconResId = menuIconArray.getResourceId(i, 0);
                menuElement.mTitleResId = menuTitleArray.getResourceId(i, 0);
                menuElement.mIsDivider = true;
                dataList.add(menuElement);
            }
        }

        mMenuItemAdapter.setDataList(dataList);
        mMenuRecyclerView.setAdapter(mMenuItemAdapter);
        mMenuItemAdapter.setRecyclerView(mMenuRecyclerView);
        mMenuItemAdapter.notifyDataSetChanged();
        mMenuItemAdapter.setOnRecyclerListener(new MenuItemAdapter.OnRecyclerListener() {
            @Override
            public void onRecyclerClicked(View v, MenuElement item, int position) {
                // An interstitial of type 4 is requested on every click, even for positions past
                // 3, which then return without closing the drawer.
                showInterstitialAd(4);
                switch (position) {
                    // 説明書
                    case 0:
                        startManualActivity();
                        break;

                    // 設定
                    case 1:
                        startSettingsActivity();
                        break;

                    // テーマ変更
                    case 2:
                        new CommUtil(mSelf).createStyleDialog(new CommUtil.onChoiceListener() {
                            @Override
                            public void onComplete(int results) {
                                // Finishing and relaunching makes onCreate run again, so the newly
                                // chosen colour number is applied to the theme before inflation.
                                finish();
                                startAlarmActivity();
                            }
                        });
                        break;

                    // 広告非表示の購入
                    case 3:
                        mMyBillingImpl.judeBillingBuyHideAds();
                        break;

                    default:
                        return;
                }
                // Only handled positions reach this point, and the drawer then closes one second
                // later.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawer.closeDrawer(GravityCompat.START);
                    }
                }, 1000);
            }
        });




        mBottomNavigationView = findViewById(R.id.bottom_nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // After this, the bottom navigation selection follows the NavController, and
        // getSelectedItemId reads the tab from this view.
        NavigationUI.setupWithNavController(mBottomNavigationView, navController);

        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(NavController controller,
                                             NavDestination destination, Bundle arguments) {
                if (!mStartFlag) {
                    showInterstitialAd(4);
                }
                mStartFlag = false;
            }
        });


        // The service gets the launch alarm id. BIND_AUTO_CREATE creates it if needed, but
        // mService stays null until mConnection reports the connection.
        Intent intent = new Intent(this, TimerService.class);
        intent.setAction(INTENT_ACTION_TIMER_SERVICE);
        intent.putExtra(INTENT_EXTRA_ID, mAlarmId);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);


        setColor();

        {
            // 通知のチャンネル
            CommUtil commUtil = new CommUtil(this);
            // The channel is created only when notification permission is already granted. Without
            // it, banner requests and the start screen wait, and onRequestPermissionsResult starts
            // the banner once permission is given.
            boolean isGrant = commUtil.checkNotificationPermission(this);
            if (isGrant) {
                commUtil.createNotificationChannel();
            }

            // A timer launch selects the timer tab. This also fires a destination change, which
            // the start flag keeps from showing an interstitial.
            if (INTENT_ACTION_TIMER.equals(mAction)) {
                mBottomNavigationView.setSelectedItemId(R.id.navigation_timer);
            }

            startSetupBilling();
            mAdView = (AdView) findViewById(R.id.adView);

            // 全画面広告開始アクティビティーを呼び出す
            mMyAds = new MyAds(this, mMyBillingImpl, mAdView);
            // This is registered during onCreate, before the activity starts, as the result API
            // requires. When the start screen returns, an interstitial of type 1 is requested.
            mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            showInterstitialAd(1);
                        }
                    });

            // Without the purchase, the ad menu item and banner are shown, and with permission the
            // banner is requested and the start screen may launch. With the purchase, the banner
            // is only hidden here.
            boolean addsHide = mMyBillingImpl.isPurchased("premium01");
            if (!addsHide) {
                mMenuItemAdapter.addMenuItemAds();
                mAdView.setVisibility(View.VISIBLE);
                if (isGrant) { startRequestAds(); }

                if (isGrant) { startApplicationStart(); }
            } else {
                mAdView.setVisibility(View.GONE);
            }
        }
    }



    /**  アラームID獲得用 */
    public long getAlarmId() {
        return mAlarmId;
    }

    public void setAlarmId(long alarmId) {
        mAlarmId = alarmId;
    }


    private AlarmFragment mAlarmFragment;
    private ImageView mDisplaySwitchLeftBtn;
    private ImageView mDisplaySwitchRightBtn;

    /**
     * Called by the alarm fragment. The span switch buttons are shown because they act only on the
     * alarm list, and the title follows the selected tab rather than the fragment.
     */
    public void setAlarmFragment(AlarmFragment fragment) {
        mAlarmFragment = fragment;
        mDisplaySwitchLeftBtn.setVisibility(View.VISIBLE);
        mDisplaySwitchRightBtn.setVisibility(View.VISIBLE);
        if (getSelectedItemId() == R.id.navigation_alarm) {
            mTitleText.setText(R.string.activity_title_alarm);
        } else {
            mTitleText.setText(R.string.activity_title_timer);
        }
    }

    private TimerFragment mTimerFragment;
    private TextView mTitleText;

    public void setTimerFragment(TimerFragment fragment) {
        mTimerFragment = fragment;
        // INVISIBLE rather than GONE keeps the buttons' space in the toolbar, so the title does
        // not shift between tabs.
        mDisplaySwitchLeftBtn.setVisibility(View.INVISIBLE);
        mDisplaySwitchRightBtn.setVisibility(View.INVISIBLE);
        if (getSelectedItemId() == R.id.navigation_alarm) {
            mTitleText.setText(R.string.activity_title_alarm);
        } else {
            mTitleText.setText(R.string.activity_title_timer);
        }
    }



    private AlarmRootFragment mAlarmRootFragment;

    /**
     * This must be set before any content change or touch release reaches the activity, because
     * the observer and dispatchTouchEvent call getAdapter on it.
     */
    public void setAlarmRootFragment(AlarmRootFragment fragment) {
        mAlarmRootFragment = fragment;
    }




    /////////////////////////////////////////////
    //
    // サービス関連
    //
    /////////////////////////////////////////////

    private TimerService mService;

    /**
     * Returns null until onServiceConnected runs and after disconnection or onDestroy. Callers
     * that need the service can wait through setOnServiceConnectionListener.
     */
    public TimerService getService() {
        return mService;
    }

    /**
     * サービスバインドコールバック
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for the in-process binder that TimerService returns from onBind.
            TimerService.LocalBinder binder = (TimerService.LocalBinder) service;
            mService = binder.getService();
            if (mService != null) {
                // Passes the current pause state, so a connection that completes while paused sets
                // wake lock and background mode to true right away.
                mService.setWakeLock(mIsPause);
                mService.setBackground(mIsPause);
            }

            // The listener is called even when getService returned null.
            if (mOnServiceConnectionListener != null) {
                mOnServiceConnectionListener.onConnected(mService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the connection is lost unexpectedly; the listener is not told.
            mService = null;
        }
    };

    private OnServiceConnectionListener mOnServiceConnectionListener;

    /**
     * Only one listener is kept, so each call to setOnServiceConnectionListener replaces the
     * previous one.
     */
    public interface OnServiceConnectionListener {
        void onConnected(TimerService service);
    }

    public void setOnServiceConnectionListener(OnServiceConnectionListener listener) {
        mOnServiceConnectionListener = listener;
    }


    /**
     * Stays "" until onCreate copies the launch intent's action, which can itself be null.
     */
    private String mAction = "";

    public String getAction() {
        return mAction;
    }


    private AdView mAdView;


    /**
     * Does nothing once mMyAds is null. It is called from onCreate and again after notification
     * permission is granted.
     */
    public void startRequestAds() {
        if (mMyAds != null) {
            mMyAds.startRequestAds(new MyAds.OnAdsListener() {
                @Override
                public void onBannerLoaded(int resultCode) {
                    // The purchase is re-checked after each banner load. When premium01 is owned,
                    // ads are released and mMyAds is nulled, so later ad calls such as
                    // showInterstitialAd do nothing; a load that ends after that finds nothing to
                    // release.
                    boolean hide = mMyBillingImpl.isPurchased(
                            "premium01");
                    if (hide && mMyAds != null) {
                        mMyAds.releaseAds();
                        mMyAds = null;
                        mAdView.setVisibility(View.GONE);
                        mMenuItemAdapter.removeMenuItemAds();
                    }
                }
            });
        }
    }





    /**
     * Created in startSetupBilling during onCreate. onRequestPermissionsResult and the banner
     * callbacks use it without a null check.
     */
    private MyBillingImpl mMyBillingImpl;


    private void startSetupBilling() {
        // Billing
        mMyBillingImpl = new MyBillingImpl(this);
        // Listeners are attached before startSetup so that the first product notification is not
        // missed.
        mMyBillingImpl.setOnNotificationListener(new MyBillingImpl.OnNotificationListener() {
            @Override
            public void onProduct(HashMap<String, BillingElement> billingMap, String notification) {
                if (notification != null) {
                    // The snackbar is anchored to the selected tab's list, so that tab's fragment
                    // must already be registered.
                    new CommUtil(mSelf).makeSnackbar(
                            (getSelectedItemId() == R.id.navigation_alarm
                                    ? mAlarmFragment.getRecyclerView()
                                    : mTimerFragment.getRecyclerView()),
                            notification,
                            0,
                            0,
                            2,
                            0,
                            null);
                }

                // A null map carries only the message; the purchase state is not checked.
                if (billingMap == null) {
                    return;
                }

                if (billingMap.containsKey("premium01")) {
                    BillingElement billingElement = billingMap.get("premium01");
                    // In state 1, ads are released once and the mMyAds null check makes later
                    // notifications do nothing. In any other state, a banner is requested only
                    // while the banner is not visible; result code 0 shows it and any other code
                    // hides it.
                    switch (billingElement.mPurchaseState) {
                        // 購入済み
                        case 1:
                            if (mMyAds != null) {
                                mMyAds.releaseAds();
                                mMyAds = null;
                                mAdView.setVisibility(View.GONE);
                                mMenuItemAdapter.removeMenuItemAds();
                            }
                            break;
                        default:
                            if (mMyAds != null) {
                                if (mAdView.getVisibility() != View.VISIBLE) {
                                    mMyAds.startRequestAds(new MyAds.OnAdsListener() {
                                        @Override
                                        public void onBannerLoaded(int resultCode) {
                                            switch (resultCode) {
                                                case 0:
                                                    mAdView.setVisibility(View.VISIBLE);
                                                    break;
                                                default:
                                                    mAdView.setVisibility(View.GONE);
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                    }
                }
            }
        });

        // After a consumption, the banner is requested again if mMyAds still exists, the ad menu
        // item is added back, and a snackbar reports the deleted purchase.
        mMyBillingImpl.setOnConsumptionListen(new MyBillingImpl.OnConsumptionListener() {
            @Override
            public void onComplete() {
                if (mMyAds != null) {
                    mMyAds.startRequestAds(new MyAds.OnAdsListener() {
                        @Override
                        public void onBannerLoaded(int resultCode) {
                            switch (resultCode) {
                                case 0:
                                    mAdView.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    mAdView.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    });
                }
                mMenuItemAdapter.addMenuItemAds();
                new CommUtil(mSelf).makeSnackbar(
                        (getSelectedItemId() == R.id.navigation_alarm
                                ? mAlarmFragment.getRecyclerView()
                                : mTimerFragment.getRecyclerView()),
                        getString(R.string.message_purchase_deleted),
                        0,
                        0,
                        2,
                        0,
                        null);
            }
        });
        // Started last, after both listeners are in place.
        mMyBillingImpl.startSetup();
    }




    /**
     * Read by onServiceConnected so that a connection finishing after onPause still gets the
     * paused state.
     */
    private boolean mIsPause = false;

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before the service check, so a connection still pending gets the paused
        // state when it completes.
        mIsPause = true;

        if (mService != null) {
            // A wake lock is requested on pause only when getTimerStartAlarmId() is not
            // TIMER_START_ID_NON, but background mode is switched on in every case.
            if (mService.getTimerStartAlarmId() != TimerService.TIMER_START_ID_NON) {
                mService.setWakeLock(true);
            }
            mService.setBackground(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPause = false;
        // Each resume replaces the observer. With a null listener, the fragments reload their
        // lists without a completion callback.
        registerContentObserver(null);
        if (mService != null) {
            // Both wake lock and background mode are cleared on every resume, whatever onPause
            // set.
            mService.setWakeLock(false);
            mService.setBackground(false);
        }
        if (mAdView != null) {
            mAdView.resume();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the bind in onCreate. onServiceDisconnected is not called for an explicit
        // unbind, so mService is cleared here.
        unbindService(mConnection);
        mService = null;

        unregisterContentObserver();
        if (mMyBillingImpl != null) {
            mMyBillingImpl.disposeBilling();
        }

        if (mMyAds != null) {mMyAds.releaseAds();}
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The new intent is not stored, so mAction and mAlarmId keep the values read in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private ActivityResultLauncher<Intent> mStartForResult;
    private MyAds mMyAds;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_SONG_LIST comes from startSongListActivity. The chosen song goes to the fragment of
        // the selected tab.
        switch (requestCode) {
            // 曲リスト
            case REQUEST_SONG_LIST:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        try {
                            // Missing extras default to id 0 and type 0. A null data intent throws
                            // here, and the exception is only printed.
                            long id = data.getLongExtra(INTENT_EXTRA_ID, 0);
                            String name = data.getStringExtra(INTENT_EXTRA_NAME);
                            Uri uri = data.getParcelableExtra(INTENT_EXTRA_URI);
                            int type = data.getIntExtra(INTENT_EXTRA_TYPE, 0);

                            if (getSelectedItemId() == R.id.navigation_alarm) {
                                mAlarmFragment.setSongFile(id, name, uri, type);
                            } else {
                                mTimerFragment.setSongFile(id, name, uri, type);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        // Results for REQUEST_SETTINGS and any other code fall through with no
                        // action.
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        CommUtil commUtil = new CommUtil(mSelf);
        switch (requestCode) {
            // 通知の許可
            case PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS:
                // Once notification permission is granted, the banner is requested unless
                // premium01 is purchased. All other request codes are passed to CommUtil.
                boolean isGrant =  commUtil.onRequestNotificationPermissionsResult(
                        this, requestCode, permissions, grantResults);

                // 広告
                if (!mMyBillingImpl.isPurchased("premium01")) {
                    if (isGrant) { startRequestAds(); }
                }
                break;
            default:
                commUtil.onRequestPermissionsResult(
                        this, requestCode, permissions, grantResults);
                break;
        }
    }




    /**
     * Returns the list of the fragment matching the selected tab, which must be registered before
     * this is called.
     */
    public RecyclerView getRecyclerView() {
        RecyclerView recyclerView = null;
        if (getSelectedItemId() == R.id.navigation_alarm) {
            recyclerView = mAlarmFragment.getRecyclerView();
        } else {
            recyclerView = mTimerFragment.getRecyclerView();
        }
        return recyclerView;
    }



    /**
     * 画面のカラー設定
     */
    private void setColor() {
        CommUtil commUtil = new CommUtil(this);
        commUtil.setStatusBar(mSelf);

        TypedArray typedArray = null;

        TextView textView = findViewById(R.id.title_text);
        int color = getResources().obtainTypedArray(R.array.colorAccent2)
                .getColor(mColorNumber, getColor(R.color.colorAccent1));
        textView.setTextColor(color);
        mDrawer.setScrimColor(color);

        {
            FloatingActionButton fab = findViewById(R.id.fab);
            int accent_color = getResources().obtainTypedArray(R.array.colorAccent)
                    .getColor(mColorNumber, getColor(R.color.colorPrimary1));
            // A single enabled state, so the FAB icon tint and ripple both use the accent colour.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
            };
            int[] colors = new int[] {accent_color};
            ColorStateList tintList = new ColorStateList(states, colors);

            // アイコン
            fab.setImageTintList(tintList);
            // リップル
            fab.setRippleColor(accent_color);
        }

        // メニュー
        {
            // colorAccent fills the header and menu backgrounds, while colorAccent2 colours the
            // header text and the two span switch icons.
            typedArray = getResources().obtainTypedArray(R.array.colorAccent2);
            int headerBackgroundColor = typedArray.getColor(mColorNumber, getColor(R.color.colorAccent1));
            typedArray = getResources().obtainTypedArray(R.array.colorAccent);
            int floatColor = typedArray.getColor(mColorNumber, getColor(R.color.colorPrimary1));
            typedArray = getResources().obtainTypedArray(R.array.oval_mark);
            int imageRes = typedArray.getResourceId(mColorNumber, R.drawable.oval_mark_new_1);

            findViewById(R.id.navigation_header_view).setBackgroundColor(floatColor);
            mMenuTitle.setTextColor(headerBackgroundColor);
            mMenuDescription.setTextColor(headerBackgroundColor);
            mMenuRecyclerView.setBackgroundColor(floatColor);
            mMenuIcon.setColorFilter(floatColor, PorterDuff.Mode.SRC_IN);
            mMenuIcon.setBackgroundResource(imageRes);

            // アラームなどフラグメントの表示切り替え
            mDisplaySwitchLeftBtn.setColorFilter(headerBackgroundColor, PorterDuff.Mode.SRC_IN);
            mDisplaySwitchRightBtn.setColorFilter(headerBackgroundColor, PorterDuff.Mode.SRC_IN);

        }

        // ナビゲーション
        {
            int[] colors;
            int[][] states;

            // 選択しているとき
            typedArray = getResources().obtainTypedArray(R.array.colorAccent);
            color = typedArray.getColor(mColorNumber, getColor(R.color.colorPrimary1));
            colors = new int[1];
            colors[0] = color;

            // 選択していないとき
            typedArray = getResources().obtainTypedArray(R.array.disable_color_2);
            color = typedArray.getColor(mColorNumber, getColor(R.color.disable_color_black_1));

            colors = new int[] {colors[0], color};
            states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{-android.R.attr.state_checked}, // not-checked
            };
            ColorStateList tintList = new ColorStateList(states, colors);


            // The same ripple drawable is given to the navigation items and both switch buttons.
            int res = getResources().obtainTypedArray(R.array.oval_ripple_out_side)
                    .getResourceId(mColorNumber, R.drawable.oval_ripple_new_11);
            mBottomNavigationView.setItemBackgroundResource(res);
            mDisplaySwitchRightBtn.setBackgroundResource(res);
            mDisplaySwitchLeftBtn.setBackgroundResource(res);

            mBottomNavigationView.setItemTextColor(tintList);
            mBottomNavigationView.setItemIconTintList(tintList);

            typedArray = getResources().obtainTypedArray(R.array.colorAccent2);
            color = typedArray.getColor(mColorNumber, getColor(R.color.colorPrimary2));
            mBottomNavigationView.setBackgroundColor(color);

        }

    }

    /**
     * Relaunches with the selected tab's action and open item id. The new onCreate then reselects
     * the timer tab for the timer action and reads the id back into mAlarmId.
     */
    private void startAlarmActivity() {
        Intent intent = new Intent();

        String action;
        long id;
        if (getSelectedItemId() == R.id.navigation_alarm) {
            action = INTENT_ACTION_ALARM_LIST;
            id = mAlarmFragment.getItemOpenAlarmId();
        } else {
            action = INTENT_ACTION_TIMER;
            id = mTimerFragment.getItemOpenAlarmId();
        }

        intent.setClass(this, AlarmActivity.class);
        intent.setAction(action);
        intent.putExtra(INTENT_EXTRA_ID, id);
        startActivity(intent);
    }

    /**
     * The result returns to onActivityResult under REQUEST_SONG_LIST, and the chosen song goes to
     * the selected tab's fragment.
     */
    public void startSongListActivity(long id, int type) {
        Intent intent = new Intent();
        intent.setClass(this, SongListActivity.class);
        intent.setAction(INTENT_ACTION_SONG_LIST);
        intent.putExtra(INTENT_EXTRA_ID, id);
        intent.putExtra(INTENT_EXTRA_TYPE, type);
        // REQUEST_SONG_LIST is the one handled in onActivityResult.
        startActivityForResult(intent, REQUEST_SONG_LIST);
    }

    /**
     * REQUEST_SETTINGS is not matched in onActivityResult, so the settings result is ignored.
     */
    public void startSettingsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        intent.setAction(INTENT_ACTION_SETTINGS);
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    private void startManualActivity() {
            Intent intent = new Intent();
            intent.setClass(this, ManualActivity.class);
            intent.setAction(INTENT_ACTION_MANUAL);
            startActivity(intent);
    }

    /**
     * Any earlier observer is removed first, so one observer serves both tables. Its onChange runs
     * on the main looper, and the true flag also reports changes to URIs under each table's URI.
     */
    public void registerContentObserver(OnSetListener listener) {
        // 以前のオブザーバーが残らないように解除する
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);

                // While the root adapter holds an alarm waiting for removal, changes are skipped
                // and not replayed afterwards.
                if (mAlarmRootFragment.getAdapter().getWaitingRemoveAlarm() != null) { return; }

                if (getSelectedItemId() == R.id.navigation_alarm) {
                    long id = mAlarmFragment.getItemOpenAlarmId();
                    // The open item id is passed back so the reloaded list can keep that item
                    // open, and the listener given to registerContentObserver goes along.
                    mAlarmFragment.setAlarmList(id, listener);
                } else {
                    long id = mTimerFragment.getItemOpenAlarmId();
                    mTimerFragment.setTimerList(id, listener);
                }


            }
        };
        getContentResolver().registerContentObserver(
                AlarmContract.AlarmTable.CONTENT_URI, true, mContentObserver);
        getContentResolver().registerContentObserver(
                AlarmContract.DateTable.CONTENT_URI, true, mContentObserver);
    }

    /**
     * AlarmやDateContentObserverを停止
     */
    public void unregisterContentObserver() {
        // One call detaches the observer from both tables, since the same object was registered
        // for each.
        getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * The toolbar constructor used in onCreate links the drawer to the toolbar's home button. The
     * open and close overrides only pass through to the base class.
     */
    private class AlarmDrawerToggle extends ActionBarDrawerToggle {

        public AlarmDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes,
                                 int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        public AlarmDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
        }

        public void onDrawerClosed(View drawView) {
            super.onDrawerClosed(drawView);
        }
    }


    /**
     * Does nothing once mMyAds is null. Type 4 comes from menu clicks and tab changes, and type 1
     * comes from the start screen result.
     */
    public void showInterstitialAd(int type) {
        if (mMyAds != null) {
            mMyAds.showInterstitialAd(type);
        }
    }

    private boolean mStartFlag = false;

    /**
     * Passed through registerContentObserver to the fragments' list reload.
     */
    public interface OnSetListener {
        void onSetComplete();
    }


    private void setColorNumber() {
        mColorNumber = new AlarmSharedPreferences(this).getColorNumber();
    }

    /**
     * The start screen launches only when the stored counter is a multiple of 4. For example, a
     * counter of 8 launches it, while 9 to 11 do nothing.
     */
    private void startApplicationStart() {
        AlarmSharedPreferences sharedPreferences = new AlarmSharedPreferences(this);
        switch (sharedPreferences.getInterstitialAdCounter() % 4) {
            case 0:
                Intent intent = new Intent();
                intent.setClass(this, ApplicationStart.class);
                mStartForResult.launch(intent);
                break;
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setVisibilityFab(int visibility) {
        mFab.setVisibility(visibility);
    }

    /**
     * 現在選択されているナビゲーション項目のID
     */
    public int getSelectedItemId() {
        // Used throughout to pick between the alarm and timer fragments.
        return mBottomNavigationView.getSelectedItemId();
    }


    /**
     * Created on the first touch release that finds a removal pending, then reused for later ones.
     */
    private Handler mRemoveHandler;
    private Runnable mRemoveRunnable;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each ACTION_UP while an alarm is waiting to be removed, removeAlarm is scheduled 500
        // ms later. Every schedule overwrites mRemoveRunnable, so cancelRemove removes all of them
        // from the handler.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mAlarmRootFragment.getAdapter().getWaitingRemoveAlarm() != null) {
                if (mRemoveHandler == null) {
                    mRemoveHandler = new Handler(Looper.getMainLooper());
                }
                // The runnable checks mAlarmRootFragment again because it runs 500 ms later.
                mRemoveRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mAlarmRootFragment != null) {
                            mAlarmRootFragment.removeAlarm();
                        }
                    }
                };
                mRemoveHandler.postDelayed(mRemoveRunnable, 500);
            }
        }
        // The event is still dispatched normally; scheduling the removal does not consume it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending removal on this handler, including
     * earlier ones whose runnable is no longer referenced. If no removal was ever scheduled, the
     * handler is null and nothing happens.
     */
    public void cancelRemove() {
        if (mRemoveHandler != null) {
            mRemoveHandler.removeCallbacksAndMessages(null);
        }
    }
}
