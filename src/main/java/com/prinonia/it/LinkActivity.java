/*
 * Shows the playable links of one movie or episode, collected as two providers report them, and
 * plays or downloads the one the user picks. setupViews reads the MovieInfo extra, fills the
 * header, wires the list, and starts both providers with one shared LinkCallback; each link
 * reported is appended to links and the adapter and count are refreshed. A tap hands the URL to a
 * video app. A long press starts downloadLink, whose DownloadProgressListener drives
 * progressDialog on the UI thread, opens the file on success and, if allowed, calls loadBackupLink
 * to try the next position with the same file name. cancelRequests, run from onDestroy, stops the
 * providers, the download and the dialog, then unbinds the views.
 */
package com.prinonia.it;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.prinonia.it.base.BaseActivity;
import com.prinonia.it.model.Link;
import com.prinonia.it.model.MovieInfo;

import java.io.File;
import java.util.ArrayList;

import io.reactivex.disposables.Disposable;
import unnamed.DownloadListener;
import unnamed.GetLinkVidEasyKT;
import unnamed.HttpClient;
import unnamed.LinkCallback;
import unnamed.Player4uLinkProvider;

/**
 * Links of one movie or episode (extra "movie_info", a MovieInfo) from VidEasy and Player4u. A tap
 * plays a link in a video app; a long press downloads it to the files folder and opens the file,
 * going on to the next link when the download fails.
 */
public class LinkActivity extends BaseActivity {

    ImageView imgBack;
    TextView tvNameMovie;
    TextView tvSubName;
    TextView tvCount;
    ListView lvLink;
    ImageView imgThumb;
    LinearLayout bannerContainer;

    /** Download progress; DownloadProgressListener creates and updates it. */
    ProgressDialog progressDialog;

