/*
 * Shows the detail screen for one movie or show identified by intent extras, and lets the user
 * toggle its watchlist, watched and collection states. bindViews reads the extras, finds the views
 * and sets which buttons are visible for the layout; setupViews then marks the watchlist button
 * from the local database and hosts either the TV or the phone detail fragment, passing the same
 * extras as arguments. Each toggle flips its button at once, writes the local database where the
 * state is kept locally, and, when a token is stored under token_trakt, sends a one-item ids
 * payload through HttpClient on an io thread, with results observed on the main thread. On
 * television layouts dispatchKeyEvent moves D-pad focus between the header buttons and the hosted
 * DetailFragment.
 */
package com.prinonia.it;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinonia.it.base.BaseActivity;
import com.prinonia.it.fragment.DetailFragment;
import com.prinonia.it.fragment.DetailPhoneFragment;
import com.prinonia.it.model.WatchList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import pl.droidsonroids.casty.Casty;

import unnamed.HttpClient;
import unnamed.LocalDb;
import unnamed.PrefsStore;
import unnamed.MediaUtils;

public class DetailActivity extends BaseActivity {

    /**
     * Header buttons; in the TV layout their left-to-right focus order in dispatchKeyEvent is
     * back, search, watched (when visible), collection, watchlist.
     */
    private ImageView backButton, searchButton, watchlistButton, collectionButton, watchedButton;

    /**
     * Opened in bindViews before anything else there, because updateWatchedState in the same
     * method reads it.
     */
    private LocalDb db;

    private View loadingView;

    private View tabLayout;

    /**
     * 0 means a movie; the remote type strings and selectTab treat 1 as a show, while setupViews
     * and bindViews treat any nonzero value as not a movie.
     */
    private int movieType;

    /**
     * The fragment last shown; dispatchKeyEvent forwards focus moves to it only when it is a
     * DetailFragment, so in the phone layout those branches never fire.
     */
    private Fragment currentFragment;

    /**
     * Defaults to 0 when the extra is absent; its decimal string is the key in LocalDb, and the
     * number itself is sent as the tmdb id.
     */
    private long movieId;

    private int watchlistType;

    private TextView seasonTab;

    private TextView seeAlsoTab;

    private TextView overviewTab;

    private String movieTitle;

    private String movieOverview;

    private String movieYear;

    private PrefsStore prefs;

    private String movieThumb;

    private String movieCover;

    /**
     * Stays null on television UI mode, where setupCastButton skips cast setup.
     */
    private Casty castContext;

    private TextView movieNameView;

    private JsonParser jsonParser;

    private boolean hasLoaded;

    /**
     * One handle per kind of remote request, so cancelRequests can dispose each in-flight call and
     * no callback later touches this activity's views.
     */
    private Disposable watchlistAddSub, watchedRemoveSub, watchedAddSub, collectionAddSub,
            collectionRemoveSub, collectionCheckSub, watchlistRemoveSub;

    /**
     * Opens its own LocalDb on the application context instead of using the db field; the watched
     * click handler calls it after the remote request has been started.
     */
    private void addWatchedLocally() {
        LocalDb db = new LocalDb(getApplicationContext());
        db.addWatched(String.valueOf(movieId));
    }

    /**
     * Clears the button first, so it shows as not in the collection unless the asynchronous check
     * below finds a match; movieType 0 asks for movies, every other value for shows.
     */
    private void refreshCollectionState() {
        collectionButton.setActivated(false);
        if (movieType == 0) {
            checkCollectionStatus("movies", "movie");
        } else {
            checkCollectionStatus("shows", "show");
        }
    }

    /**
     * Reads the watched flag only from LocalDb; nothing remote is consulted here.
     */
    private void updateWatchedState() {
        if (db.isWatched(String.valueOf(movieId))) {
            watchedButton.setActivated(true);
        } else {
            watchedButton.setActivated(false);
        }
    }

