/*
 * Turns alarm and timer broadcasts into one-off WorkManager jobs run by AlarmWorker, each carrying
 * the action and an alarm id as input data. Before a new ring is queued, a running job tagged as
 * ringing that reports a positive id in its progress is looked up, all ring-tagged work is
 * cancelled, and a stop job for that id is queued first. Snooze and stop broadcasts act only on
 * such a ringing job and use its id rather than the broadcast's. Boot and package-replaced
 * broadcasts are passed on unchanged.
 */
package zalnebex.com.alarmtimer.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import zalnebex.com.alarmtimer.worker.AlarmWorker;

import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_RING;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_ALARM_STOP;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_SNOOZE;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER_RING;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_ACTION_TIMER_STOP;
import static zalnebex.com.alarmtimer.util.AlarmCode.INTENT_EXTRA_ID;
import static zalnebex.com.alarmtimer.util.AlarmCode.WORKER_ACTION;
import static zalnebex.com.alarmtimer.util.AlarmCode.WORKER_ID_1;
import static zalnebex.com.alarmtimer.util.AlarmCode.WORKER_TAG_OTHER;
import static zalnebex.com.alarmtimer.util.AlarmCode.WORKER_TAG_RING;
import static zalnebex.com.alarmtimer.util.AlarmCode.WORKER_TAG_RING_STOP;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "zalnebex.com.alarmtimer.receive.AlarmReceiver";
    private static final boolean DBG = false;

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        long stopAlarmId = -1;
        // Defaults to 0 when the extra is missing; stopAlarmOrTimer only treats ids above 0 as
        // ringing.
        long alarmId = intent.getLongExtra(INTENT_EXTRA_ID, 0);

        if (INTENT_ACTION_ALARM_RING.equals(action) || INTENT_ACTION_TIMER_RING.equals(action)) {
            // The stop job for the old ring is enqueued before the new ring job.
            if ((stopAlarmId = stopAlarmOrTimer(context, alarmId) ) > 0) {
                String stopAction = INTENT_ACTION_ALARM_RING.equals(action) ? INTENT_ACTION_ALARM_STOP : INTENT_ACTION_TIMER_STOP;
                sendWorkRequest(context, stopAction, stopAlarmId);
            }
            sendWorkRequest(context, action, alarmId);
        } else if (INTENT_ACTION_SNOOZE.equals(action) || INTENT_ACTION_ALARM_STOP.equals(action) || INTENT_ACTION_TIMER_STOP.equals(action)) {
            // With nothing ringing, snooze and stop queue no work at all; the id carried by the
            // broadcast is not used here.
            if ((stopAlarmId = stopAlarmOrTimer(context, alarmId) ) > 0) {
                sendWorkRequest(context, action, stopAlarmId);
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)){
            // The id is 0 here unless the broadcast carried the extra.
            sendWorkRequest(context, action, alarmId);
        }
    }

    private void sendWorkRequest(Context context, String wAction, long alarmId) {
        Data alarmData;
        OneTimeWorkRequest oneTimeWorkRequest;
        // Ring actions get the tag that stopAlarmOrTimer searches for, boot and package
        // replacement get their own tag, and everything else, such as stop and snooze, falls to
        // this default.
        String tag =  WORKER_TAG_RING_STOP;
        if (Intent.ACTION_BOOT_COMPLETED.equals(wAction) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(wAction)) {
            tag = WORKER_TAG_OTHER;
        } else if (INTENT_ACTION_TIMER_RING.equals(wAction) || INTENT_ACTION_ALARM_RING.equals(wAction)) {
            tag = WORKER_TAG_RING;
        }

        alarmData = new Data.Builder().putString(WORKER_ACTION, wAction).putLong(WORKER_ID_1, alarmId).build();
        // Asks for expedited execution but falls back to ordinary work when the expedited quota is
        // used up.
        oneTimeWorkRequest = new OneTimeWorkRequest.Builder(AlarmWorker.class)
                .setInputData(alarmData).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).addTag(tag).build();

        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }

    private long stopAlarmOrTimer(Context context, long alarmId) {
        long ret = -1;
        long ringingAlarmId = -1;

        WorkQuery wq =  WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.RUNNING)).addTags(Arrays.asList(WORKER_TAG_RING)).build();
        ListenableFuture<List<WorkInfo>> lf = WorkManager.getInstance(context).getWorkInfos(wq);
        try {
        // get() blocks the thread running onReceive until WorkManager answers the query.
        List<WorkInfo> workInfos = lf.get();
        for (int i=0; i<workInfos.size(); i++) {
            // The ringing id comes from the worker's published progress, not its input data, and
            // reads as -1 until the worker has set it.
            ringingAlarmId = workInfos.get(i).getProgress().getLong(WORKER_ID_1, -1);
            if (workInfos.get(i).getState() == WorkInfo.State.RUNNING && ringingAlarmId > 0) {
                    ret = ringingAlarmId;
                    break;
            }
        }
        } catch (ExecutionException e) {
            // On either failure ret stays -1, so nothing is cancelled and the caller queues no
            // stop job.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (ret > 0) {
            // Cancels every ring-tagged job, not just the one whose id was found.
            WorkManager.getInstance(context).cancelAllWorkByTag(WORKER_TAG_RING);
        }

        return ret;
    }
}
