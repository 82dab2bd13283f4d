/*
 * Shows a grid of titles. onViewCreated reads the "type" argument, binds the movies list to a
 * ListMovieAdapter and calls loadPopular. loadPopular fetches loadTitles on the io scheduler and
 * refills the list on the main thread. A tap opens the detail screen for the tapped title, and the
 * pending request is disposed when the view is destroyed.
 */
package unnamed;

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
import com.prinonia.it.fragment.DetailFragment;
import com.prinonia.it.model.Movies;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * One page of LiteModeActivity: a grid of TMDB's popular titles of the argument "type" (0 movies,
 * 1 TV shows); a tap opens the title.
 */
public class LiteModeFragment extends Fragment {

    private GridView gridMovies;
    /**
     * Filled in place rather than replaced, because the adapter was given this instance and the
     * click listener indexes it by position.
     */
    private final ArrayList<Movies> movies = new ArrayList<>();
    private ListMovieAdapter adapter;
    private Disposable popularRequest;

    public static LiteModeFragment newInstance() {
        return new LiteModeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments or a missing "type" key give 0, the movies list.
        int type = getArguments() != null ? getArguments().getInt("type", 0) : 0;
        gridMovies = view.findViewById(R.id.gridMovies);
        adapter = new ListMovieAdapter(movies, requireContext(), Glide.with(this), 0);
        gridMovies.setAdapter(adapter);
        gridMovies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid position indexes movies directly; this holds only while the adapter
                // shows this same list.
                DetailFragment.openDetail(requireActivity(), movies.get(position));
            }
        });
        loadPopular(type);
    }

    /** The grid's titles: TMDB's popular ones of the type. */
    protected Observable<ArrayList<Movies>> loadTitles(int type) {
        // Loads page 1 only. Subclasses can override this to fill the grid from another source,
        // and the threading in loadPopular still applies.
        return HttpClient.getPopular(type, 1);
    }

    private void loadPopular(int type) {
        // Kept so onDestroyView can dispose it; another call would overwrite the field.
        popularRequest = loadTitles(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    movies.clear();
                    movies.addAll(list);
                    adapter.notifyDataSetChanged();
                }, throwable -> {
                });
    }

    /** Gives the grid focus when this page's tab is chosen. */
    public void onTabSelected() {
        if (gridMovies != null) {
            gridMovies.requestFocus();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing drops any result still on its way, so the success lambda never touches the
        // adapter of a destroyed view.
        if (popularRequest != null) {
            popularRequest.dispose();
        }
    }
}
