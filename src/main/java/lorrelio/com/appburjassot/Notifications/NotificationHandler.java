/*
 * Posts the app's three kinds of system notifications (general, edict and incidence), each of
 * which opens a different screen when tapped. Callers get one shared instance through getInstance
 * and call a show method. That method first checks that the user allows notifications. On Android
 * 8.0 and later it then looks up or creates the matching channel and posts a notification bound to
 * it; on older releases it builds one with its own sound, light and icon settings. The dialog
 * getters only hand back newly built dialogs for callers to show.
 */
package lorrelio.com.appburjassot.Notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Random;

import lorrelio.com.appburjassot.Dialogs.EdictNotificationDialog;
import lorrelio.com.appburjassot.Dialogs.IncidenceDialog;
import lorrelio.com.appburjassot.Dialogs.NotificationDialog;
import lorrelio.com.appburjassot.Incidences.SentIncidenceActivity;
import lorrelio.com.appburjassot.MainActivity;
import lorrelio.com.appburjassot.R;

public class NotificationHandler {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NotificationHandler instance = null;
    /**
     * The Context passed on the first getInstance call, used to read resources, reach the
     * notification service and build Intents.
     */
    private final Context context;

    private NotificationHandler(Context context) {
        this.context = context;
    }


    /**
     * Returns the shared instance, creating it on first use. The context argument matters only on
     * that first call; a later call with a different context still gets the handler bound to the
     * first one.
     */
    public static NotificationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHandler(context);
        }
        return instance;
    }

    /**
     * The dialog getters below only pass their arguments to each dialog's newInstance and return
     * the result. Showing the dialog is left to the caller.
     */
    public NotificationDialog getNotificationDialog(Bundle bundle) {
        return NotificationDialog.newInstance(bundle);
    }

    public EdictNotificationDialog getEdictNotificationDialog(Bundle bundle) {
        return EdictNotificationDialog.newInstance(bundle);
    }

    public IncidenceDialog getIncidenceDialog(String header, String description, String urlPicture) {
        return IncidenceDialog.newInstance(header, description, urlPicture);
    }

    /**
     * Posts a general notification that opens NotificationListActivity when tapped, and does
     * nothing when notifications are blocked for the app. The title doubles as ticker text, and
     * the body is used both as the one-line text and as the expanded big-text view.
     */
    public void showNotification(String titleBig, String body) {
        if(!areNotificationsEnabled()){
            return;
        }

        // A random id makes each call add a new notification instead of replacing one with the
        // same id. Two notifications clash only if the same int is drawn, and the value may be
        // negative.
        final int NOTIF_ID = new Random().nextInt();
        Log.d("DEBUG","showNotification "+NOTIF_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("DEBUG","showNotificationOreo "+NOTIF_ID);

            Intent intent = new Intent(context.getApplicationContext(), NotificationListActivity.class);
            // A unique action makes this Intent differ by filterEquals from the Intents of earlier
            // notifications. getActivity then returns a fresh PendingIntent instead of reusing the
            // one attached to an already posted notification, or overwriting it under
            // FLAG_UPDATE_CURRENT.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent;
            // From Android 12 a PendingIntent must state its mutability, so that branch passes
            // FLAG_MUTABLE; older releases pass FLAG_UPDATE_CURRENT.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            else
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel lookup has to stay inside this Android 8.0+ branch because the channel
            // APIs do not exist on earlier releases.
            NotificationChannel notificationChannel = getNotificationsNotificationChannel();

            // The fallback uses the default channel id string with the incidences name at default
            // importance. This method only reads its id and does not register it.
            if(notificationChannel==null) {
                notificationChannel = new NotificationChannel(context.getResources().getString(R.string.default_notification_channel_id), context.getString(R.string.notification_channel_incidences_name), NotificationManager.IMPORTANCE_DEFAULT);
            }

            // On 8.0+ the system takes sound, vibration and importance from the channel, so
            // setSound, setDefaults and setPriority here do not override the channel. The title,
            // body and tap intent are what change per call, and setAutoCancel removes the
            // notification once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannel.getId())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(titleBig)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.drawable.ic_notifications)
                    .setContentTitle(titleBig)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent).setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIF_ID, builder.build());
        } else {
            Log.d("DEBUG","showNotificationPreOreo "+NOTIF_ID);
            Intent intent = new Intent(context.getApplicationContext(), NotificationListActivity.class);
            // SINGLE_TOP delivers the tap to an instance already on top of the task instead of
            // stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            // Request code -1 differs from the 0 used on newer releases, but the time-based action
            // already keeps each PendingIntent separate.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(titleBig);
            // Before Android 8.0 there are no channels, so this builder takes no channel id, and
            // the sound, light and icons below are set on the notification itself.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Blinks the LED blue, 300 ms on and 300 ms off, on devices that have a notification
            // light.
            builder.setLights(Color.BLUE, 300, 300);
            builder.setSmallIcon(R.drawable.ic_notifications);
            // The large icon bitmap is decoded from resources again on every call.
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_notifications_big));
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(titleBig);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setContentText(body);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
            stackBuilder.addNextIntent(intent);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(NOTIF_ID, builder.build());
        }
    }

    /**
     * Posts an edict notification that opens MainActivity with the edict id and a forwardTo value
     * of "edicts" in its extras. It follows the same enabled check and version split as
     * showNotification but uses the edicts channel.
     */
    public void showEdictNotification(String titleBig, String body, int edictID) {
        if(!areNotificationsEnabled()){
            return;
        }

        // Math.abs keeps the id non-negative for every drawn value except Integer.MIN_VALUE, whose
        // absolute value is still itself.
        final int NOTIF_ID = Math.abs((new Random()).nextInt());
        Log.d("DEBUG","showNotificationEdict "+NOTIF_ID +" EdictID => "+edictID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("DEBUG","showNotificationEdictOreo "+NOTIF_ID);

            Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
            // The time-based action set below is what keeps these extras apart. With equal Intents
            // and FLAG_UPDATE_CURRENT, posting edict 8 after edict 5 would make the older
            // notification open edict 8 too.
            intent.putExtra("id_edict", edictID);
            intent.putExtra("forwardTo", "edicts");
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent;
            // Here Android 12+ uses FLAG_IMMUTABLE, so the system cannot fill in or change the
            // extras when the notification is tapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationChannel notificationChannel = getEdictsNotificationChannel();

            // Same fallback as for general notifications: the default channel id with the
            // incidences name.
            if(notificationChannel==null) {
                notificationChannel = new NotificationChannel(context.getResources().getString(R.string.default_notification_channel_id), context.getString(R.string.notification_channel_incidences_name), NotificationManager.IMPORTANCE_DEFAULT);
            }
            Log.d("DEBUG",notificationChannel.getId());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannel.getId())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(titleBig)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.drawable.ic_notifications)
                    .setContentTitle(titleBig)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent).setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIF_ID, builder.build());
        } else {
            Log.d("DEBUG","showNotificationEdictPreoOreo "+NOTIF_ID);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("id_edict", edictID);
            intent.putExtra("forwardTo", "edicts");
            intent.setAction(Long.toString(System.currentTimeMillis()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(titleBig);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setLights(Color.BLUE, 300, 300);
            builder.setSmallIcon(R.drawable.ic_notifications);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_notifications_big));
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(titleBig);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setContentText(body);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
            stackBuilder.addNextIntent(intent);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(NOTIF_ID, builder.build());
        }
    }



    /**
     * Posts a notification about an incidence that opens SentIncidenceActivity with the incidence
     * id under "id_incidence". It uses the same enabled check and version split as the other show
     * methods, with the incidences channel.
     */
    public void showNotificationIncidence(int idIncidence, String titleBig, String body) {
        if(!areNotificationsEnabled()){
            return;
        }

        final int NOTIF_ID = new Random().nextInt();
        Log.d("DEBUG","showNotificationIncidence "+NOTIF_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("DEBUG","showNotificationIncidenceOreo "+NOTIF_ID);
            Intent intent = new Intent(context.getApplicationContext(), SentIncidenceActivity.class);
            intent.putExtra("id_incidence", idIncidence);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent;
            // Request code -1 is used on both sides of the Android 12 split; each PendingIntent
            // still stays separate because of the time-based action.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getActivity(context,-1,intent, PendingIntent.FLAG_MUTABLE);
            else
                pendingIntent = PendingIntent.getActivity(context,-1,intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationChannel notificationChannel = getIncidenceNotificationChannel();

            if(notificationChannel==null) {
                notificationChannel = new NotificationChannel(context.getResources().getString(R.string.default_notification_channel_id), context.getString(R.string.notification_channel_incidences_name), NotificationManager.IMPORTANCE_DEFAULT);
            }
            Log.d("DEBUG",notificationChannel.getId());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), notificationChannel.getId())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setTicker(titleBig)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.drawable.ic_notifications)
                    .setContentTitle(titleBig)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent).setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(NOTIF_ID, builder.build());
        } else {
            Log.d("DEBUG","showNotificationIncidencePreOreo "+NOTIF_ID);
            Intent intent = new Intent(context.getApplicationContext(), SentIncidenceActivity.class);
            intent.putExtra("id_incidence", idIncidence);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            // setFlags replaces any flags already on the Intent. NEW_TASK with CLEAR_TASK starts
            // the activity as the only one in a fresh task, so Back leaves the app instead of
            // returning to earlier screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent ;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_MUTABLE);
            else
                pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(titleBig);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setLights(Color.BLUE, 300, 300);
            builder.setSmallIcon(R.drawable.ic_notifications);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_notifications_big));
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(titleBig);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setContentText(body);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
            stackBuilder.addNextIntent(intent);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(NOTIF_ID, builder.build());
        }
    }


    /**
     * Returns the incidences channel, registering it on first use. It must only be called on
     * Android 8.0 or later, since NotificationChannel and getNotificationChannel do not exist
     * before that. When the system already holds a channel with this id, that channel is returned
     * as is and none of the settings below are applied.
     */
    private NotificationChannel getIncidenceNotificationChannel() {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notification_channel_incidences_id);
        String notificationChannelName = context.getString(R.string.notification_channel_incidences_name);
        String notificationChannelDescription = context.getString(R.string.notification_channel_incidences_description);
        try {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel == null) {
                // These settings take effect only when the channel is first created. After that
                // Android keeps importance, sound, vibration and lights as the user left them, so
                // editing them here does not change the channel on devices that already have it.
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(notificationChannelDescription);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // The pattern alternates wait and vibrate durations in milliseconds: a 100 ms
                // wait, then a 600 ms buzz, a 300 ms gap, and so on.
                notificationChannel.setVibrationPattern(new long[]{100, 600, 300, 400, 500, 100, 300, 200, 400});
                // Alarm usage routes the channel's sound through the alarm stream, so its loudness
                // follows the alarm volume rather than the notification volume.
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,att);
                // Registering a new id creates the channel; the object returned is the local one
                // just built.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            return notificationChannel;
        }
        catch (Exception e){
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(notificationChannelDescription);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setVibrationPattern(new long[]{100, 600, 300, 400, 500, 100, 300, 200, 400});
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,att);

            notificationManager.createNotificationChannel(channel);
            return channel;
        }

    }

    /**
     * Same lookup-or-create logic as the incidences channel, using the edicts id, name and
     * description strings. Only the vibration pattern differs.
     */
    private NotificationChannel getEdictsNotificationChannel() {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notification_channel_edicts_id);
        String notificationChannelName = context.getString(R.string.notification_channel_edicts_name);
        String notificationChannelDescription = context.getString(R.string.notification_channel_edicts_description);
        try {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(notificationChannelDescription);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // 100 ms wait, then buzzes of 200, 400, 400 and 200 ms separated by gaps of 300,
                // 500 and 300 ms, ending with a trailing 400 ms gap.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,att);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            return notificationChannel;
        }
        catch (Exception e){
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(notificationChannelDescription);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,att);

            notificationManager.createNotificationChannel(channel);
            return channel;
        }

    }


    /**
     * Lookup-or-create for the general notifications channel. Its configuration matches the edicts
     * channel apart from the id, name and description strings.
     */
    private NotificationChannel getNotificationsNotificationChannel() {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notification_channel_notifications_id);
        String notificationChannelName = context.getString(R.string.notification_channel_notifications_name);
        String notificationChannelDescription = context.getString(R.string.notification_channel_notifications_description);
        try {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(notificationChannelDescription);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,att);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            return notificationChannel;
        }
        catch (Exception e){
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(notificationChannelDescription);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,att);

            notificationManager.createNotificationChannel(channel);
            return channel;
        }

    }



    /**
     * Reports whether the user allows notifications for the whole app, not for a single channel. A
     * show call therefore still posts when only its channel is turned off, and the system does not
     * display it. From Android 12 the check goes through NotificationManagerCompat, and on 8.0 to
     * 11 through the platform manager.
     */
    private boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return NotificationManagerCompat.from(context).areNotificationsEnabled();

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.areNotificationsEnabled();
        }
        // Before Android 8.0 this reports enabled without asking, so the show methods always go on
        // to post.
        return true;
    }

}
