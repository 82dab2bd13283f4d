/*
 * Shows each Movies entry as a row with its thumbnail, title and year. Row views are inflated once
 * and reused, with a ButterKnife-bound holder kept in each view's tag. Thumbnails load through the
 * caller's Glide RequestManager, with a placeholder while pending.
 */
package com.prinonia.it.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prinonia.it.R;
import com.prinonia.it.model.Movies;

import java.util.ArrayList;

public class ListMovieAdapter extends ArrayAdapter<Movies> {
    private final LayoutInflater inflater;
    private RequestManager requestManager;
    private Context context;
    private ArrayList<Movies> movies;
    /**
     * Both flags start false. When usePlaceholderOnly is true, rows load only place_holder; when
     * hideText is true, getView leaves the title and year views untouched.
     */
    private boolean usePlaceholderOnly;
    private boolean hideText;
    private int layoutRes;

    public ListMovieAdapter(ArrayList<Movies> movies, Context context, RequestManager requestManager, int screenSize) {
        super(context, 0, movies);
        this.movies = movies;
        this.requestManager = requestManager;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every row uses item_movie; the layout does not vary.
        layoutRes = R.layout.item_movie;
    }


    @Override
    public int getCount() {

        // A null list counts as empty, so no row is ever requested.
        return this.movies == null ? 0 : this.movies.size();
    }

    @Nullable
    @Override
    public Movies getItem(int position) {
        return movies.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder itemHolder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            itemHolder = new ViewHolder(convertView);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ViewHolder) convertView.getTag();
        }
        if (!usePlaceholderOnly) {
            // DiskCacheStrategy.ALL keeps both the original and the resized image on disk, so
            // scrolling back to a row reloads it from cache.
            requestManager.load(movies.get(position).getThumb()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.place_holder).into(itemHolder.imgThumb);
        } else {
            requestManager.load(R.drawable.place_holder).into(itemHolder.imgThumb);
        }
        // The year text comes from getYearSplit, not from a raw year field.
        if (!hideText) {
            itemHolder.tvName.setText(movies.get(position).getTitle());
            itemHolder.tvYear.setText(movies.get(position).getYearSplit());
        }
        return convertView;
    }

    /**
     * Caches the three child views of one row; its fields are filled by ButterKnife through the
     * generated binding class.
     */
    static class ViewHolder {
        @BindView(R.id.imgThumb)
        ImageView imgThumb;
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvYear)
        TextView tvYear;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
