package com.prinonia.it.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.prinonia.it.R;
import com.prinonia.it.adapter.ListMovieAdapter;
import com.prinonia.it.model.Movies;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import unnamed.HttpClient;

/**
 * A grid of TMDB's now-playing movies; a tap opens the title.
 */
public class HdReleaseFragment extends Fragment {

    private final ArrayList<Movies> movies = new ArrayList<>();
    private ListMovieAdapter adapter;
    private Disposable nowPlayingRequest;

    public static HdReleaseFragment newInstance() {
        return new HdReleaseFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GridView gridMovies = view.findViewById(R.id.gridMovies);
        adapter = new ListMovieAdapter(movies, requireContext(), Glide.with(this), 0);
        gridMovies.setAdapter(adapter);
        gridMovies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                DetailFragment.openDetail(requireActivity(), movies.get(position));
            }
        });
        nowPlayingRequest = HttpClient.getNowPlaying(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    movies.clear();
                    movies.addAll(list);
                    adapter.notifyDataSetChanged();
                }, throwable -> {
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (nowPlayingRequest != null) {
            nowPlayingRequest.dispose();
        }
    }
}