    /**
     * Fetches the whole remote collection of typeGet and scans it for this id. Each array element
     * must hold an object under key with ids.tmdb; for example, with movieId 550 and key "movie",
     * an element {"movie":{"ids":{"tmdb":550}}} activates the button and the loop stops at that
     * first match. Elements whose tmdb is JSON null are skipped. Without a stored token no request
     * is made and the button stays cleared.
     */
    private void checkCollectionStatus(String typeGet, String key) {
        String token = prefs.getString("token_trakt");
        if (!TextUtils.isEmpty(token)) {
            collectionCheckSub = HttpClient.getCollection(typeGet, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonElement>() {
                        @Override
                        public void accept(@NonNull JsonElement jsonElement) throws Exception {
                            try {
                                JsonArray jsonArray = jsonElement.getAsJsonArray();
                                if (jsonArray.size() > 0) {
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        JsonObject movieDetail = jsonArray.get(i).getAsJsonObject().get(key).getAsJsonObject();
                                        if (!movieDetail.get("ids").getAsJsonObject().get("tmdb").isJsonNull()) {
                                            int tmdbId = movieDetail.get("ids").getAsJsonObject().get("tmdb").getAsInt();
                                            if (movieId == tmdbId) {
                                                collectionButton.setActivated(true);
                                                return;
                                            }
                                        }

                                    }
                                }
                            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                        }
                    });
        }
    }

    /**
     * Absent int and long extras fall back to 0, so a bare intent is read as a movie with id 0;
     * absent string extras stay null.
     */
    private void readIntentExtras() {
        if (getIntent() != null) {
            movieType = getIntent().getIntExtra("movie_type", 0);
            movieId = getIntent().getLongExtra("movie_id", 0);
            movieTitle = getIntent().getStringExtra("movie_title");
            movieOverview = getIntent().getStringExtra("movie_overview");
            movieYear = getIntent().getStringExtra("movie_year");
            movieThumb = getIntent().getStringExtra("movie_thumb");
            movieCover = getIntent().getStringExtra("movie_cover");
        }

    }

