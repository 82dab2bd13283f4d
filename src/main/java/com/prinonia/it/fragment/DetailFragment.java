package com.prinonia.it.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prinonia.it.DetailActivity;
import com.prinonia.it.LinkActivity;
import com.prinonia.it.R;
import com.prinonia.it.adapter.ListEpisodeAdapter;
import com.prinonia.it.adapter.SeeAlsoLandAdapter;
import com.prinonia.it.model.Episode;
import com.prinonia.it.model.MovieInfo;
import com.prinonia.it.model.Movies;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import unnamed.HttpClient;

/**
 * A title's pages: overview (cover, year, overview, Watch for a movie), seasons (a show's season
 * choice and its episodes) and see also (similar titles). In the TV layout one fragment shows one
 * page (argument "page", the tab index of DetailActivity); moving to another page shows another
 * fragment through DetailActivity.showFragmentWithTag. DetailPhoneFragment shows all pages.
 */
public class DetailFragment extends Fragment {

    /**
     * Page kinds, not tab indexes; kindOfPage maps a tab index to one of these.
     */
    private static final int OVERVIEW = 0;
    private static final int SEASONS = 1;
    private static final int SEE_ALSO = 2;

    /** Similar titles shown before the "see all" entry; the rest come on its tap. */
    private static final int SEE_ALSO_FIRST = 9;

    private int page;
    private int movieType;
    private long movieId;
    private String movieTitle;
    private String movieOverview;
    private String movieYear;
    private String movieThumb;
    private String movieCover;

    private View overviewPage, seasonsPage, seeAlsoPage;
    private ImageView imgCover;
    private TextView tvYear, tvOverview;
    private Button btnWatch;
    private Spinner spSeason;
    private LinearLayout llEpisodes, llSeeAlso;

    private final ArrayList<Integer> seasonNumbers = new ArrayList<>();
    private final ArrayList<Episode> episodes = new ArrayList<>();
    private final ArrayList<Movies> similar = new ArrayList<>();
    /**
     * -1 until a season is chosen. It is set when a load starts, so choosing the same season again
     * does not reload it.
     */
    private int currentSeason = -1;
    /**
     * Requests in flight; the loading view is hidden when this reaches zero.
     */
    private int pendingRequests;

    private Disposable showRequest, seasonRequest, similarRequest;

    public static DetailFragment newInstance() {
        return new DetailFragment();
    }

