package unnamed;

import com.prinonia.it.model.Link;

/**
 * Receives each link a provider finds.
 */
public interface LinkCallback {
    /**
     * Called separately for each link, never with a batch of links.
     */
    void onLink(Link link);
}
