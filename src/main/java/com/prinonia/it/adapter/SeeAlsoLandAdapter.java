/*
 * Shows Movies entries in a row layout for related titles, and getView binds only the image. An
 * entry whose id is -111 gets the fixed "see all" drawable; other entries get either the
 * placeholder, when posters are hidden, or their thumbnail loaded through Glide. Row views are
 * inflated once and reused through a ButterKnife-bound holder kept in each view's tag. The hide
 * flags are fixed at construction.
 */
package com.prinonia.it.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.prinonia.it.R;
import com.prinonia.it.model.Movies;

import java.util.ArrayList;

public class SeeAlsoLandAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private RequestManager requestManager;
    private Context context;
    private ArrayList<Movies> movies;
    /**
     * When true, ordinary entries show place_holder instead of loading their thumbnail; the
     * see-all entry is unaffected.
     */
    private boolean hidePoster;
    private boolean hideTitle;
    private int layoutRes;


    public SeeAlsoLandAdapter(ArrayList<Movies> movies, Context context, RequestManager requestManager,
                              boolean isHidePoster, boolean isHideTitle) {
        this.movies = movies;
        this.requestManager = requestManager;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hidePoster = isHidePoster;
        hideTitle = isHideTitle;
        // Every row uses item_movie_land, set once here.
        layoutRes = R.layout.item_movie_land;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return this.movies == null ? 0 : this.movies.size();
    }

    @Nullable
    @Override
    public Movies getItem(int position) {
        return movies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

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

        // The entry is read once per bind and must be non-null, since getId is called on it next.
        final Movies entry = this.movies.get(position);
        // The id check comes before the hidePoster test, so an entry with id -111 at any position
        // shows see_all even when posters are hidden.
        if (entry.getId() == -111) {// "see all" entry
            requestManager.load(R.drawable.see_all).diskCacheStrategy(DiskCacheStrategy.ALL).into(itemHolder.imgThumb);

        } else {
            if (hidePoster) {
                requestManager.load(R.drawable.place_holder).into(itemHolder.imgThumb);
            } else {
                // The listener returns false from both callbacks, so Glide still sets the drawable
                // itself. A successful load switches the view to FIT_XY, stretching the poster to
                // fill it.
                requestManager.load(entry.getThumb()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.place_holder).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        itemHolder.imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(itemHolder.imgThumb);
            }

        }
        return convertView;
    }


    /**
     * Public and static, so it can be created and bound without an adapter instance; its fields
     * are filled by the generated binding class.
     */
    public static class ViewHolder {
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
