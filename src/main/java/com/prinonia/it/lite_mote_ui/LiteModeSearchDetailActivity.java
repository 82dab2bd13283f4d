/*
 * Searches for the text passed as extra "key" and shows the matching titles in a grid; a tap opens
 * the detail of that title. setupViews wires the grid and its click handler to the movies list,
 * then runs HttpClient.search on an IO thread and handles the result on the main thread, where the
 * list is replaced and the adapter refreshed. The subscription is kept in searchRequest so
 * cancelRequests can dispose of it when the screen is destroyed.
 */
package com.prinonia.it.lite_mote_ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prinonia.it.R;
import com.prinonia.it.adapter.ListMovieAdapter;
import com.prinonia.it.base.BaseActivity;
import com.prinonia.it.fragment.DetailFragment;
import com.prinonia.it.model.Movies;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import unnamed.HttpClient;

/**
 * The movies and shows matching the extra "key", in a grid; a tap opens the title.
 */
public class LiteModeSearchDetailActivity extends BaseActivity {

    private ImageView imgBack;
    private TextView tvTitle;
    private GridView gridMovies;
    private final ArrayList<Movies> movies = new ArrayList<>();
    private ListMovieAdapter adapter;
    private Disposable searchRequest;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_result;
    }

    @Override
    public void bindViews() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        gridMovies = (GridView) findViewById(R.id.gridMovies);
    }

    @Override
    public void setupViews(Bundle saveInstanceState) {
        final String key = getIntent().getStringExtra("key");
        // A missing extra shows "Results for: null".
        tvTitle.setText("Results for: " + key);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new ListMovieAdapter(movies, this, Glide.with(this), 0);
        gridMovies.setAdapter(adapter);
        gridMovies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click handler reads movies by position, so it matches whatever the last
                // result put into the list.
                DetailFragment.openDetail(LiteModeSearchDetailActivity.this, movies.get(position));
            }
        });
        // On an error the empty handler leaves the grid as it is, and having an error handler at
        // all keeps RxJava from passing the error to its global handler.
        searchRequest = HttpClient.search(key)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Clearing first means a result replaces the list rather than being appended;
                    // an empty result empties the grid.
                    movies.clear();
                    movies.addAll(list);
                    adapter.notifyDataSetChanged();
                    gridMovies.requestFocus();
                }, throwable -> {
                });
    }

    @Override
    public void cancelRequests() {
        // Disposing stops a result from arriving after the views are gone.
        if (searchRequest != null) {
            searchRequest.dispose();
        }
    }
}
