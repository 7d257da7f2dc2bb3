/*
 * Shows a list of incidence subcategories, each as a row with an icon, a name and a radio button,
 * and lets the user pick one at a time. The adapter keeps the chosen row's position in
 * mSelectedItem, and callers can read that public field. A tap on the row or on its radio button
 * sets the field and redraws every row. Each bind then checks only the radio whose position
 * matches. Icons are loaded with Picasso from AppUtilites.getPath() followed by the subcategory's
 * icon value.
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

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Incidence.IncidenceSubCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class IncidenceSubCategoryAdapter extends RecyclerView.Adapter<IncidenceSubCategoryAdapter.ViewHolder> {

    private ArrayList<IncidenceSubCategory> items;
    private Context context;

    /**
     * Adapter position of the chosen row, where -1 means nothing is picked yet. For example,
     * tapping row 2 after row 0 sets this to 2, and on the next bind row 0 is unchecked and row 2
     * is checked.
     */
    public int mSelectedItem = -1;

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView categoryIcon;
        TextView categoryName;
        RadioButton categoryCheckbox;

        public ViewHolder(View view) {
            super(view);

            categoryIcon = view.findViewById(R.id.incidence_category_icon);
            categoryName = view.findViewById(R.id.incidence_category_title);
            categoryCheckbox = view.findViewById(R.id.incidence_category_checkbox);

            // One listener serves both the radio button and the whole row, so either tap selects
            // the same position.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getAdapterPosition() can return RecyclerView.NO_POSITION (-1) while the row
                    // is being laid out, which leaves no row checked.
                    mSelectedItem = getAdapterPosition();
                    // A full refresh is used because the old selection can be any row, and every
                    // row has to be rebound so that its radio is cleared.
                    notifyDataSetChanged();

                }
            };

            categoryCheckbox.setOnClickListener(clickListener);
            view.setOnClickListener(clickListener);
        }
    }

    public IncidenceSubCategoryAdapter(Context context, ArrayList<IncidenceSubCategory> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public IncidenceSubCategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_incidence_subcategory, parent, false);

        return new IncidenceSubCategoryAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final IncidenceSubCategoryAdapter.ViewHolder holder, int position) {

        IncidenceSubCategory category = items.get(position);

        if (category!=null) {
            String path = AppUtilites.getPath();
            String icon = category.getIcon();
            // The base path and the icon value are joined directly, with no separator between
            // them.
            String categoryIcon = path + icon;

            Log.d("DEBUG", "Icon " + categoryIcon);

            Picasso.get().load(categoryIcon).into(holder.categoryIcon);

            holder.categoryName.setText(category.getName());
            // The checked state is set on every bind because holders are recycled; without it a
            // reused row would keep the radio state of another position.
            holder.categoryCheckbox.setChecked(position == mSelectedItem);
        }
    }

    @Override
    public int getItemCount() {
        return  items.size();
    }

}
