package lorrelio.com.appburjassot.Events;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.Notifications.EventReceiver;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.database.EventsDatabaseHandler;
import lorrelio.com.appburjassot.models.Events.Event;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.HTML;
import lorrelio.com.appburjassot.utils.main.DateUtils;

public class EventDetailsActivity extends BaseActionBarActivity {
	private String hour;
	private String date;
	private Event event;
	private Menu menu;
	private String shareUrl;
	private SharedPreferences avisos;
	private AlarmManager alarmManager;
	private CheckBox check1day, check1hour, check2hour;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_details);
		setToolbar(getString(R.string.event_list_title));

		//Obtenemos el contenido del evento enviado por parámetro:
		event = getEventFromIntent();

		// Reminders are hidden for events reported as active, so the checkboxes cannot be used for
		// them.
		if (event.isActive()) {
			//Si el evento está activo, ocultamos la información relacionada con los recordatorios.
			LinearLayout layoutNotWrapper = (LinearLayout) findViewById(R.id.event_wrapper_notification);
			layoutNotWrapper.setVisibility(View.GONE);
		}

		TextView titleTextView = (TextView) findViewById(R.id.event_title);

		//Obtenemos el idioma actual de la aplicación
		String appLanguage = AppUtilites.getLanguageInUse(getApplicationContext());

		//Establecemos el título del evento dependiendo del idioma
		if (appLanguage.equalsIgnoreCase("ca")) {
			titleTextView.setText(event.getTitle_ca());
		} else if (appLanguage.equalsIgnoreCase("es")) {
			titleTextView.setText(event.getTitle_es());
		}else{
			titleTextView.setText(event.getTitle_es());
		}

		//Obtenemos el view para la foto del evento...
		ImageView headerImgView = (ImageView) findViewById(R.id.header);


		String imageUrl = event.getImage();

		//En caso de que la imagen no sea nula ni vacía, recuperamos la URL de la imagen dónde se encuentra y la mostramos.
		if ((imageUrl != null) && (!imageUrl.equals("null")) && (!imageUrl.isEmpty())) {
			// Image paths are relative, so the server base path is prepended before loading.
			imageUrl = AppUtilites.getPath() + imageUrl;
			Picasso.get().load(imageUrl).error(R.drawable.placeholder_big).into(headerImgView);
		}


		//Establecemos el contenido del evento.
		final WebView eventBodyWeb = (WebView) findViewById(R.id.event_body);

		//Evitar el uso del scroll en el webview
		eventBodyWeb.setOnTouchListener(new View.OnTouchListener() {
			// Only ACTION_MOVE is consumed, so dragging does not scroll the web view but taps
			// still reach links.
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});
		eventBodyWeb.setVerticalScrollBarEnabled(false);
		eventBodyWeb.setHorizontalScrollBarEnabled(false);
		eventBodyWeb.setScrollContainer(false);
		// Links in the body open in an external app rather than inside this web view.
		eventBodyWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the web view from also loading the URL itself; a link no
				// installed app opens is ignored.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					view.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
		});

		//Establecemos la localización del evento...
        TextView placeTextView = (TextView) findViewById(R.id.event_place);

        // An empty place string hides the whole location block; there is then nothing to tap for a
        // map.
        if(event.getPlace().length() > 0) {
            placeTextView.setText(event.getPlace());

            placeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a geo URI such as "geo:39.5,-0.4?q=39.5,-0.4(Title\nAddress)" so a
                    // map app drops a labelled pin at the coordinates.
                    String url = "geo:" + event.getLat() + "," + event.getLng() + "?" +
                            "q=" + event.getLat() + "," + event.getLng() + "("
                            + titleTextView.getText() + "\n" + event.getAddress() + ")";

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });
        } else {
            //Si no hay ninguna ubicación al evento, ocultamos el elemento.
            LinearLayout placeWrapperLayout = (LinearLayout) findViewById(R.id.event_place_wrapper);
            placeWrapperLayout.setVisibility(View.GONE);

            ImageView placeIcon = (ImageView) findViewById(R.id.event_place_icon);
            placeIcon.setVisibility(View.INVISIBLE);
            placeTextView.setVisibility(View.INVISIBLE);
        }


		// The base URL lets relative image and link paths in the body resolve against the server;
		// 320 is the image width passed to the HTML cleanup.
		if (appLanguage.equalsIgnoreCase("ca")) {
			eventBodyWeb.loadDataWithBaseURL(AppUtilites.getPath(), getContentsAsHTML(event.getBody_ca(), 320), "text/html", "UTF-8", "");
		}else if (appLanguage.equalsIgnoreCase("es")) {
			eventBodyWeb.loadDataWithBaseURL(AppUtilites.getPath(), getContentsAsHTML(event.getBody_es(), 320), "text/html", "UTF-8", "");
		}else{
			eventBodyWeb.loadDataWithBaseURL(AppUtilites.getPath(), getContentsAsHTML(event.getBody_es(), 320), "text/html", "UTF-8", "");
		}

		//Establecemos la fecha y hora del evento:

		// Obtenemos la fecha actual
		DateUtils.getDateTimeNow();

		//Desgranamos la fecha de inicio del evento, para poder generar componentes diferentes (día, mes y hora)
		String[] startDateParts = DateUtils.getEventsDate(event.getStart_date());
		// Index 0 is the day and index 1 the month; they are shown as "day" and "/month".
		String startDay = startDateParts[0]; //Tomamos el día de inicio del evento.

		String startMonth = "/" + startDateParts[1]; //Obtenemos el mes en el que se inicia el evento

		String startTime = DateUtils.getEventsTime(event.getStart_date()); //Obtenemos la hora en la que se inicia el evento.

		//Desgranamos la fecha de finalización del evento, para poder generar componentes diferentes (día, mes y hora)
		String[] endDateParts = DateUtils.getEventsDate(event.getEnd_date());
		String endDay = endDateParts[0]; //Tomamos el día de finalización del evento

		String endMonth = "/" + endDateParts[1]; //Obtenemos el mes en el que el evento finaliza

		String endTime = DateUtils.getEventsTime(event.getEnd_date());


		//Establecemos la fecha y hora a la fecha de inicio del evento.
		if ((event.getStart_date()) != null) {
			//Obtenemos los controles TextView para ir estableciendo las fechas y horas correspondientes.
			TextView dateTextView = (TextView) findViewById(R.id.event_start_date);
			TextView dateTextMonthView = (TextView) findViewById(R.id.event_start_month);
			TextView timeTextView = (TextView) findViewById(R.id.event_start_time);

			dateTextView.setText(startDay);
			dateTextMonthView.setText(startMonth);
			timeTextView.setText(startTime);
		}

		//Establecemos la fecha y hora a la fecha de finalización del evento.
		if ((event.getEnd_date()) != null) {
			//Obtenemos los controles TextView para ir estableciendo las fechas y horas correspondientes.
			TextView endDateTextView = (TextView) findViewById(R.id.event_end_date);
			TextView endDateTextMonthView = (TextView) findViewById(R.id.event_end_month);
			TextView endTimeTextView = (TextView) findViewById(R.id.event_end_time);

			endDateTextView.setText(endDay);
			endDateTextMonthView.setText(endMonth);
			endTimeTextView.setText(endTime);

			// When start and end fall on the same day only the start block is shown.
			if (endDay.equalsIgnoreCase(startDay) && endMonth.equalsIgnoreCase(startMonth)) {
				LinearLayout endlayout = (LinearLayout) findViewById(R.id.event_layout_end);
				endlayout.setVisibility(View.GONE);
			}
		}else{
			LinearLayout endlayout = (LinearLayout) findViewById(R.id.event_layout_end);
			endlayout.setVisibility(View.GONE);
		}

		//CODIGO PARA AVISAR AL USUARIO
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");


		// Obtenemos la fecha marcada en el objeto
		Date date = null;
		try {
			date = simpleDate.parse(event.getStart_date());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date != null) {
			long eventTimeInMillis = date.getTime();

			// Cambiamos el valor del calendario a la fecha del evento
			Calendar.getInstance().setTimeInMillis(eventTimeInMillis);
		}

		// Obtenemos la referencia a los checkbox
		CheckBox check1day = (CheckBox) findViewById(R.id.check1day);
		CheckBox check2h = (CheckBox) findViewById(R.id.check2h);
		CheckBox check1h = (CheckBox) findViewById(R.id.check1h);

		// Each reminder key is the event id followed by the reminder type digit; for id 42 this
		// gives "421", "422" and "423". setNotification and removeNotification build the same
		// strings, so the formats must stay in step.
		String key1 = event.getId() + "1";
		String key2 = event.getId() + "2";
		String key3 = event.getId() + "3";

		// Obtenemos las preferencias
		avisos = getSharedPreferences("events", MODE_PRIVATE);

		//Si existe alguna key con el id del evento, entonces se activa el check
		if (!avisos.getString(key1, "").equals("")) {
			check1day.setChecked(true);
		}
		if (!avisos.getString(key2, "").equals("")) {
			check2h.setChecked(true);
		}
		if (!avisos.getString(key3, "").equals("")) {
			check1h.setChecked(true);
		}

		// Kept in a field so shareContent can read it; it holds the permalink of this screen's event.
		shareUrl = AppUtilites.getPath() + event.getPermalink(); //Obtenemos el permalink para compartir

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_items_share, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        int id = item.getItemId();
		if(id == android.R.id.home){
			onBackPressed();
		}
		if (id == R.id.action_share) {
			shareContent();
		}
        return super.onOptionsItemSelected(item);

    }


	@Override
	protected void onNotificationReceivedActions(Bundle extras) {
	}

	@Override
	protected void onEdictNotificationReceivedActions(Bundle extras) {
	}

	@Override
	protected void onIncidenceReceivedActions(Bundle extras) {
	}

	/**
	 * Share button: Content formatted for user browsing.
	 */
	private void shareContent() {
		String defaultMessage = this.getResources().getString(R.string.share_events);
		String shareMessage = null;
		String appLanguage = AppUtilites.getLanguageInUse(getApplicationContext());

		String title = "";

		//Establecemos el título del evento dependiendo del idioma
		if (appLanguage.equalsIgnoreCase("ca")) {
			title = event.getTitle_ca();
		} else if (appLanguage.equalsIgnoreCase("es")) {
			title = event.getTitle_es();
		} else {
			title =event.getTitle_es();
		}

		String datetime = DateUtils.getEventFullDate(event.getStart_date());

		// TITLE, PLACE, DATE, PERMALINK and VIA in the share_events string are placeholder tokens
		// replaced with event data.
		shareMessage = defaultMessage.replace("TITLE", title).replace("PLACE", event.getPlace()).replace("DATE", datetime).replace("PERMALINK", shareUrl).replace("VIA", AppUtilites.shareTextVia);

		Intent i= new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_TEXT, shareMessage);
		i.setType("text/plain");
		startActivity(i);
	}

	/**
	 * Gets the event whose id was passed in the intent.
	 * @return the event stored in the database
	 */
	private Event getEventFromIntent() {
		// The caller must put an int "id_event" extra; EventsListActivity and EventReceiver both
		// use that key.
		int eventId = getIntent().getExtras().getInt("id_event");
		return EventsDatabaseHandler.getInstance(getApplicationContext()).getEvent(eventId);
	}

	/**
	 * Adapt HTML content in order to fit in any screen.
	 * @param originalHtml, code to be parsed
	 * @param imgWidth, image width
	 * @return the cleaned HTML
	 */
	private String getContentsAsHTML(String originalHtml, int imgWidth) {
		return HTML.getCleanHTML(originalHtml, imgWidth);
	}


	/**
	 * Syncs the three checkboxes with the scheduler: a checked box schedules its reminder, an
	 * unchecked one removes it, and a confirmation is always shown.
	 */
	public void avisa(View v) {
		CheckBox check1day = (CheckBox) findViewById(R.id.check1day);
		CheckBox check2h = (CheckBox) findViewById(R.id.check2h);
		CheckBox check1h = (CheckBox) findViewById(R.id.check1h);

		// alarmManager must be set here before setNotification uses it.
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		if (check1day.isChecked()) {
			setNotification(1);
		} else {
			removeNotification(1);
		}
		if (check2h.isChecked()) {
			setNotification(2);
		} else {
			removeNotification(2);
		}
		if (check1h.isChecked()) {
			setNotification(3);
		} else {
			removeNotification(3);
		}

		showAlertDialogAlertSavedSuccessfully();
	}

	/**
	 * Sets notification for one event using the AlarmManager
	 * @param type: (1=1day; 2=2hours; 3=1hour)
	 */
	private void setNotification(int type) {
		Intent myIntent;
		PendingIntent pendingIntent;
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Obtenemos la fecha marcada en el objeto
		Date date = null;
		try {
			// The PendingIntent request code is the numeric form of the key, e.g. "421" becomes
			// 421. Scheduling the same event and type again reuses that code, so only one alarm
			// per reminder is kept.
			String flagType = type + "";
			String toId = event.getId() + flagType;

			//Definimos el intent que se disparará
			myIntent = new Intent(getApplicationContext(), EventReceiver.class);
			// The receiver gets only the event id and has to look the event up itself.
			myIntent.putExtra("id_event", event.getId());

			//El pending intent almacenará el intent para posteriormente disparlo
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        Integer.parseInt(toId),
                        myIntent,
                        PendingIntent.FLAG_MUTABLE);
            } else {

                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        Integer.parseInt(toId),
                        myIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

			// The start date must match "yyyy-MM-dd HH:mm:ss"; on a ParseException nothing is
			// scheduled or stored.
			date = simpleDate.parse(event.getStart_date());

			// Obtenemos una instancia del calendario y la fijamos a la fecha del evento
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			calendar.setTime(date);

			//Sobre la fecha del evento, le restamos un día para que el aviso salte en ese momento
			if (type == 1) {
				calendar.add(Calendar.DAY_OF_MONTH, -1);
			}

			//Sobre la fecha del evento, le restamos dos horas para que el aviso salte en ese momento
			if (type == 2) {
				calendar.add(Calendar.HOUR_OF_DAY, -2);
			}

			//Sobre la fecha del evento, le restamos una hora para que el aviso salte en ese momento
			if (type == 3) {
				calendar.add(Calendar.HOUR_OF_DAY, -1);
			}

			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

			//Añadimos la preferencia de la alarma
			SharedPreferences.Editor editor = avisos.edit();
			// Stored only after the alarm is set, so a checkbox shows as set on the next visit
			// only when scheduling got this far.
			editor.putString(toId, "ON");
			editor.commit();

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to remove the notification by id of event
	 * @param type: (1=1day; 2=2hours; 3=1hour)
	 */
	private void removeNotification(int type) {
		String flagType = type + "";
		String toId = event.getId() + flagType;
		// Uses the same numeric id as the request code in setNotification, e.g. 421.
		int idNotification = Integer.parseInt(toId);

		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		nManager.cancel(idNotification);
		alarmManager.cancel(PendingIntent.getBroadcast(getApplicationContext(), idNotification, new Intent(getApplicationContext(), EventReceiver.class),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

		//Eliminamos las preferencias de la alarma
		SharedPreferences.Editor editor = avisos.edit();
		// Removing the key leaves the checkbox unchecked the next time the event is opened.
		editor.remove(toId);
		editor.commit();
	}

	private void showAlertDialogAlertSavedSuccessfully() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// The dialog cannot be cancelled, so the user has to press OK to close it.
		alertDialog.setCancelable(false);
		alertDialog.setMessage(getResources().getString(R.string.save_alert_message));

		alertDialog.setPositiveButton(getResources().getString(R.string.ok),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

}
