package unnamed;

import java.io.File;

/**
 * Reports one file download; callbacks arrive on the download's background thread.
 */
public interface DownloadListener {
    void onStart();

    /** Percent done, 0 to 100. */
    void onProgress(int progress);

    void onComplete(File file);

    void onFailed();
}