    /**
     * Opens the title in DetailActivity with the extras it reads.
     */
    public static void openDetail(Context context, Movies movie) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("movie_type", movie.getType());
        intent.putExtra("movie_id", movie.getId());
        intent.putExtra("movie_title", movie.getTitle());
        intent.putExtra("movie_overview", movie.getOverview());
        intent.putExtra("movie_year", movie.getYearSplit());
        intent.putExtra("movie_thumb", movie.getThumb());
        intent.putExtra("movie_cover", movie.getCover());
        context.startActivity(intent);
    }

    /**
     * False: one page at a time (TV). DetailPhoneFragment shows them all.
     */
    protected boolean showsAllPages() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Arguments must be set. A missing page means overview.
        page = args.getInt("page", 0);
        movieType = args.getInt("movie_type", 0);
        movieId = args.getLong("movie_id", 0);
        movieTitle = args.getString("movie_title");
        movieOverview = args.getString("movie_overview");
        movieYear = args.getString("movie_year");
        movieThumb = args.getString("movie_thumb");
        movieCover = args.getString("movie_cover");

        overviewPage = view.findViewById(R.id.vOverview);
        seasonsPage = view.findViewById(R.id.vSeasons);
        seeAlsoPage = view.findViewById(R.id.vSeeAlso);
        imgCover = view.findViewById(R.id.imgCover);
        tvYear = view.findViewById(R.id.tvYear);
        tvOverview = view.findViewById(R.id.tvOverview);
        btnWatch = view.findViewById(R.id.btnWatch);
        spSeason = view.findViewById(R.id.spSeason);
        llEpisodes = view.findViewById(R.id.llEpisodes);
        llSeeAlso = view.findViewById(R.id.llSeeAlso);

        matchHeaderLabels();
        setupOverview();

        // 1 marks a show.
        boolean isShow = movieType == 1;
        boolean all = showsAllPages();
        int kind = kindOfPage(page);
        overviewPage.setVisibility(all || kind == OVERVIEW ? View.VISIBLE : View.GONE);
        // In the all-pages layout a movie has no seasons page. In one-page mode kindOfPage gives
        // SEASONS only for a show.
        seasonsPage.setVisibility((all && isShow) || kind == SEASONS ? View.VISIBLE : View.GONE);
        seeAlsoPage.setVisibility(all || kind == SEE_ALSO ? View.VISIBLE : View.GONE);

        if (isShow && (all || kind == SEASONS)) {
            loadSeasons();
        }
        if (all || kind == SEE_ALSO) {
            loadSimilar();
        }
        // Nothing was requested, e.g. a TV overview page, so loading is hidden now. Otherwise
        // endRequest hides it.
        if (pendingRequests == 0) {
            hideLoading();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops answers that would reach views which are gone after onDestroyView.
        if (showRequest != null) showRequest.dispose();
        if (seasonRequest != null) seasonRequest.dispose();
        if (similarRequest != null) similarRequest.dispose();
    }

    /**
     * Page index to page kind: a show has overview, seasons, see also; a movie overview, see also.
     */
    private int kindOfPage(int index) {
        // Negative indexes count as overview. A show maps 1 to seasons and 2 to see also; a movie
        // maps every index from 1 up to see also.
        if (index <= 0) {
            return OVERVIEW;
        }
        if (movieType == 1) {
            return index == 1 ? SEASONS : SEE_ALSO;
        }
        return SEE_ALSO;
    }

    private int pageCount() {
        // Matches kindOfPage: a show has 3 pages, a movie 2.
        return movieType == 1 ? 3 : 2;
    }

    private View pageView(int kind) {
        if (kind == SEASONS) {
            return seasonsPage;
        }
        return kind == SEE_ALSO ? seeAlsoPage : overviewPage;
    }

    /**
     * The header's words for the watched and collection buttons follow their buttons, which
     * DetailActivity shows or hides before this fragment exists.
     */
    private void matchHeaderLabels() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        matchLabel(activity.findViewById(R.id.imgWatched), activity.findViewById(R.id.tvWatchedLabel));
        matchLabel(activity.findViewById(R.id.imgCollection), activity.findViewById(R.id.tvCollectionLabel));
    }

    private void matchLabel(View button, View label) {
        if (button != null && label != null) {
            label.setVisibility(button.getVisibility());
        }
    }

    private void setupOverview() {
        Glide.with(this).load(movieCover).placeholder(R.drawable.place_holder).into(imgCover);
        tvYear.setText(movieYear);
        tvOverview.setText(movieOverview);
        if (movieType == 0) {
            btnWatch.setVisibility(View.VISIBLE);
            btnWatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLinks(null);
                }
            });
        } else {
            btnWatch.setVisibility(View.GONE);
        }
    }

    private void startRequest() {
        pendingRequests++;
    }

    /**
     * The loading view goes once every request of this fragment has answered.
     */
    private void endRequest() {
        pendingRequests--;
        // Clamped at zero so an extra endRequest cannot leave the count negative and throw off
        // later counting.
        if (pendingRequests <= 0) {
            pendingRequests = 0;
            hideLoading();
        }
    }

    private void hideLoading() {
        // Only DetailActivity has a loading view to hide; other hosts are left alone.
        if (getActivity() instanceof DetailActivity) {
            ((DetailActivity) getActivity()).hideLoading();
        }
    }

    /**
     * The show's seasons fill the season choice; the first real season (number 1 and up, else the
     * first listed) is loaded at once.
     */
    private void loadSeasons() {
        startRequest();
        showRequest = HttpClient.getShow(movieId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> {
                    ArrayList<String> names = new ArrayList<>();
                    seasonNumbers.clear();
                    JsonElement seasons = json.getAsJsonObject().get("seasons");
                    if (seasons != null && seasons.isJsonArray()) {
                        for (JsonElement element : seasons.getAsJsonArray()) {
                            JsonObject season = element.getAsJsonObject();
                            int number = season.get("season_number").getAsInt();
                            JsonElement name = season.get("name");
                            seasonNumbers.add(number);
                            // A missing or JSON-null name falls back to "Season <number>", e.g.
                            // "Season 3".
                            names.add(name != null && !name.isJsonNull() ? name.getAsString() : "Season " + number);
                        }
                    }
                    ArrayAdapter<String> seasonAdapter = new ArrayAdapter<>(requireContext(),
                            android.R.layout.simple_spinner_item, names);
                    seasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spSeason.setAdapter(seasonAdapter);
                    // A leading season 0 is passed over: numbers [0, 1, 2] select index 1. With no
                    // number of 1 or more, index 0 is used.
                    int first = 0;
                    for (int i = 0; i < seasonNumbers.size(); i++) {
                        if (seasonNumbers.get(i) >= 1) {
                            first = i;
                            break;
                        }
                    }
                    // With no seasons, nothing is selected and no episodes load.
                    if (!seasonNumbers.isEmpty()) {
                        spSeason.setSelection(first);
                        loadSeason(seasonNumbers.get(first));
                    }
                    // The spinner still reports the selection made above. The currentSeason check
                    // keeps that report from loading the same season a second time.
                    spSeason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (seasonNumbers.get(position) != currentSeason) {
                                loadSeason(seasonNumbers.get(position));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    // This ends after loadSeason has started its own request, so the count does
                    // not touch zero between the two and loading stays up until the episodes
                    // arrive.
                    endRequest();
                }, throwable -> endRequest());
    }

    private void loadSeason(int season) {
        currentSeason = season;
        // The older season request is dropped so its answer cannot overwrite the episodes of the
        // newer choice.
        if (seasonRequest != null) {
            seasonRequest.dispose();
        }
        startRequest();
        seasonRequest = HttpClient.getSeason(movieId, season)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    episodes.clear();
                    episodes.addAll(list);
                    showEpisodes();
                    endRequest();
                }, throwable -> endRequest());
    }

    /**
     * Rows are laid one under another (the page scrolls as a whole), each opening its links.
     */
    private void showEpisodes() {
        llEpisodes.removeAllViews();
        // The adapter only builds row views. The rows go into a LinearLayout, not a list view.
        ListEpisodeAdapter adapter = new ListEpisodeAdapter(episodes, requireContext(), Glide.with(this));
        for (int i = 0; i < adapter.getCount(); i++) {
            final Episode episode = episodes.get(i);
            View row = adapter.getView(i, null, llEpisodes);
            makeRow(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLinks(episode);
                }
            });
            llEpisodes.addView(row);
        }
    }

    private void loadSimilar() {
        startRequest();
        similarRequest = HttpClient.getSimilar(movieType, movieId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    similar.clear();
                    similar.addAll(list);
                    showSimilar(false);
                    endRequest();
                }, throwable -> endRequest());
    }

    /**
     * Shows the first similar titles and a "see all" entry (id -111) when there are more; its tap
     * shows them all.
     */
    private void showSimilar(boolean all) {
        ArrayList<Movies> shown = new ArrayList<>();
        // SEE_ALSO_FIRST is 9. Up to 10 titles are all shown, since a "see all" entry would hide
        // only one. With 11, the first 9 show plus "See all".
        if (all || similar.size() <= SEE_ALSO_FIRST + 1) {
            shown.addAll(similar);
        } else {
            shown.addAll(similar.subList(0, SEE_ALSO_FIRST));
            Movies seeAll = new Movies();
            // Every row checks -111 to leave the year blank and to show all titles on a tap
            // instead of opening a detail.
            seeAll.setId(-111);
            seeAll.setTitle("See all");
            shown.add(seeAll);
        }
        llSeeAlso.removeAllViews();
        SeeAlsoLandAdapter adapter = new SeeAlsoLandAdapter(shown, requireContext(), Glide.with(this), false, false);
        for (int i = 0; i < adapter.getCount(); i++) {
            final Movies movie = shown.get(i);
            View row = adapter.getView(i, null, llSeeAlso);
            ((TextView) row.findViewById(R.id.tvName)).setText(movie.getTitle());
            ((TextView) row.findViewById(R.id.tvYear)).setText(movie.getId() == -111 ? "" : movie.getYearSplit());
            makeRow(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (movie.getId() == -111) {
                        showSimilar(true);
                    } else {
                        openDetail(requireActivity(), movie);
                    }
                }
            });
            llSeeAlso.addView(row);
        }
    }

    private void makeRow(View row) {
        // Rows must be focusable, with a focus background, so the D-pad can reach them and show
        // which one is selected.
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackgroundResource(R.drawable.focus_background);
    }

    /**
     * Opens LinkActivity for the movie (episode null) or for the show's episode.
     */
    private void openLinks(@Nullable Episode episode) {
        MovieInfo movieInfo = new MovieInfo();
        movieInfo.setTitle(movieTitle);
        movieInfo.setYear(movieYear);
        movieInfo.setImdbId("");
        movieInfo.setTmdbId(movieId);
        if (episode == null) {
            movieInfo.setmType(0);
        } else {
            movieInfo.setmType(1);
            // An episode with no season above 0 takes the season chosen in the spinner.
            movieInfo.setSeason(episode.getSeason() > 0 ? episode.getSeason() : currentSeason);
            movieInfo.setEpisode(episode.getEpisode());
        }
        Intent intent = new Intent(requireContext(), LinkActivity.class);
        intent.putExtra("movie_info", movieInfo);
        intent.putExtra("movie_thumb", movieThumb);
        startActivity(intent);
    }

    private DetailActivity detailActivity() {
        return getActivity() instanceof DetailActivity ? (DetailActivity) getActivity() : null;
    }

    /**
     * Shows the page with that tab index (a fragment of its own, tagged "page<index>") and marks
     * its tab.
     */
    private void showPage(int target) {
        DetailActivity activity = detailActivity();
        if (activity == null) {
            return;
        }
        // On the same page only the tab is marked; no new fragment is made.
        if (target != page) {
            DetailFragment fragment = newInstance();
            // The new fragment gets a copy of the title's arguments with only the page changed.
            Bundle bundle = new Bundle(getArguments());
            bundle.putInt("page", target);
            fragment.setArguments(bundle);
            activity.showFragmentWithTag(fragment, "page" + target);
        }
        activity.selectTab(target);
    }

    /** True while one of DetailActivity's tabs has focus. */
    public boolean canMoveFocus() {
        DetailActivity activity = detailActivity();
        return activity != null && activity.isTabFocused();
    }

    /** Next page; false on the last one. */
    public boolean moveRight() {
        if (page + 1 >= pageCount()) {
            return false;
        }
        showPage(page + 1);
        return true;
    }

    /** Previous page; false on the first one. */
    public boolean moveLeft() {
        if (page <= 0) {
            return false;
        }
        showPage(page - 1);
        return true;
    }

    public void focusFirstTab() {
        showPage(0);
    }

    public void focusLastTab() {
        showPage(pageCount() - 1);
    }

    public void focusTabs() {
        DetailActivity activity = detailActivity();
        if (activity != null) {
            activity.focusOverview();
        }
    }

    /** Focuses the first focusable item of this fragment's page. */
    public void focusContent() {
        if (getView() == null) {
            return;
        }
        // The first focusable view in downward order gets the focus; a page with none is left as
        // it is.
        ArrayList<View> focusables = pageView(kindOfPage(page)).getFocusables(View.FOCUS_DOWN);
        if (!focusables.isEmpty()) {
            focusables.get(0).requestFocus();
        }
    }

    public void focusHeader() {
        DetailActivity activity = detailActivity();
        if (activity != null) {
            activity.focusBackButton();
        }
    }
}