    /**
     * The type is fixed to "movies"; the watched button that leads here is only made visible when
     * movieType is 0.
     */
    private void unmarkWatchedOnTrakt() {
        String token = prefs.getString("token_trakt");
        if (!TextUtils.isEmpty(token)) {
            // The payload is a one-element array of {"ids":{"tmdb":movieId}}; with movieId 550 it
            // is [{"ids":{"tmdb":550}}]. The same shape is built for every remote call in this
            // class.
            JsonObject movieObject = new JsonObject();
            JsonObject idObject = new JsonObject();
            idObject.addProperty("tmdb", movieId);
            movieObject.add("ids", idObject);

            JsonArray parameters = new JsonArray();
            parameters.add(movieObject);

            // Both callbacks are empty, so the button and local state already set by the click
            // handler are left as they are whatever the response.
            watchedRemoveSub = HttpClient.unmarkWatched(parameters, "movies", token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonElement>() {
                        @Override
                        public void accept(@NonNull JsonElement jsonElement) throws Exception {

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {

                        }
                    });
        }
    }

    /**
     * Unlike the watchlist and watched toggles, the collection button is only cleared once the
     * request succeeds; on error it keeps its activated state and no toast is shown.
     */
    private void removeFromCollection() {
        String token = prefs.getString("token_trakt");
        if (!TextUtils.isEmpty(token)) {
            JsonObject movieObject = new JsonObject();
            JsonObject idObject = new JsonObject();
            idObject.addProperty("tmdb", movieId);
            movieObject.add("ids", idObject);

            JsonArray parameters = new JsonArray();
            parameters.add(movieObject);
            // Only movieType 1 maps to "shows"; every other value, including 0, is sent as
            // "movies".
            String type = movieType == 1 ? "shows" : "movies";

            collectionRemoveSub = HttpClient.removeFromCollection(parameters, type, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonElement>() {
                        @Override
                        public void accept(@NonNull JsonElement jsonElement) throws Exception {
                            collectionButton.setActivated(false);
                            Toast.makeText(getApplicationContext(), "Remove collection success", Toast.LENGTH_SHORT).show();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {

                        }
                    });
        }
    }

    private void removeWatchedLocally() {
        LocalDb db = new LocalDb(getApplicationContext());
        db.removeWatched(String.valueOf(movieId));
    }

    /**
     * Takes the token from its caller, which has already checked that it is not empty.
     */
    private void removeFromTraktWatchlist(String token) {
        JsonObject movieObject = new JsonObject();
        JsonObject idObject = new JsonObject();
        idObject.addProperty("tmdb", movieId);
        movieObject.add("ids", idObject);

        JsonArray parameters = new JsonArray();
        parameters.add(movieObject);
        String type = movieType == 1 ? "shows" : "movies";

        watchlistRemoveSub = HttpClient.removeFromWatchlist(parameters, type, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonElement>() {
                    @Override
                    public void accept(@NonNull JsonElement jsonElement) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Replaces whatever is in content_main and records the fragment as current before committing,
     * so key handling sees the new fragment. The back-stack entry is never popped by the back key,
     * because onBackPressed finishes the activity directly.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_main, fragment);
        fragmentTransaction.addToBackStack(null);
        currentFragment = fragment;
        fragmentTransaction.commit();
    }

    /**
     * Works from the button's current state: the button and LocalDb change right away, and the
     * remote call runs only when a token is stored. The refresh_watchlist broadcast is sent in
     * both branches, after the local change.
     */
    private void toggleWatchlist() {
        if (watchlistButton.isActivated()) {
            watchlistButton.setActivated(false);
            // watchlistType is set in setupViews (1 for movies, 2 otherwise). This must run after
            // setupViews, or the type would still be 0.
            db.removeFromWatchlist(String.valueOf(movieId), watchlistType);
            Toast.makeText(getApplicationContext(), "Removed watchlist!", Toast.LENGTH_SHORT).show();
            String token = prefs.getString("token_trakt");
            if (!TextUtils.isEmpty(token)) {
                removeFromTraktWatchlist(token);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Added to watchlist!", Toast.LENGTH_SHORT).show();
            watchlistButton.setActivated(true);
            String token = prefs.getString("token_trakt");

            WatchList watchList = new WatchList();
            watchList.setmMovieId(String.valueOf(movieId));
            watchList.setName(movieTitle);
            watchList.setTmdb_type(movieType);
            watchList.setCover(movieCover);
            watchList.setThumb(movieThumb);
            watchList.setInfo(movieOverview);
            watchList.setYear(movieYear);
            // Stored in seconds: a clock of 90500 ms gives 90.
            watchList.setTimeAdd(System.currentTimeMillis() / 1000);

            db.addToWatchlist(watchList);
            if (!TextUtils.isEmpty(token)) {
                // Reads the token again itself, so it relies on this same non-empty check.
                addToTraktWatchlist();
            }
        }
        Intent intent = new Intent();
        intent.setAction("refresh_watchlist");
        sendBroadcast(intent);
    }

    /**
     * Sends only the remote mark; the click handler writes LocalDb separately right after calling
     * this.
     */
    private void markWatchedOnTrakt() {
        String token = prefs.getString("token_trakt");
        if (!TextUtils.isEmpty(token)) {
            JsonObject movieObject = new JsonObject();
            JsonObject idObject = new JsonObject();
            idObject.addProperty("tmdb", movieId);
            movieObject.add("ids", idObject);

            JsonArray parameters = new JsonArray();
            parameters.add(movieObject);

            watchedAddSub = HttpClient.addToWatched(parameters, "movies", token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonElement>() {
                        @Override
                        public void accept(@NonNull JsonElement jsonElement) throws Exception {

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {

                        }
                    });
        }
    }

    /**
     * Called only after toggleWatchlist has confirmed a token; it reads the stored token again
     * rather than taking one as a parameter.
     */
    private void addToTraktWatchlist() {
        JsonObject movieObject = new JsonObject();
        JsonObject idObject = new JsonObject();
        idObject.addProperty("tmdb", movieId);
        movieObject.add("ids", idObject);

        JsonArray parameters = new JsonArray();
        parameters.add(movieObject);
        String type = movieType == 1 ? "shows" : "movies";

        watchlistAddSub = HttpClient.addToWatchlist(parameters, type, prefs.getString("token_trakt"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonElement>() {
                    @Override
                    public void accept(JsonElement element) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Skipped on television UI mode. Any RuntimeException while creating the cast context or
     * wiring the route button is swallowed, so the screen still opens without casting.
     */
    private void setupCastButton() {
        try {
            final UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
                castContext = Casty
                        .create(this)
                        .withMiniController();
                // Must run after castContext is assigned on the line above, because
                // initMediaRouteButton ends by handing its button to castContext.
                initMediaRouteButton();
                castContext.setOnConnectChangeListener(new Casty.OnConnectChangeListener() {
                    @Override
                    public void onConnected() {

                    }

                    @Override
                    public void onDisconnected() {

                    }
                });
            }
        } catch (final RuntimeException e) {
        }
    }

    /**
     * Builds the route button's drawable from the MediaRouter theme instead of the activity theme,
     * then gives the button to the cast context.
     */
    private void initMediaRouteButton() {
        final MediaRouteButton mediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);

        // Route button drawable from the MediaRouter theme, tinted white.
        final ContextThemeWrapper context = new ContextThemeWrapper(getApplicationContext(), R.style.Theme_MediaRouter);
        final TypedArray styledAttributes =
                context.obtainStyledAttributes(null, androidx.mediarouter.R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
        // Index 2 is a position within MediaRouteButton's styleable, so it depends on
        // that attribute array's order. The typed array is recycled right after, so the drawable
        // must be read before recycle.
        Drawable mediaRouteButtonDrawable = styledAttributes.getDrawable(2);
        styledAttributes.recycle();
        DrawableCompat.setTint(mediaRouteButtonDrawable,
                getResources().getColor(R.color.white));
        mediaRouteButton.setRemoteIndicatorDrawable(mediaRouteButtonDrawable);
        // Applies the drawable's current state immediately instead of animating into it.
        mediaRouteButton.jumpDrawablesToCurrentState();

        castContext.setUpMediaRouteButton(mediaRouteButton);
    }

    /**
     * Like removeFromCollection, the button is activated only in the success callback; errors are
     * ignored and leave it unchanged.
     */
    private void addToCollection() {
        String token = prefs.getString("token_trakt");
        if (!TextUtils.isEmpty(token)) {
            JsonObject movieObject = new JsonObject();
            JsonObject idObject = new JsonObject();
            idObject.addProperty("tmdb", movieId);
            movieObject.add("ids", idObject);

            JsonArray parameters = new JsonArray();
            parameters.add(movieObject);
            String type = movieType == 1 ? "shows" : "movies";

            collectionAddSub = HttpClient.addToCollection(parameters, type, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonElement>() {
                        @Override
                        public void accept(@NonNull JsonElement jsonElement) throws Exception {
                            collectionButton.setActivated(true);
                            Toast.makeText(getApplicationContext(), "Add collection success!", Toast.LENGTH_SHORT).show();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {

                        }
                    });
        }
    }

    /**
     * Acts only on key-down events in the TV layout; every other event, and any key the branches
     * below do not consume, goes to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (MediaUtils.isTvLayout(getApplicationContext())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // D-pad down from any header button moves focus to the fragment's tabs; from
                    // anywhere else it moves into the fragment's content. If the current fragment
                    // is not a DetailFragment, nothing is consumed.
                    if (backButton.isFocused() || searchButton.isFocused() || collectionButton.isFocused() || watchedButton.isFocused() || watchlistButton.isFocused()) {
                        if (currentFragment != null && currentFragment instanceof DetailFragment) {
                            ((DetailFragment) currentFragment).focusTabs();
                            return true;
                        }
                    } else {
                        if (currentFragment != null && currentFragment instanceof DetailFragment) {
                            ((DetailFragment) currentFragment).focusContent();
                            return true;
                        }
                    }
                }

                // Toggles the watchlist but does not consume the event, so it still reaches the
                // superclass at the end.
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                    toggleWatchlist();
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    if (currentFragment != null && currentFragment instanceof DetailFragment) {
                        ((DetailFragment) currentFragment).focusHeader();
                        return true;
                    }
                }

                // Walks the header left to right, skipping the watched button when it is hidden
                // (for shows). The watchlist button is the last stop and consumes the key so focus
                // cannot leave the header to the right.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (backButton.isFocused()) {
                        searchButton.requestFocus();
                        return true;
                    } else if (searchButton.isFocused()) {
                        if (watchedButton.getVisibility() == View.VISIBLE) {
                            watchedButton.requestFocus();
                        } else {
                            collectionButton.requestFocus();
                        }
                        return true;
                    } else if (watchedButton.getVisibility() == View.VISIBLE && watchedButton.isFocused()) {
                        collectionButton.requestFocus();
                        return true;
                    } else if (collectionButton.isFocused()) {
                        watchlistButton.requestFocus();
                        return true;
                    } else if (watchlistButton.isFocused()) {
                        return true;
                    } else {
                        // Outside the header, the fragment first tries its own move; when it
                        // cannot move focus, focus jumps to its first tab.
                        if (currentFragment != null && currentFragment instanceof DetailFragment) {
                            if (((DetailFragment) currentFragment).canMoveFocus()) {
                                // If the fragment's move returns false, the default dispatch is
                                // still tried.
                                return ((DetailFragment) currentFragment).moveRight() || super.dispatchKeyEvent(event);
                            } else {
                                ((DetailFragment) currentFragment).focusFirstTab();
                                return true;
                            }
                        }
                    }
                }

                // The mirror of the right-key chain: watchlist, collection, watched (if visible),
                // search, back, with the back button consuming the key as the left edge.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (watchlistButton.isFocused()) {
                        collectionButton.requestFocus();
                        return true;
                    } else if (collectionButton.isFocused()) {
                        if (watchedButton.getVisibility() == View.VISIBLE) {
                            watchedButton.requestFocus();
                        } else {
                            searchButton.requestFocus();
                        }
                        return true;
                    } else if (watchedButton.getVisibility() == View.VISIBLE && watchedButton.isFocused()) {
                        searchButton.requestFocus();
                        return true;
                    } else if (searchButton.isFocused()) {
                        backButton.requestFocus();
                        return true;
                    } else if (backButton.isFocused()) {
                        return true;
                    } else {
                        if (currentFragment != null && currentFragment instanceof DetailFragment) {
                            if (((DetailFragment) currentFragment).canMoveFocus()) {
                                return ((DetailFragment) currentFragment).moveLeft() || super.dispatchKeyEvent(event);
                            } else {
                                ((DetailFragment) currentFragment).focusLastTab();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity without popping the fragment back stack that showFragment and
        // showFragmentWithTag add to.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * With a new tag, the fragment is added under that tag. With an existing tag, the loop runs
     * over every fragment: the tagged one becomes current, and all others go through the same
     * operation. The transaction is finished after the loop, once every fragment has its operation.
     */
    @SuppressLint("RestrictedApi")
    public void showFragmentWithTag(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentTransaction.add(R.id.content_main, fragment, tag);
            fragmentTransaction.addToBackStack(tag);
            currentFragment = fragment;
            fragmentTransaction.commit();
        } else {
            for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
                Fragment f = fragmentManager.getFragments().get(i);
                if (f != null) {
                    if (f != fragmentManager.findFragmentByTag(tag)) {
                        fragmentTransaction.hide(f);
                    } else {
                        // Updating currentFragment keeps dispatchKeyEvent's instanceof checks
                        // aimed at the fragment that is now visible.
                        currentFragment = fragmentManager.findFragmentByTag(tag);
                        fragmentTransaction.show(fragmentManager.findFragmentByTag(tag));
                    }
                }
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * For movies the season tab is left out, since setupViews hides it when movieType is 0; for
     * every other type all three tabs count.
     */
    public boolean isTabFocused() {
        if (movieType == 0) {
            return overviewTab.isFocused() || seeAlsoTab.isFocused();
        }
        return overviewTab.isFocused() || seasonTab.isFocused() || seeAlsoTab.isFocused();
    }

    /**
     * Null-safe, so it can be called before bindViews has run.
     */
    public void hideLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each handle is null until its request has first been made, so only requests that were
     * started are disposed.
     */
    @Override
    public void cancelRequests() {
        if (watchlistAddSub != null) watchlistAddSub.dispose();
        if (watchedRemoveSub != null) watchedRemoveSub.dispose();
        if (watchedAddSub != null) watchedAddSub.dispose();
        if (collectionAddSub != null) collectionAddSub.dispose();
        if (collectionRemoveSub != null) collectionRemoveSub.dispose();
        if (collectionCheckSub != null) collectionCheckSub.dispose();
        if (watchlistRemoveSub != null) watchlistRemoveSub.dispose();
    }

    @Override
    public void bindViews() {
        // The order matters: db is needed by updateWatchedState, movieType from readIntentExtras
        // picks which buttons show, and prefs must be set before refreshCollectionState reads the
        // token.
        db = new LocalDb(getApplicationContext());
        readIntentExtras();
        prefs = new PrefsStore(getApplicationContext());
        jsonParser = new JsonParser();

        backButton = (ImageView) findViewById(R.id.imgBack);
        searchButton = (ImageView) findViewById(R.id.imgSearch);
        watchlistButton = (ImageView) findViewById(R.id.imgWatchlist);
        collectionButton = (ImageView) findViewById(R.id.imgCollection);
        watchedButton = (ImageView) findViewById(R.id.imgWatched);
        movieNameView = (TextView) findViewById(R.id.tvnameMovie);
        tabLayout = findViewById(R.id.vTablayout);
        loadingView = findViewById(R.id.vLoading);
        overviewTab = (TextView) findViewById(R.id.tvOverViewTab);
        seeAlsoTab = (TextView) findViewById(R.id.tvSeeAlsoTab);
        seasonTab = (TextView) findViewById(R.id.tvSeasonTab);

        // TV layout: the collection button is shown and its remote state checked; the watched
        // button appears only for movies. Phone layout: the collection button is hidden, and the
        // watched button follows the same movie-only rule.
        if (MediaUtils.isTvLayout(getApplicationContext())) {
            collectionButton.setVisibility(View.VISIBLE);
            if (movieType == 0) {
                watchedButton.setVisibility(View.VISIBLE);
                updateWatchedState();
            } else {
                watchedButton.setVisibility(View.GONE);
            }
            refreshCollectionState();
        } else {
            if (movieType == 0) {
                watchedButton.setVisibility(View.VISIBLE);
                updateWatchedState();
            } else {
                watchedButton.setVisibility(View.GONE);
            }
            collectionButton.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(clickListener);
        watchlistButton.setOnClickListener(clickListener);
        collectionButton.setOnClickListener(clickListener);
        watchedButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        // Gives the overview tab initial focus, so D-pad navigation starts inside the tabs rather
        // than on a header button.
        overviewTab.requestFocus();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_detail;
    }

    /**
     * Runs after bindViews, which fills movieType and the extras copied into the fragment
     * arguments.
     */
    @Override
    public void setupViews(Bundle saveData) {

        if (movieType == 0) {
            watchlistType = 1;
        } else {
            watchlistType = 2;
        }

        // The watchlist button reflects only LocalDb; no remote watchlist lookup is made.
        if (db.isInWatchlist(String.valueOf(movieId), watchlistType)) {
            watchlistButton.setActivated(true);
        } else {
            watchlistButton.setActivated(false);
        }

        // TV and phone layouts get the same seven-argument bundle; they differ only in the
        // fragment class and in whether the tab strip and season tab are shown.
        if (MediaUtils.isTvLayout(getApplicationContext())) {
            tabLayout.setVisibility(View.VISIBLE);
            if (movieType == 0) {
                seasonTab.setVisibility(View.GONE);
            } else {
                seasonTab.setVisibility(View.VISIBLE);
            }
            Fragment fragment = DetailFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("movie_overview", movieOverview);
            bundle.putInt("movie_type", movieType);
            bundle.putLong("movie_id", movieId);
            bundle.putString("movie_title", movieTitle);
            bundle.putString("movie_year", movieYear);
            bundle.putString("movie_thumb", movieThumb);
            bundle.putString("movie_cover", movieCover);
            fragment.setArguments(bundle);
            showFragment(fragment);
        } else {
            tabLayout.setVisibility(View.GONE);
            Fragment fragment = DetailPhoneFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("movie_overview", movieOverview);
            bundle.putInt("movie_type", movieType);
            bundle.putLong("movie_id", movieId);
            bundle.putString("movie_title", movieTitle);
            bundle.putString("movie_year", movieYear);
            bundle.putString("movie_thumb", movieThumb);
            bundle.putString("movie_cover", movieCover);
            fragment.setArguments(bundle);
            showFragment(fragment);
        }
        movieNameView.setText(movieTitle);
        // Runs last, after the fragment transaction is committed and the title is set, so a
        // swallowed cast failure does not stop the rest of the setup.
        setupCastButton();
    }

    /**
     * Dispatches on view id. The collection toggle needs a stored token and shows a login toast
     * without one, while the watchlist and watched toggles always update locally and contact the
     * remote service only when a token exists.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                onBackPressed();
            } else if (v.getId() == R.id.imgSearch) {
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.imgWatchlist) {
                toggleWatchlist();
            }
            else if (v.getId() == R.id.imgCollection) {
                String token = prefs.getString("token_trakt");
                if (!TextUtils.isEmpty(token)) {
                    if (collectionButton.isActivated()) {
                        removeFromCollection();
                    } else {
                        addToCollection();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please login Trakt.tv", Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.imgWatched) {
                // Removing clears LocalDb before the remote request starts; adding starts the
                // remote request and then writes LocalDb. In both cases the button flips right
                // away.
                if (watchedButton.isActivated()) {
                    Toast.makeText(getApplicationContext(), "Removed watched!", Toast.LENGTH_SHORT).show();
                    watchedButton.setActivated(false);
                    removeWatchedLocally();
                    unmarkWatchedOnTrakt();
                } else {
                    Toast.makeText(getApplicationContext(), "Added to watched!", Toast.LENGTH_SHORT).show();
                    watchedButton.setActivated(true);
                    markWatchedOnTrakt();
                    addWatchedLocally();
                }
            }
        }
    };

    /**
     * Null check lets this be called before bindViews has found the tab.
     */
    public void focusOverview() {
        if (overviewTab != null)
            overviewTab.requestFocus();
    }

    /**
     * Resets all three tabs to white, then marks one red and focuses it. Item 0 picks overview;
     * item 1 picks season for movieType 1 and see-also otherwise; any other item picks see-also.
     * For a movie, item 1 and item 2 both land on see-also.
     */
    public void selectTab(int item) {
        overviewTab.setTextColor(Color.WHITE);
        seasonTab.setTextColor(Color.WHITE);
        seeAlsoTab.setTextColor(Color.WHITE);
        switch (item) {
            case 0:
                overviewTab.setTextColor(Color.RED);
                overviewTab.requestFocus();
                break;

            case 1:
                if (movieType == 1) {
                    seasonTab.setTextColor(Color.RED);
                    seasonTab.requestFocus();
                } else {
                    seeAlsoTab.setTextColor(Color.RED);
                    seeAlsoTab.requestFocus();
                }
                break;

            default:
                seeAlsoTab.setTextColor(Color.RED);
                seeAlsoTab.requestFocus();
                break;
        }
    }

    /**
     * Does nothing before bindViews has run or when the back button already has focus, so repeated
     * calls do not request focus again.
     */
    public void focusBackButton() {
        if (backButton != null && !backButton.isFocused()) {
            backButton.requestFocus();
        }
    }
}
