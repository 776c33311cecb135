package fensatec.android.notifications.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.shop.OrderActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.webservice.WebServices;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import vsoft.library3.R;

/**
 * Background service that polls the web service for new publications and posts a notification for
 * each one. No work is done while the saved userID is 0.
 */
@SuppressWarnings("rawtypes")
public class NotifyService extends Service {

    /**
     * Interval in milliseconds between two polls for magazines to notify about.
     */
    private static final long ALERT_POLL_INTERVAL = 43200000;

    /**
     * Minimum time in milliseconds between two alerts.
     */
    private static final long ALERT_QUIET_PERIOD = 43200000;

    /**
     * Two constants below define the name of the current activity.
     */
    public static final String CURRENT_ACTIVITY_NAME = "CurrentActivityName";
    public static final String DEFAULT_ACTIVITY_NAME = "fensatec.android.shop.OrderActivity";

    /**
     * Key of the magazine name in the message bundle.
     */
    private static final String TEN_AN_PHAM = "TenAnPham";

    /**
     * Key of the notification id in the message bundle.
     */
    private static final String NOTIFICATION_ID = "MaAnPham";

    /**
     * This field holds the ActivityManager, used to read the top running task.
     */
    private ActivityManager am;

    /**
     * This field holds a reference to the NotificationManager.
     * It provides methods from which to send notification messages.
     */
    private NotificationManager nm;

    /**
     * This field holds the application's shared preferences.
     */
    private SharedPreferences sp;

    /**
     * This field holds a reference to the Editor interface for editing.
     * Therefore we can use this object do made changes to SharedPreferences.
     */
    private SharedPreferences.Editor editor;

    /**
     * This field holds an instance of WebServices.
     * It provides methods from which to get data.
     */
    private WebServices services;

    /**
     * A list of magazines.
     */
    @SuppressWarnings("unused")
    private ArrayList<AnPhamSapBao> listAnPham = new ArrayList<AnPhamSapBao>();

    /**
     * It set default string for name of magazine is Forbes Vietnam.
     */
    private String tenAnPham = "Forbes Vietnam";

    /**
     * Timer that runs the notification task repeatedly.
     */
    private Timer timer;

    /**
     * Timer for saving the name of the current activity.
     */
    private Timer timerSave;

    /**
     * By default, the last alert is initial to zero value.
     */
    private long lastAlert = 0;

    /**
     * Fetches the magazines to notify about and posts a notification for each.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // This runs on the Timer thread. The notifications themselves are posted through the
            // handler.
            if (sp.getInt("userID", 0) != 0) {
                if (checkInternetConnection()) {
                    if (lastAlert + ALERT_QUIET_PERIOD < System.currentTimeMillis()) {
                        // Set before the request, so a failed request still starts a new quiet
                        // period.
                        lastAlert = System.currentTimeMillis();
                        try {
                            // Lay danh sach an pham can thong bao
                            ArrayList<String> listString = services.getAnPhamToNotifyString(sp.getInt("userID", 0));
                            for (int i = 0; i < listString.size(); i++) {
                                // The list index i becomes the notification id. A later poll
                                // therefore replaces notifications at the same positions instead
                                // of adding more.
                                sendNotification(i, listString.get(i));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     * Saves the name of the current activity.
     */
    private TimerTask taskSaveCurrentActivityName = new TimerTask() {
        @Override
        public void run() {
            saveCurrentActivityName();
        }
    };

    /**
     * Shows the notifications posted by the timer task.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The connection is checked again because time passes between the poll and the
            // delivery.
            if (checkInternetConnection()) {
                notifyFromHandler(msg.getData().getInt(NOTIFICATION_ID), msg.getData().getString(TEN_AN_PHAM));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Check the status of internet connection
     *
     * @return boolean value true if the device is connect to the network
     * in contrast is false.
     */
    private boolean checkInternetConnection() {
        return MyUtils.checkInternetConnection(getApplicationContext());
    }

    /**
     * This method stores the class name of the top activity of the running task
     * when it belongs to this application.
     */
    private void saveCurrentActivityName() {
        if (sp.getInt("userID", 0) != 0) {
            // Get the information about the currently-active activity on the top
            String packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
            if (packageName.equals(this.getPackageName())) {
                // Save name of current activity to shared preferences
                editor = sp.edit();
                editor.putString(CURRENT_ACTIVITY_NAME, className);
                editor.commit();
                Log.e("AAAAa", packageName + "->" + className);
            }
        }
    }

    /**
     * Pass initial values to fields of message and
     * send messages via handler.
     *
     * @param id id of the notification.
     * @param tenAnPham name of the magazine.
     */
    private void sendNotification(int id, String tenAnPham) {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString(TEN_AN_PHAM, tenAnPham);
        bundle.putInt(NOTIFICATION_ID, id);

        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Builds and shows a notification about a new magazine.
     *
     * @param id identifies the notification.
     * @param tenAnPham text of the notification.
     */
    private void notifyFromHandler(int id, String tenAnPham) {
        Class myClass;
        Intent myIntent;
        // The class is loaded by this name. If that fails, the intent falls back to OrderActivity
        // without the CLEAR_TOP and SINGLE_TOP flags.
        String className = NotifyService.DEFAULT_ACTIVITY_NAME;
        try {
            myClass = Class.forName(className);
            myIntent = new Intent(this, myClass);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            myIntent = new Intent(this, OrderActivity.class);
        }
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; the notification id as its request
        // code gives each notification of a poll its own.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id,
                myIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new Notification.Builder(this, "an_pham_moi").setSmallIcon(R.drawable.ic_launcher)
                .setTicker("Forbes Vietnam - Ấn phẩm mới").setWhen(System
                .currentTimeMillis()).setContentTitle("Forbes Vietnam").setContentText(tenAnPham)
                .setContentIntent(pendingIntent).build();
        // The notification is removed when the user taps it.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        // Posting with an id that is already shown replaces that notification.
        nm.notify(id, n);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("an_pham_moi", "Ấn phẩm mới", NotificationManager.IMPORTANCE_DEFAULT));
        sp = getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
        services = new WebServices(this);
        timer = new Timer();

        // The first poll runs 12 hours after the service is created, then every 12 hours after
        // that.
        timer.schedule(task, ALERT_POLL_INTERVAL, ALERT_POLL_INTERVAL);
    }

    @Override
    public void onDestroy() {
        // the polls end with the service
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Returns the default magazine name.
     */
    protected String getNameOfMagazineFromInternet(int userID) {
        return tenAnPham;
    }
}
