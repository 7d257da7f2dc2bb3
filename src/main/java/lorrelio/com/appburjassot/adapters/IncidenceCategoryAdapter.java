/*
 * Presents IncidenceCategory items as a single-choice list in which each row shows an icon, a name
 * and a radio button. The chosen position is kept only in mSelectedItem, which starts at -1 for no
 * selection. A click on a row or its button stores the clicked position and rebinds every row, and
 * onBindViewHolder checks the button only on the row whose position matches. Callers read
 * mSelectedItem directly, since it is public.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Incidence.IncidenceCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class IncidenceCategoryAdapter extends RecyclerView.Adapter<IncidenceCategoryAdapter.ViewHolder> {

    /**
     * -1 matches no position, so every radio button starts unchecked.
     */
    public int mSelectedItem = -1;
    private Context context;
    private ArrayList<IncidenceCategory> items;

    public IncidenceCategoryAdapter(Context context, ArrayList<IncidenceCategory> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final IncidenceCategory item = items.get(position);

        if(item != null) {
            // The icon URL is getPath() followed directly by the item's icon value, with no
            // separator added.
            String icon = AppUtilites.getPath() + item.getIcon();

            Log.d("DEBUG", "Icon " + icon);

            holder.categoryName.setText(item.getName());
            Picasso.get().load(icon).into(holder.categoryIcon);

            // This is set on every bind, so a recycled row drops a check it had for another
            // position.
            holder.categoryCheckbox.setChecked(position == mSelectedItem);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_incidence_category, parent, false);

        return new ViewHolder(itemView);
    }
    /**
     * The class is non-static so its click listener can write mSelectedItem and call
     * notifyDataSetChanged on the enclosing adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView categoryIcon;

        TextView categoryName;
        RadioButton categoryCheckbox;

        public ViewHolder(View view) {
            super(view);

            categoryIcon = view.findViewById(R.id.incidence_category_icon);
            categoryName = view.findViewById(R.id.incidence_category_title);

            categoryCheckbox = view.findViewById(R.id.incidence_category_checkbox);

            View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position at click time, or -1
                    // (NO_POSITION) while the row is being removed, which clears the choice.
                    // notifyDataSetChanged then rebinds every row, unchecking the old choice and
                    // checking the new one.
                    mSelectedItem = getAdapterPosition();
                    notifyDataSetChanged();
                }
            };
            // The same listener serves the radio button and the whole row, so tapping either one
            // selects the category.
            categoryCheckbox.setOnClickListener(itemClickListener);
            view.setOnClickListener(itemClickListener);
        }
    }
}
