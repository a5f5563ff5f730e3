/*
 * Keeps a process-wide list of notification ids and can cancel them all through the system
 * NotificationManager. getInstance creates the single shared instance lazily, using double-checked
 * locking on a volatile field, so concurrent first callers receive the same object. The id list is
 * a plain ArrayList with no locking of its own.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;

public class NotificationHelper
{
    public static final String TAG = "i";

    public static class NotificationEntry
    {
        public Integer notificationId;

        public NotificationEntry(){ notificationId = 0; }

        /**
         * The first argument is not stored; only the notification id is kept.
         */
        public NotificationEntry(Integer theId, Integer theNotificationId){ notificationId = theNotificationId; }
    }

    public String title;
    public String summary;
    public ArrayList<NotificationEntry> notifications;
    public Class targetClass = null;

    public NotificationHelper(){
        summary = "";
        notifications = new ArrayList<NotificationEntry>();
    }

    /**
     * Ids of 0 are skipped. The list is cleared afterwards, but it is left untouched if the
     * service is unavailable.
     */
    public void cancelNotifications(Context context){
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager == null){ return; }
        for (int iI = 0; iI < notifications.size(); iI++){
            NotificationEntry notification = notifications.get(iI);
            if (notification.notificationId != 0){ nManager.cancel(notification.notificationId); }
        }
        notifications.clear();
    }

    public volatile static NotificationHelper instance;
    public static NotificationHelper getInstance(){
        // Copying the volatile field into a local means the common path reads the field only once.
        NotificationHelper localInstance = instance;
        if (localInstance == null){
            synchronized (NotificationHelper.class) {
                localInstance = instance;
                if (localInstance == null){
                    instance = localInstance = new NotificationHelper();
                }
            }
        }
        return localInstance;
    }
}
