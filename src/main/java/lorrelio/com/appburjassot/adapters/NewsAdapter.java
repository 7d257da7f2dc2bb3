/*
 * Shows news entries as cards with a thumbnail, a localized title and a formatted publication
 * date. The title is picked from the Catalan or Spanish field based on
 * AppUtilites.getLanguageInUse. Thumbnails are loaded with Picasso from the app's base path, and a
 * placeholder is used when there is no image or the load fails.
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
import lorrelio.com.appburjassot.models.News.News;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.MyViewHolder> {

    private List<News> items;
    private Context context;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView title;
        private TextView date;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.news_thumbnail);
            title = view.findViewById(R.id.news_title);
            date = view.findViewById(R.id.news_date);
        }
    }

    public NewsAdapter(Context context, List<News> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public NewsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final NewsAdapter.MyViewHolder holder, int position) {

        News news = items.get(position);

        if (news!=null) {

            // The language code decides which translated title is shown.
            String languageInUse = AppUtilites.getLanguageInUse(context);
            if (languageInUse.equals("ca")) {
                holder.title.setText(news.getTitleCa());
            } else if (languageInUse.equals("es")) {
                holder.title.setText(news.getTitleEs());
            } else {
                // Any language other than "ca" or "es" falls back to the Catalan title.
                holder.title.setText(news.getTitleCa());
            }

            // The publish date is formatted with the same converter used for edicts.
            String date = DateUtils.convertToEdictDate(news.getPublishAt());
            holder.date.setText(date);

            String newsImage = news.getThumbnail();
            // A null value, the literal text "null" or an empty string all mean there is no
            // thumbnail, so the placeholder is shown right away.
            if (newsImage == null || newsImage.equals("null") || newsImage.isEmpty()) {
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .into(holder.thumbnail);
            } else {
                String path = AppUtilites.getPath();
                // The base path and the image value are joined directly, with no separator between
                // them.
                String newsThumbnail = path + newsImage;
                Picasso.get()
                        .load(newsThumbnail)
                        .error(R.drawable.placeholder)
                        .into(holder.thumbnail);
            }
        }
    }

    @Override
    public int getItemCount() {
        return  items.size();
    }

}
