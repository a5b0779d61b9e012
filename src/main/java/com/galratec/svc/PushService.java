/*
 * Runs as a foreground service that polls the server every 10 seconds for a pending push for the
 * logged-in user and shows it as a notification. onStartCommand schedules the poll on the
 * service's Timer. It also creates channel "1" for the persistent foreground notification and
 * channel "2" for pushes. Check calls WebApi synchronously on the timer thread: it fetches with
 * the Push API, stores the key in MainActivity.seq, notifies, then reports the key with setPush.
 */
package com.galratec.svc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService extends Service
{
    /**
     * Its single background thread runs every poll; onDestroy cancels it.
     */
    private Timer timer = new Timer();
    /**
     * Last non-empty MainActivity.id seen; it only gates polling, as Check posts MainActivity.id
     * itself.
     */
    private String ID = "";

    /**
     * Start-only service; binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // 10초 단위로 푸시 확인
        TimerTask pushTask = new TimerTask() {
            @Override
            public void run() {
                // Once an id has been seen, polling continues even if MainActivity.id is later
                // empty.
                if(!MainActivity.id.equals(""))
                    ID = MainActivity.id;

                 if(!ID.equals("")) {
                     Check();
                }
            }
        };
        // First poll after 1 s, then every 10 s with fixed delay, so a slow network call pushes
        // later polls back; each onStartCommand call adds another task to the same timer.
        timer.schedule(pushTask, 1000, 10000);

        String id = "1";
        String name = "svc";
        // Channel "1" carries the foreground notification built below.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        // Tapping the foreground notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, id)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("SVC")
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setContentText("SVC")
                .build();

        // Foreground id 1 differs from the push notification id 2, so a push does not replace it.
        startForeground(1, notification);

        // Channel "2" is the one Check posts its notifications to.
        id = "2";
        name = "알림";
        channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        // Returns the base class's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Blocking, and run on the timer thread rather than the main thread, as its network calls
     * require. Only the first array entry is handled per poll.
     */
    public void Check() {
        try {
            JSONObject postData = new JSONObject();   //파라미터로 보낼 데이터
            postData.put("id", MainActivity.id);


            JSONArray rst = WebApi.GetAPIData(WebApi.Get_Push, postData);
            if(rst.length() > 0) {
                // seq is set only while an activity instance exists, for its next onResume; the
                // notification's PushKey extra covers a fresh start.
                if(MainActivity.CurrentActivity != null){
                    MainActivity.seq = rst.getJSONObject(0).get("SEQ").toString();
                }

                Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
                notificationIntent.putExtra("PushKey", rst.getJSONObject(0).get("SEQ").toString());
                // Uses request code 0 and the same target as the foreground intent, and extras do
                // not distinguish PendingIntents, so FLAG_UPDATE_CURRENT writes the new PushKey
                // into that shared one.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "2");
                Notification notification = builder
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(rst.getJSONObject(0).get("TITLE").toString())
                        .setContentText(rst.getJSONObject(0).get("CONTENTS").toString())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .build();

                // The fixed id 2 means each new push replaces the previous one.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // id값은
                // 정의해야하는 각 알림의 고유한 int값
                notificationManager.notify(2, notification);

                //푸시 발송 처리
                postData = new JSONObject();
                postData.put("id", MainActivity.id);
                postData.put("seq", rst.getJSONObject(0).get("SEQ").toString());
                // Marks the key as sent; if anything before this throws, setPush is skipped and
                // the same push is fetched again on the next poll.
                WebApi.GetAPIData(WebApi.Set_Push, postData);
            }
        }
        catch (Exception ex)
        {
            // Failures are logged and dropped so the timer keeps polling.
            Log.d("a", String.valueOf(ex.getMessage()));
        }
    }
}
