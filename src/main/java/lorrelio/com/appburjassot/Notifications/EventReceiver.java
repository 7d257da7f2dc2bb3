/*
 * Handles the alarm broadcast for an event reminder: it looks up the event id from the intent in
 * the local events database and posts a notification whose text is the event's title_ca. Tapping
 * the notification opens the event details screen for that id through a back stack built with
 * TaskStackBuilder. On Android 8.0 and later it creates the notification channel before posting,
 * because those versions do not show notifications without a channel.
 */
package lorrelio.com.appburjassot.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lorrelio.com.appburjassot.Events.EventDetailsActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.database.EventsDatabaseHandler;
import lorrelio.com.appburjassot.models.Events.Event;

public class EventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the default for a missing extra; the alarms set by BootReceiver put the event id
        // under id_event.
        int evento = intent.getIntExtra("id_event", -1);
        if (evento == -1) {
            return;
        }

        EventsDatabaseHandler db = EventsDatabaseHandler.getInstance(context);
        Event event = db.getEvent(evento);

        Log.d("DEBUG", "El Event Receiver dice el evento " + evento);
        Log.d("DEBUG", "El event tiene date evento " + event.getStart_date().toString());

        Date date = null;
        SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-mm-dd");
        try {
            date = formatter.parse(event.getStart_date());//Date of Notification
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long milisecond = date.getTime();
        Log.w("El receiver", "el temps"+ milisecond);


        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(milisecond);

        int dia = calendar1.get(Calendar.DAY_OF_MONTH);
        int mes = calendar1.get(Calendar.MONTH);


        // Every notification uses this one channel id; creating the channel again with the same id
        // does not add a second channel.
        String channelId = context.getString(R.string.notification_channel_notifications_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    channelId, context.getString(R.string.notification_channel_notifications_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // PRIORITY_MAX and the default sound take effect before Android 8.0; on newer versions the
        // channel's IMPORTANCE_HIGH governs instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_notifications)
                .setAutoCancel(true)
                .setContentTitle(context.getResources().getString(R.string.esdeveniment_proper))
                .setContentText(event.getTitle_ca());

        Intent resultIntent = new Intent(context, EventDetailsActivity.class);
        resultIntent.putExtra("id_event", event.getId());
        // TaskStackBuilder. This ensures that navigating backward from the activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent pendingIntent;
        // The event id is the request code, so each event's notification keeps its own intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = stackBuilder.getPendingIntent(event.getId(), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = stackBuilder.getPendingIntent(event.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Llamar a la notificación
        notificationManger.notify(event.getId(), builder.build());
    }
}
