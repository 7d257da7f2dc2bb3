/*
 * Backs a picker dialog in which each row pairs a text label with a drawable resource from a
 * parallel list. The superclass gets the text list, so it decides the row count. getView inflates
 * a custom layout and fills the label and icon by position.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lorrelio.com.appburjassot.R;

public class PhotoPickerAdapter extends ArrayAdapter<String> {

    protected Context context;
    protected List<String> text;
    /**
     * Drawable resource ids that match the text list by index, so it must be at least as long as
     * the text list.
     */
    protected List<Integer> image;
    private View view;

    public PhotoPickerAdapter(Context context, List<String> text, List<Integer> image) {

        // The built-in dialog layout given here is not used for rows, because getView inflates its
        // own layout; the text list sets the count.
        super(context, android.R.layout.select_dialog_item, text);
        this.context = context;
        this.text = text;
        this.image = image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        view = convertView;
        ViewHolder holder;
        LayoutInflater inflater;

        // Views are inflated only when there is no recycled row, and later calls read the holder
        // back from the tag.
        if (view == null) {

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_image_picker, null);

            holder = new ViewHolder();
            holder.textview = (TextView)view.findViewById(R.id.text_image_picker_dialog);
            holder.imatge = (ImageView)view.findViewById(R.id.image_image_picker_dialog);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textview.setText(text.get(position));
        // Reads the resource id at the same index as the label, so the two lists stay paired row
        // by row.
        holder.imatge.setImageResource(image.get(position));
        return view;
    }

    static class ViewHolder {
        TextView textview;
        ImageView imatge;
    }
}
