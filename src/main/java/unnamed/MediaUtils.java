package unnamed;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device helpers.
 */
public final class MediaUtils {
    private MediaUtils() {
    }

    /** True when the device runs in television UI mode. */
    public static boolean isTvLayout(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        // The mask drops the night-mode bits so only the device type is compared.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
