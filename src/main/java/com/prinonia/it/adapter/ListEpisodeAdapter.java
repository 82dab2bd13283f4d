/*
 * Renders a numbered list of Episode rows. Each row shows the name with its 1-based position, the
 * overview and the date in bundled fonts, plus a Glide-loaded thumbnail. Recently watched episodes
 * with a known duration also get a progress bar, and watched ones get a mark. Row views are
 * inflated once and reused, with a ButterKnife-bound ViewHolder kept in the view tag. Both
 * typefaces are loaded once in the constructor and applied on every bind.
 */
package com.prinonia.it.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.prinonia.it.R;
import com.prinonia.it.model.Episode;

import java.util.ArrayList;

public class ListEpisodeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private RequestManager requestManager;
    private Context context;
    private ArrayList<Episode> episodes;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    /**
     * When true, rows load the fixed place_holder drawable instead of each episode's thumbnail; it
     * starts false.
     */
    private boolean usePlaceholderOnly = false;

    public ListEpisodeAdapter(ArrayList<Episode> episodes, Context context, RequestManager requestManager) {
        this.episodes = episodes;
        this.requestManager = requestManager;
        this.context = context;

        // Fonts are resolved once here instead of on every getView call.
        regularTypeface = ResourcesCompat.getFont(context, R.font.poppins_regular);
        boldTypeface = ResourcesCompat.getFont(context, R.font.poppins_bold);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.episodes.size();
    }

    @Nullable
    @Override
    public Episode getItem(int position) {
        return episodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListEpisodeAdapter.ViewHolder itemHolder;
        // Inflation and ButterKnife binding happen only for a fresh row; a reused row gets its
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_episode, parent, false);
            itemHolder = new ListEpisodeAdapter.ViewHolder(convertView);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ListEpisodeAdapter.ViewHolder) convertView.getTag();
        }
        if (!usePlaceholderOnly) {
            // The same drawable serves as placeholder and error image, so a failed load still
            // leaves a placeholder. Both listener callbacks return false, so Glide still sets the
            // image itself. dontTransform and dontAnimate show the image as decoded, with no
            // fade-in.
            requestManager.load(episodes.get(position).getThumb()).placeholder(R.drawable.episode_placeholder).error(R.drawable.episode_placeholder).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Once a thumbnail has loaded, the view stretches it with FIT_XY to fill the
                    // thumbnail view.
                    if (itemHolder.imgThumb != null)
                        itemHolder.imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);
                    return false;
                }
            }).diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate().dontTransform().into(itemHolder.imgThumb);
        } else {
            requestManager.load(R.drawable.place_holder).into(itemHolder.imgThumb);
        }
        // Fonts are set again on every bind, so reused rows get them too.
        itemHolder.tvName.setTypeface(boldTypeface);
        itemHolder.tvContent.setTypeface(regularTypeface);
        itemHolder.tvDate.setTypeface(regularTypeface);
        Episode episode = episodes.get(position);
        if (episode != null) {

            // The number is the position plus one, followed by two spaces: position 0 with the
            // name "Pilot" shows "1.  Pilot".
            itemHolder.tvName.setText((position + 1) + ".  " + episode.getName());

            if (episode.isRecent()) {
                // The bar appears only for a recent episode whose duration is non-zero, and its
                // progress is the episode's getPercent value, e.g. 40 sets the bar to 40.
                if (episode.getDuration() != 0) {
                    itemHolder.recentProgress.setVisibility(View.VISIBLE);
                    int percent = episode.getPercent();
                    itemHolder.recentProgress.setProgress(percent);

                } else {
                    itemHolder.recentProgress.setVisibility(View.GONE);
                }
            } else {
                // Each branch sets the visibility explicitly, so a reused row never keeps the bar
                // from the episode it showed before.
                itemHolder.recentProgress.setVisibility(View.GONE);
            }
            // The watched mark is likewise set both ways, for the same reuse reason.
            if (episode.isWatched()) {
                itemHolder.imgMark.setVisibility(View.VISIBLE);
            } else {
                itemHolder.imgMark.setVisibility(View.GONE);
            }

            itemHolder.tvContent.setText(episode.getOverview());
            itemHolder.tvDate.setText(episode.getDate());
        }
        return convertView;
    }

    /**
     * The fields are package-private so the generated ListEpisodeAdapter$ViewHolder_ViewBinding
     * can assign them.
     */
    static class ViewHolder {
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvContent)
        TextView tvContent;
        @BindView(R.id.tvDate)
        TextView tvDate;
        @BindView(R.id.percent)
        ProgressBar recentProgress;
        @BindView(R.id.mark)
        ImageView imgMark;
        @BindView(R.id.imgThumb)
        ImageView imgThumb;

        public ViewHolder(View view) {
            // Fills every @BindView field from the row view; a missing id fails here, at row
            // creation.
            ButterKnife.bind(this, view);
        }
    }

}
