/*
 * Wraps LocationManager to obtain one location fix and report it, or a failure reason, to a single
 * app listener. startGPS first clears any earlier session, then registers this object with every
 * enabled provider. The first fix is forwarded with REASON_SUCCESS, after which updates are
 * removed. Every failure path (no provider, no permission, provider disabled, out of service,
 * forced stop) goes through failureLocation, which removes updates, passes a null location with
 * the reason and shows a toast. A non-null mLocationManager marks a session in progress, and
 * cancelGPS clears it.
 */
package zalnebex.com.alarmtimer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.List;

import zalnebex.com.alarmtimer.R;

public class GpsLocation implements android.location.LocationListener {

    public static interface LocationListener {
        /**
         * GPS位置情報設定時に呼び出されます
         * @param location 位置情報
         */
        void onLocationChanged(Location location, int result);
    }


    /**
     * Result codes passed as the second argument of LocationListener.onLocationChanged; only
     * REASON_SUCCESS comes with a non-null location.
     */
    public static final int REASON_SUCCESS = 0;
    public static final int REASON_FAILURE  = 1;
    public static final int REASON_FAILURE_SETTINGS  = 2;
    public static final int REASON_FAILURE_GPS_SETTINGS  = 3;
    public static final int REASON_FAILURE_NW_SETTINGS  = 4;
    public static final int REASON_FAILURE_STOP  = 5;
    public static final int REASON_FAILURE_PERMISSION_OFF  = 6;

    //タグ
    private static final String TAG = GpsLocation.class.getName();
    //デバッグフラグ
    private static final boolean DBG = false;
    //コンテキスト
    protected Context mContext;

    //コールバックリスナー
    protected LocationListener mLocationListener = null;

    //GPS用位置情報管理用
    protected LocationManager mLocationManager = null;

    //プロバイダ
    protected List<String> mProviders = null;


    public GpsLocation(Context context) {
        mContext = context;
    }

    public void setLocationListener(LocationListener listener) {
        mLocationListener = listener;
    }


    public void startGPS() {
        cancelGPS();
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        if (mLocationManager != null) {
            mProviders = mLocationManager.getProviders(true);
            if (mProviders != null && mProviders.size() > 0) {
                for (String provider : mProviders) {
                    // Without fine or coarse location permission, the session ends with
                    // REASON_FAILURE_PERMISSION_OFF. With permission, each provider is asked for
                    // updates with no minimum time or distance.
                    if (ActivityCompat.checkSelfPermission(mContext,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        cancelGPS();
                        failureLocation(REASON_FAILURE_PERMISSION_OFF);
                        return;
                    }
                    mLocationManager.requestLocationUpdates(provider, 0, 0, this);
                }
            } else {
                failureLocation(REASON_FAILURE_SETTINGS);
            }
        }
    }

    protected void failureLocation(int reason) {
        cancelGPS();
        if (mLocationListener != null) mLocationListener.onLocationChanged(null, reason);
        //ダイアログ処理
        showFailureDialog(reason);
    }

    /**
     * Reports REASON_FAILURE_STOP only while a session is active. After a fix or an earlier
     * failure the manager is already null, so nothing happens.
     */
    public void stopForceGps() {
        if (mLocationManager != null) {
            //現在の位置情報が確定していない場合は失敗となります。
            failureLocation(REASON_FAILURE_STOP);
        }
    }

    /**
     * GPSから位置情報が取得された時に呼び出されます.
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {
        // The mLocationManager check drops callbacks that arrive after the session has ended, so
        // only the first fix of each session reaches the listener.
        if (mLocationListener != null && mLocationManager != null) {
            Toast.makeText(mContext, mContext.getString(R.string.message_gps_complete), Toast.LENGTH_LONG).show();
            mLocationListener.onLocationChanged(location, REASON_SUCCESS);
        }
        cancelGPS();

    }


    /**
     * GPSプロバイダーが切れた時に実行されます
     * @param provider プロバイダー名
     */
    @Override
    public void onProviderDisabled(String provider) {
        // Only the GPS and network providers map to failure reasons; any other provider being
        // disabled is ignored.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            failureLocation(REASON_FAILURE_GPS_SETTINGS);
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)){
            failureLocation(REASON_FAILURE_NW_SETTINGS);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * プロバイダーのステータスが変更された時に実行されます。
     * @param provider
     * @param status
     * @param extras
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            //サービスアウトの場合
            case LocationProvider.OUT_OF_SERVICE:
                failureLocation(REASON_FAILURE);
                break;
        }
    }

    /**
     * GPSからの位置情報のUpdateを停止します。
     */
    public void cancelGPS() {
        if (mLocationManager != null) {
            // removeUpdates(this) removes every registration of this listener at once, so
            // repeating it for each provider adds nothing. Clearing mLocationManager afterwards is
            // what marks the session as ended.
            for (int index = 0; index < mProviders.size(); index++) {
                mLocationManager.removeUpdates(this);
            }

            mLocationManager = null;
        }
    }
    protected void showFailureDialog(int reason) {
        // Each reason is shown as a short toast rather than a dialog; REASON_FAILURE and any code
        // not listed use the generic failure message.
        switch (reason) {
            case REASON_FAILURE_SETTINGS:
            case REASON_FAILURE_GPS_SETTINGS:
            case REASON_FAILURE_NW_SETTINGS: {
                Toast.makeText(mContext, R.string.message_gps_failure_settings, Toast.LENGTH_SHORT).show();
            }
            break;
            case REASON_FAILURE_STOP: {
                Toast.makeText(mContext, R.string.message_gps_location_stop, Toast.LENGTH_SHORT).show();
            }
            break;
            case REASON_FAILURE_PERMISSION_OFF: {
                Toast.makeText(mContext, R.string.message_permission_off_location, Toast.LENGTH_SHORT).show();
            }
            break;
            default: {
                Toast.makeText(mContext, R.string.message_gps_failure, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
