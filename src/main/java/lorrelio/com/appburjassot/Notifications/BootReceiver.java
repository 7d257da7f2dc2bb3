/*
 * On each broadcast, it first retries a logout that was deferred, then reschedules the event
 * reminders kept in the events preferences. Each preference key is an event id followed by one
 * digit giving the reminder type. The event is looked up in the local events database: entries for
 * events that have already started are deleted, and the rest get an alarm that sends EventReceiver
 * the event id at the start time moved back by the type. Logout state lives in the default shared
 * preferences; the stored id, salt and token are sent to the server when online, and they are
 * saved again with the deferred flag set when the call fails or there is no network.
 */
package lorrelio.com.appburjassot.Notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import lorrelio.com.appburjassot.database.EventsDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.ILogin;
import lorrelio.com.appburjassot.models.Events.Event;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.StringConverter;
import lorrelio.com.appburjassot.utils.main.Network;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each entry's key encodes one reminder; the stored value is never read.
        SharedPreferences preferences=context.getSharedPreferences("events", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = preferences.getAll();

        //Checking if you have done a logout while you don't have network.
        if(AppUtilites.hasDeferredLogout(context)){
            // Runs before the reminders, whether or not any are stored.
            this.makeDeferredLogout(context);
        }

        EventsDatabaseHandler db = EventsDatabaseHandler.getInstance(context);
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String keyCur=entry.getKey();
            // The last character of the key is the notification type, the rest is the event id
            String keyid= keyCur.substring(0,keyCur.length()-1);
            // Example: key 423 gives id 42 with type 3. Entries whose event is missing or has no
            // start date are left untouched.
            Event evento = db.getEvent(Integer.parseInt(keyid));
            if (evento!=null && evento.getStart_date()!=null && evento.getStart_date().length()>0){
                try {
                    // The start date must match yyyy-MM-dd HH:mm:ss; a parse failure only logs and
                    // keeps the entry.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date now=new Date();
                    Date dateEvent=sdf.parse(evento.getStart_date());
                    // A reminder is set again only while the event has not started yet.
                    if (now.before(dateEvent)){
                        Log.d("DEBUG","El evento "+keyid+" es NUEVO, lo notificamos");
                        setNotification(entry.getKey(),evento,context);
                    }else{
                        // Once removed, this reminder is not rescheduled on later broadcasts.
                        preferences.edit().remove(entry.getKey()).apply();
                        Log.d("DEBUG","El evento "+keyid+" es ANTIGUO, NO lo notificamos");
                    }
                } catch (ParseException e) {
                    Log.d("DEBUG","Error al parsear el StartDate de un Evento "+keyid);
                    e.printStackTrace();
                }
            }
        }
    }

    private void setNotification( String key, Event evento, Context context) {

        Intent intent = new Intent(context, EventReceiver.class);
        intent.putExtra("id_event", evento.getId());
        // The whole key is the request code, so event 42 with type 3 uses 423 and each event and
        // type pair has its own alarm; setting the same pair again replaces that alarm instead of
        // adding one.
        int idPendingIntent = Integer.parseInt(key);
        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so that branch passes
        // FLAG_MUTABLE; older versions use FLAG_UPDATE_CURRENT so the extras are refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent= PendingIntent.getBroadcast (context, idPendingIntent, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast (context, idPendingIntent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Date date = null;
        SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // If parsing fails, date stays null and the next line throws.
            date = formatter.parse(evento.getStart_date());//Date of Notification
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long milisecond = date.getTime();
        Log.w("El receiver", "el temps"+ milisecond);


        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(milisecond);

        String notificacion = key.substring(key.length()-1);
        // Type 1 fires one day earlier, type 2 two hours earlier, type 3 one hour earlier. Any
        // other type fires at the start time.
        if (notificacion.equals("1") ){
            calendar1.add(calendar1.DATE, -1);
        }else if (notificacion.equals("2")){
            calendar1.add(calendar1.HOUR_OF_DAY,-2);
        }else if (notificacion.equals("3")){
            calendar1.add(calendar1.HOUR_OF_DAY,-1);
        }

        // Example: a start at 18:00 with type 2 gives 16:00 here, and type 1 gives 18:00 on the
        // previous day. The shifted time can already be past even when the start is not, and then
        // the alarm fires at once.
        Log.w("El calendar ", calendar1.getTime().toString());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), pendingIntent);
    }


    /**
     * Public, so it can be called apart from onReceive; it does nothing unless the id, salt and
     * token are all stored.
     */
    public void makeDeferredLogout(Context context)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int id = preferences.getInt("deferred_logout_id", -1);
        String salt = preferences.getString("deferred_logout_salt", "");
        String token = preferences.getString("deferred_logout_token", "");
        // -1 and empty strings are the defaults for missing keys, so any absent value skips the
        // logout.
        if (salt.length() > 0 && token.length() > 0 && id != -1) {
            if (Network.isConnectedToNetwork(context)) {
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(AppUtilites.getPath())
                        .setLogLevel( RestAdapter.LogLevel.FULL )
                        .setClient( new OkClient() )
                        .setConverter( new StringConverter() )
                        .build();
                ILogin service = restAdapter.create(ILogin.class);
                // The call is asynchronous, so onReceive can return before either callback runs.
                service.logout(id, salt, token, new Callback<String>() {
                            @Override
                            public void success(String s, Response response) {
                                //The deferred logout is done
                                preferences.edit().putBoolean("deferredLogout", false).commit();
                                Log.d("DEBUG", "Deferred Logout in BootReceiver Message received from server: " + s);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                //Storing the information for a future logout
                                setDeferredLogoutInfo(context, id, salt, token);
                            }
                        }
                );

            } else {
                setDeferredLogoutInfo(context, id, salt, token);
            }
        }
    }

    private void setDeferredLogoutInfo(Context context, int id, String salt, String token)
    {
        // The flag and the three values are saved in one edit, and commit writes them
        // synchronously.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("deferredLogout", true);
        editor.putInt("deferred_logout_id", id);
        editor.putString("deferred_logout_salt", salt);
        editor.putString("deferred_logout_token", token);
        editor.commit();
    }
}
