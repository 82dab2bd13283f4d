package com.prinonia.it.fragment;

import com.prinonia.it.model.Movies;

import java.util.ArrayList;

import io.reactivex.Observable;
import unnamed.HttpClient;
import unnamed.LiteModeFragment;

/**
 * A grid of TMDB's now-playing movies; a tap opens the title.
 */
public class HdReleaseFragment extends LiteModeFragment {

    public static HdReleaseFragment newInstance() {
        return new HdReleaseFragment();
    }

    /**
     * The type is not used: always the first page of now-playing movies, each as type 0.
     */
    @Override
    protected Observable<ArrayList<Movies>> loadTitles(int type) {
        return HttpClient.getNowPlaying(1);
    }
}
