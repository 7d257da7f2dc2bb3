/*
 * Lists events in a RecyclerView that mixes two kinds of rows: items whose getIsHeader is true
 * become one-line header rows, and the rest become full event rows with a type, start and end
 * day/month/time, and a thumbnail. getItemViewType maps each item to 1 or 0, onCreateViewHolder
 * inflates item_event_header or item_event to match, and onBindViewHolder casts the holder back to
 * the matching class before filling it. DateUtils splits start and end values into day, month and
 * time. The end block is hidden when the end is missing or falls on the start day, and the start
 * and end colours swap depending on whether the start is still in the future.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Events.Event;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;

/**
 * The adapter is typed on the base ViewHolder because it hands out two unrelated holder classes.
 */
public class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView type;
        private TextView startDate;
        private TextView startMonth;
        private TextView startTime;
        private TextView endDate;
        private TextView endMonth;
        private TextView endTime;
        /**
         * Container of the whole end block; hiding it hides the end day, month and time at once.
         */
        private LinearLayout eventEnd;

        public MyViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.event_title);
            type = view.findViewById(R.id.event_type);
            startDate = view.findViewById(R.id.event_start_date);
            startMonth = view.findViewById(R.id.event_start_month);
            startTime = view.findViewById(R.id.event_start_time);
            endDate = view.findViewById(R.id.event_end_date);
            endMonth = view.findViewById(R.id.event_end_month);
            endTime = view.findViewById(R.id.event_end_time);

            thumbnail = view.findViewById(R.id.event_thumbnail);

            eventEnd = view.findViewById(R.id.event_layout_end);
        }
    }

    /**
     * Header rows carry only a title, found through the event_title id inside item_event_header.
     */
    public static class EventHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        public EventHeaderViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.event_title);
        }
    }

    private Context context;
    private List<Event> items;

    public EventsAdapter(Context context, List<Event> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 0 means an event row and 1 a header. onCreateViewHolder and onBindViewHolder branch on these
     * same values, so all three methods must stay in step.
     */
    @Override
    public int getItemViewType(int position) {
        if(items.get(position).getIsHeader())
            return 1;
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder built this holder from the same
        // getItemViewType value.
        if(getItemViewType(position) == 0) {
            final Event item = items.get(position);

            MyViewHolder newHolder = (MyViewHolder)holder;

            // A null entry skips binding and leaves the recycled row as it was.
            if(item != null) {
                String lang = AppUtilites.getLanguageInUse(context);

                // Title and type switch together: only "es" selects the _es pair, and "ca" or any
                // other language shows the _ca pair.
                if(lang.equals("ca")) {
                    newHolder.title.setText(item.getTitle_ca());
                    newHolder.type.setText(item.getType_ca());
                }
                else if(lang.equals("es")) {
                    newHolder.title.setText(item.getTitle_es());
                    newHolder.type.setText(item.getType_es());
                }
                else {
                    newHolder.title.setText(item.getTitle_ca());
                    newHolder.type.setText(item.getType_ca());
                }

                // With no start date, startDate stays empty, so an end date is shown.
                String[] startDate = {"", ""};
                String startTime = "";

                if(item.getStart_date() != null) {
                    // getEventsDate returns {day, month}, shown as the day and "/" + month. If it
                    // returned {"7", "3"}, the row would read 7 and /3.
                    startDate = DateUtils.getEventsDate(item.getStart_date());
                    startTime = DateUtils.getEventsTime(item.getStart_date());

                    newHolder.startDate.setText(startDate[0]);
                    newHolder.startMonth.setText("/" + startDate[1]);
                    newHolder.startTime.setText(startTime);
                }

                if(item.getEnd_date() != null) {

                    // The end date goes through the same split, so the same-day check below
                    // compares like with like.
                    String[] endDate = DateUtils.getEventsDate(item.getEnd_date());
                    String endTime = DateUtils.getEventsTime(item.getEnd_date());

                    // The end date has content and it must be displayed
                    newHolder.endDate.setText(endDate[0]);
                    newHolder.endMonth.setText("/" + endDate[1]);
                    newHolder.endTime.setText(endTime);

                    // The block is made visible first because a recycled row may have had it
                    // hidden; the check below can still hide it.
                    newHolder.eventEnd.setVisibility(View.VISIBLE);

                    /*
                     * If End date is the same day as Start date, don't display End date
                     * */
                    if(endDate[0].equalsIgnoreCase(startDate[0]) && endDate[1].equalsIgnoreCase(startDate[1])) {
                        // The end date has content but it is on the same day as start date, so don't display it
                        newHolder.eventEnd.setVisibility(View.GONE);
                    }

                } else /*There is no End date*/ {
                    newHolder.endDate.setText(startDate[0]);
                    newHolder.endMonth.setText("/" + startDate[0]);
                    newHolder.endTime.setText(startTime);

                    // With no end date the block is hidden, so the values just written to the end
                    // views are not seen.
                    newHolder.eventEnd.setVisibility(View.GONE);
                }

                /*
                * Events "Starting at" dates are painted
                * different if time has passed or not
                * */
                try {
                    // The start date is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default
                    // time zone; with no start date, the event is painted as started.
                    Calendar calendar = Calendar.getInstance();
                    if(item.getStart_date() != null) {
                        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .parse(item.getStart_date()));
                    }

                    // calendar now holds either the parsed start or, with no start date, the
                    // moment getInstance was called.
                    Date startDateEvent = new Date(calendar.getTimeInMillis());

                    Date now = new Date(Calendar.getInstance().getTimeInMillis());

                    // If now is before the start, the event is upcoming: the start fields take
                    // event_dates_before and the end fields event_dates_after. Once the start has
                    // passed, the two colours swap. For example, an event starting tomorrow at
                    // 10:00 paints its start in event_dates_before.
                    if(now.compareTo(startDateEvent) < 0) {
                        newHolder.startDate.setTextColor(context.getResources().getColor(R.color.event_dates_before));
                        newHolder.startMonth.setTextColor(context.getResources().getColor(R.color.event_dates_before));
                        newHolder.startTime.setTextColor(context.getResources().getColor(R.color.event_dates_before));

                        newHolder.endDate.setTextColor(context.getResources().getColor(R.color.event_dates_after));
                        newHolder.endMonth.setTextColor(context.getResources().getColor(R.color.event_dates_after));
                        newHolder.endTime.setTextColor(context.getResources().getColor(R.color.event_dates_after));
                    } else {
                        newHolder.startDate.setTextColor(context.getResources().getColor(R.color.event_dates_after));
                        newHolder.startMonth.setTextColor(context.getResources().getColor(R.color.event_dates_after));
                        newHolder.startTime.setTextColor(context.getResources().getColor(R.color.event_dates_after));

                        newHolder.endDate.setTextColor(context.getResources().getColor(R.color.event_dates_before));
                        newHolder.endMonth.setTextColor(context.getResources().getColor(R.color.event_dates_before));
                        newHolder.endTime.setTextColor(context.getResources().getColor(R.color.event_dates_before));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String thumbnailPath = item.getThumbnail();

                // The literal text "null" counts as no thumbnail, like null or an empty string.
                if (thumbnailPath == null || thumbnailPath.equals("null") || thumbnailPath.isEmpty()) {
                    /*
                     * Item has no thumbnail
                     * */
                    Picasso.get().load(R.drawable.placeholder).into(newHolder.thumbnail);

                } else {
                    // No separator is added: a thumbnail "/ev/2.jpg" loads getPath() +
                    // "/ev/2.jpg". A failed download shows the placeholder.
                    thumbnailPath = AppUtilites.getPath() + thumbnailPath;

                    Picasso.get()
                            .load(thumbnailPath)
                            .error(R.drawable.placeholder)
                            .into(newHolder.thumbnail);
                }
            }
        }

        // Header rows set only a localized title; they have no dates, type or image.
        if(getItemViewType(position) == 1) {
            final Event header = items.get(position);

            EventHeaderViewHolder newHolder = (EventHeaderViewHolder)holder;

            if(header != null) {
                String lang = AppUtilites.getLanguageInUse(context);

                if(lang.equals("ca")) {
                    newHolder.title.setText(header.getTitle_ca());
                }
                else if(lang.equals("es")) {
                    newHolder.title.setText(header.getTitle_es());
                }
                else {
                    newHolder.title.setText(header.getTitle_ca());
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any viewType other than 0 gets a header row; this matches getItemViewType, which returns
        // only 0 or 1.
        if(viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_event, parent, false);

            return new MyViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_event_header, parent, false);

            return new EventHeaderViewHolder(itemView);
        }
    }
}
