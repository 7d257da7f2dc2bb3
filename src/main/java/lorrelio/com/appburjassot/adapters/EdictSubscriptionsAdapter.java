/*
 * Shows each EdictCategory as a checkbox row labelled with its localized name, and writes every
 * toggle back into the category object, so the list itself records the user's choices.
 * onBindViewHolder sets the box from isChecked before attaching a listener that calls check or
 * unCheck on the list entry. getCategories hands that same list back, so a caller can read which
 * categories are checked.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Edicts.EdictCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class EdictSubscriptionsAdapter extends RecyclerView.Adapter<EdictSubscriptionsAdapter.MyViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        CheckBox categoryName;

        public MyViewHolder(View view) {
            super(view);

            categoryName = view.findViewById(R.id.edict_category_checkbox);
        }
    }

    private Context context;
    private ArrayList<EdictCategory> items;

    public EdictSubscriptionsAdapter(Context context, ArrayList<EdictCategory> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // A null entry skips binding and leaves the recycled checkbox as it was.
        EdictCategory item = items.get(position);

        if(item != null) {
            // Only "es" selects name_es; "ca" and any other language show name_ca.
            String lang = AppUtilites.getLanguageInUse(context);

            if(lang.equals("ca"))
                holder.categoryName.setText(item.getName_ca());
            else if(lang.equals("es"))
                holder.categoryName.setText(item.getName_es());
            else
                holder.categoryName.setText(item.getName_ca());

            // Drop the listener of a recycled holder so it doesn't fire for its old position
            holder.categoryName.setOnCheckedChangeListener(null);

            // The box is set while no listener is attached, so restoring the stored state does not
            // itself call check or unCheck.
            if(item.isChecked())
                holder.categoryName.setChecked(true);
            else
                holder.categoryName.setChecked(false);

            // A toggle flips the stored state of the list entry at the bound position. Nothing
            // else is updated, so the change stays in the list until a caller reads it through
            // getCategories.
            holder.categoryName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        items.get(position).check();
                    else
                        items.get(position).unCheck();
                }
            });
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_edict_subscription, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Returns the adapter's own list, not a copy, so it reflects every toggle made so far.
     */
    public ArrayList<EdictCategory> getCategories() {
        return this.items;
    }
}
