// Stand-in for the casty library (pl.droidsonroids.casty, a Google Cast helper), which no registry serves; with no
// cast device to be had, it keeps the listener and the route button, and no device is ever found.
package pl.droidsonroids.casty;

import android.app.Activity;

import androidx.mediarouter.app.MediaRouteButton;

/**
 * Cast helper of one Activity. Without a cast device nothing ever connects, so the listener is
 * kept but never called.
 */
public class Casty {

    /** Told when a cast session starts or ends. */
    public interface OnConnectChangeListener {
        void onConnected();

        void onDisconnected();
    }

    private final Activity activity;
    private OnConnectChangeListener onConnectChangeListener;
    private MediaRouteButton mediaRouteButton;

    private Casty(Activity activity) {
        this.activity = activity;
    }

    public static Casty create(Activity activity) {
        return new Casty(activity);
    }

    /** The mini controller shows only during a session, which never starts here. */
    public Casty withMiniController() {
        return this;
    }

    public void setOnConnectChangeListener(OnConnectChangeListener onConnectChangeListener) {
        this.onConnectChangeListener = onConnectChangeListener;
    }

    /** Keeps the button; with no device found it stays as it is. */
    public void setUpMediaRouteButton(MediaRouteButton mediaRouteButton) {
        // Casty itself hands the button to the Cast SDK's CastButtonFactory; here it is only
        // stored.
        this.mediaRouteButton = mediaRouteButton;
    }
}
