/*
 * Fills one list row per CalendarData entry: each row shows a thumbnail, a name, an airing time
 * and a season/episode label. The label and time come from the entry itself, while the name and
 * the thumbnail come from its attached Movies object, loaded through the caller's Glide
 * RequestManager. Row views are inflated once and then reused, with their child views cached in a
 * holder kept in the view's tag.
 */
package com.prinonia.it.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prinonia.it.R;
import com.prinonia.it.model.CalendarData;
import com.prinonia.it.model.Movies;

import java.util.ArrayList;

public class CalendarAdapter extends ArrayAdapter<CalendarData> {
    private final LayoutInflater inflater;
    private RequestManager requestManager;
    private Context context;
    private ArrayList<CalendarData> calendars;
    /**
     * Layout inflated for every new row; it is set once in the constructor, so every row in this
     * adapter uses item_calendar.
     */
    private int layoutRes;

    public CalendarAdapter(ArrayList<CalendarData> calendars, Context context, RequestManager requestManager, int screenSize) {
        super(context, 0, calendars);
        this.calendars = calendars;
        this.requestManager = requestManager;
        this.context = context;
        // The inflater is fetched once from the context's system service and reused for every row
        // created in getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes = R.layout.item_calendar;
    }

    @Override
    public int getCount() {
        // Counts the same list that getView indexes, so every position handed to getView falls
        // inside it.
        return this.calendars.size();
    }

    @Nullable
    @Override
    public CalendarData getItem(int position) {
        return calendars.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarViewHolder itemHolder;
        // A null convertView means no row can be reused: the layout is inflated and its views are
        // looked up once, then stored in the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);

            itemHolder = new CalendarViewHolder();
            itemHolder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            itemHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            itemHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            itemHolder.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (CalendarViewHolder) convertView.getTag();
        }
        CalendarData entry = calendars.get(position);
        // Builds the label from the entry's numbers, e.g. season 2, episode 5 gives "S2 - E5".
        itemHolder.tvInfo.setText("S" + entry.getSeason() + " - E" + entry.getEpisode());
        itemHolder.tvTime.setText(entry.getTime());

        Movies movie = entry.getMovies();
        // With no movie, the thumbnail and name are cleared, so a recycled row shows no other
        // show's image and title.
        if (movie != null) {
            // The placeholder shows until the thumbnail arrives; DiskCacheStrategy.ALL keeps the
            // downloaded image on disk for later binds.
            requestManager.load(movie.getThumb()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.place_holder).into(itemHolder.thumb);
            itemHolder.tvName.setText(movie.getTitle());
        } else {
            requestManager.clear(itemHolder.thumb);
            itemHolder.thumb.setImageResource(R.drawable.place_holder);
            itemHolder.tvName.setText("");
        }
        return convertView;
    }


    /**
     * Holds the four child views of one row so a recycled row can be rebound without new lookups.
     */
    static class CalendarViewHolder {
        private ImageView thumb;
        private TextView tvName;
        private TextView tvInfo;
        private TextView tvTime;
    }
}