    /**
     * Created in bindViews and released last in cancelRequests.
     */
    private Unbinder unbinder;
    private MovieInfo movieInfo;
    /**
     * The adapter, both click handlers and the download chain all read this list by position; the
     * code only appends to it, so a position kept in downloadIndex keeps pointing at the same
     * link.
     */
    private final ArrayList<Link> links = new ArrayList<>();
    private ArrayAdapter<Link> linkAdapter;
    private GetLinkVidEasyKT vidEasyProvider;
    private Player4uLinkProvider player4uProvider;
    /**
     * At most one download is kept here; downloadLink disposes the previous one before storing the
     * next.
     */
    private Disposable downloadTask;
    /** Position in links of the download running now. */
    private int downloadIndex = -1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_link;
    }

    @Override
    public void bindViews() {
        unbinder = ButterKnife.bind(this);
    }

    @Override
    public void setupViews(Bundle saveInstanceState) {
        // The extra must be set: if it is missing, the cast gives null and the next line throws
        // NullPointerException.
        movieInfo = (MovieInfo) getIntent().getSerializableExtra("movie_info");
        tvNameMovie.setText(movieInfo.getTitle());
        // Type 0 is a movie and shows its year; any other type shows the episode, e.g. season 1
        // and episode 2 give "Season 1 - Episode 2".
        if (movieInfo.getmType() == 0) {
            tvSubName.setText(movieInfo.getYear());
        } else {
            tvSubName.setText("Season " + movieInfo.getSeason() + " - Episode " + movieInfo.getEpisode());
        }
        Glide.with(this).load(getIntent().getStringExtra("movie_thumb")).placeholder(R.drawable.place_holder).into(imgThumb);

        // Resource id 0 is never inflated because getView is overridden; it inflates item_link
        // itself and reuses convertView when the list passes one back.
        linkAdapter = new ArrayAdapter<Link>(this, 0, links) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_link, parent, false);
                }
                Link link = links.get(position);
                ((TextView) convertView.findViewById(R.id.tvHost)).setText(link.getHost());
                ((TextView) convertView.findViewById(R.id.tvQuality)).setText(link.getQuality());
                return convertView;
            }
        };
        lvLink.setAdapter(linkAdapter);
        lvLink.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playLink(links.get(position));
            }
        });
        lvLink.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // checkBackup true means a failed download falls back once to the next link.
                // Returning true consumes the long press, so onItemClick does not also fire and
                // start playback.
                downloadLink(position, fileName(links.get(position)), true);
                return true;
            }
        });
        // This is 0 at this point, because links are only added later by the callback.
        tvCount.setText(String.valueOf(links.size()));

        // Both providers share this callback, so their links are merged into one list in arrival
        // order. It updates the adapter and a TextView, so providers have to call it on the main
        // thread.
        LinkCallback callback = new LinkCallback() {
            @Override
            public void onLink(Link link) {
                links.add(link);
                linkAdapter.notifyDataSetChanged();
                tvCount.setText(String.valueOf(links.size()));
            }
        };
        vidEasyProvider = new GetLinkVidEasyKT(movieInfo, callback);
        vidEasyProvider.search(movieInfo.getTmdbId());
        player4uProvider = new Player4uLinkProvider(movieInfo);
        player4uProvider.setCallback(callback);
        player4uProvider.fetchLinks();
    }

    private void playLink(Link link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(link.getUrl()), "video/*");
        startActivity(intent);
    }

    /**
     * Title (plus SxxEyy for an episode) with the link's file extension, ".mp4" when it has none;
     * e.g. "The_Movie.m3u8", "Some_Show_S01E02.mp4".
     */
    private String fileName(Link link) {
        String name = movieInfo.getTitle();
        if (movieInfo.getmType() != 0) {
            name += " S" + movieInfo.getSeasonString() + "E" + movieInfo.getEpisodeString();
        }
        // Each run of characters other than letters, digits, dot, underscore and dash becomes one
        // underscore; "The Movie S01E02" gives "The_Movie_S01E02".
        name = name.replaceAll("[^A-Za-z0-9._-]+", "_");
        String extension = ".mp4";
        String segment = Uri.parse(link.getUrl()).getLastPathSegment();
        // The last path segment must end in a dot followed by 2 to 4 letters or digits:
        // "master.m3u8" gives ".m3u8", while "video" or "clip.mpegts" keep ".mp4".
        if (segment != null && segment.matches(".*\\.[A-Za-z0-9]{2,4}")) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        return name + extension;
    }

    private void downloadLink(int index, String name, boolean checkBackup) {
        // This is set before the download starts so that loadBackupLink counts on from the link
        // now being tried.
        downloadIndex = index;
        Link link = links.get(index);
        // Both downloads' listeners would drive the same progressDialog, so the earlier download
        // is stopped first.
        if (downloadTask != null) {
            downloadTask.dispose();
        }
        downloadTask = HttpClient.download(link.getUrl(), link.getReferer(), new File(getFilesDir(), name),
                new DownloadProgressListener(this, checkBackup, name));
    }

    /**
     * Opens the downloaded file in a video app, through the FileProvider (a file: Uri is refused
     * on Android 7+).
     */
    void handleDownloadedFile(File file) {
        // The authority must match a FileProvider declared by the app, and the files folder must
        // be among its paths; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "com.prinonia.it.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        // Without this grant, the receiving app cannot read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * After a failed download: the next link of the list goes to the same file name, with no
     * further backup.
     */
    void loadBackupLink(String name) {
        // For example, if the download at position 2 of 5 fails, position 3 is tried; after a
        // failure at the last position nothing more happens. The retry passes checkBackup false,
        // so each long press gets at most one fallback.
        int next = downloadIndex + 1;
        if (next < links.size()) {
            downloadLink(next, name, false);
        }
    }

    void clickBack() {
        finish();
    }

    @Override
    public void cancelRequests() {
        if (vidEasyProvider != null) {
            vidEasyProvider.destroy();
        }
        if (player4uProvider != null) {
            player4uProvider.cancelRequests();
        }
        if (downloadTask != null) {
            downloadTask.dispose();
        }
        // The dialog is dismissed here so it does not outlive its activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * This class receives the callbacks of HttpClient.download. Each callback is reposted to the
     * UI thread because it touches progressDialog or starts activities. name is kept so a fallback
     * writes to the same file.
     */
    static class DownloadProgressListener implements DownloadListener {
        final LinkActivity activity;
        final boolean checkBackup;

        final String name;

        DownloadProgressListener(final LinkActivity activity, final boolean checkBackup, final String name) {
            this.activity = activity;
            this.checkBackup = checkBackup;
            this.name = name;
        }

        /**
         * This only updates a dialog that is showing; with a max of 100, progress is read as a
         * percent.
         */
        private void updateProgress(int progress) {
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.setMax(100);
                activity.progressDialog.setProgress(progress);
            }
        }

        private void showProgressDialog() {
            // Each start builds a new dialog and replaces the one in the shared field.
            activity.progressDialog = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
            activity.progressDialog.setMessage("Please wait...");
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            activity.progressDialog.setIndeterminate(false);
            // Cancelling by a touch outside only closes the dialog: the download goes on, and
            // later onProgress calls do nothing because the dialog is no longer showing.
            activity.progressDialog.setCanceledOnTouchOutside(true);
            activity.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            activity.progressDialog.show();
        }

        @Override
        public void onComplete(final File file) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed before the file is handed to a video app.
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()){
                        activity.progressDialog.dismiss();
                    }
                    activity.handleDownloadedFile(file);
                }
            });
        }

        @Override
        public void onStart() {
            activity.runOnUiThread(() -> showProgressDialog());
        }

        @Override
        public void onFailed() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.progressDialog != null){
                        activity.progressDialog.dismiss();
                    }
                    // Load link backup.
                    if (checkBackup){
                        // This is only reached for a long-press download; a fallback download has
                        // checkBackup false, so its failure ends the chain.
                        activity.loadBackupLink(name);
                    }
                }
            });
        }

        @Override
        public void onProgress(int progress) {
            activity.runOnUiThread(()-> updateProgress(progress));
        }
    }
}
