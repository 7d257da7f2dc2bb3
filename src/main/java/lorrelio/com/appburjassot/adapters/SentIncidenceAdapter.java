/*
 * Binds a list of Incidence records into RecyclerView rows built from the item_incidence layout.
 * The adapter keeps the caller's list and a Context. onCreateViewHolder inflates a row and caches
 * its seven views in MyViewHolder, and onBindViewHolder fills them for one position. Status codes
 * pick a label and an icon from resources, and the creation date is reformatted through DateUtils.
 * The thumbnail is loaded by Picasso with a circular transform, falling back to a bundled
 * placeholder.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Incidence.Incidence;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.picasso.CircleTransform;

public class SentIncidenceAdapter extends RecyclerView.Adapter<SentIncidenceAdapter.MyViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, so binding and getItemCount read the caller's list directly
     * and see its later changes once the adapter is notified.
     */
    private List<Incidence> items;


    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView category;
        private TextView address;
        private TextView date;
        private TextView status;
        private TextView code;
        private ImageView image;
        private ImageView statusImage;

        /**
         * Looks up each child view once per inflated row, so rebinding a recycled row needs no
         * further findViewById calls.
         */
        public MyViewHolder(View view) {
            super(view);

            category = (TextView) view.findViewById(R.id.incidence_text_category);
            address = (TextView) view.findViewById(R.id.incidence_text_address);
            date = (TextView) view.findViewById(R.id.incidence_text_date);
            status = (TextView) view.findViewById(R.id.incidence_text_status);
            code = (TextView) view.findViewById(R.id.incidence_text_cod);
            image = (ImageView) view.findViewById(R.id.incidence_image);
            statusImage = (ImageView) view.findViewById(R.id.incidence_status_image);
        }
    }


    public SentIncidenceAdapter(Context context, List<Incidence> passedItems) {
        this.context = context;
        this.items = passedItems;
    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_incidence, parent, false);
        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        Incidence incidence = this.items.get(position);
        // A null entry leaves the row untouched, so a recycled row keeps whatever its previous
        // binding put into it.
        if (null == incidence) {
            return;
        }
        holder.category.setText(incidence.getCategory() + " - " + incidence.getSubcategory());
        holder.address.setText(incidence.getAddress());
        String date = DateUtils.convertFromPointsFormat(incidence.getCreation_date());
        holder.date.setText(date);

        // Status 0, 1 and 2 each have their own label and icon; any other value takes the default
        // branch, which shows the same pending label and icon as 0.
        int status = incidence.getStatus();
        int substatus = incidence.getSubstatus();
        String statusText = "";
        switch (status) {
            case 0:
                statusText = context.getResources().getString(R.string.incidence_status_pending);
                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_incidence_pending));
                break;
            case 1:
                statusText = context.getResources().getString(R.string.incidence_status_processing);
                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_incidence_progress));
                break;
            case 2:
                // Under status 2 only substatus 10 and 20 set a label; any other substatus keeps
                // the empty string while still showing the closed icon.
                if (substatus == 10) {
                    statusText = context.getResources().getString(R.string.incidence_status_closed);
                }
                if (substatus == 20) {
                    statusText = context.getResources().getString(R.string.incidence_status_processed);
                }
                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_incidence_closed));
                break;
            default:
                statusText = context.getResources().getString(R.string.incidence_status_pending);
                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_incidence_pending));
                break;
        }
        holder.status.setText(statusText);
        // Concatenating with an empty string turns the code into text, so setText takes the
        // CharSequence overload instead of treating the number as a resource id.
        holder.code.setText("" + incidence.getCod());

        // A null, empty or literal "null" thumbnail counts as missing; otherwise it is appended to
        // the base path with no separator added, unlike the store adapters.
        if (null != incidence.getThumbnail() && incidence.getThumbnail().length() > 0 && !incidence.getThumbnail().equals("null")) {
            String url = AppUtilites.getPath() + incidence.getThumbnail();
            Picasso.get().load(url).transform(new CircleTransform()).into(holder.image);
        } else {
            Picasso.get().load(R.drawable.placeholder).transform(new CircleTransform()).into(holder.image);
        }


    }


    @Override
    public int getItemCount() {
        return items.size();
    }
}
