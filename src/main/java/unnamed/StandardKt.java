/*
 * Kotlin facade class that combines the listed standard-library parts and cannot be instantiated.
 */
package unnamed;

import kotlin.Metadata;

@Metadata(d1 = {"kotlin/StandardKt__StandardKt", "kotlin/StandardKt__SynchronizedKt"}, k = 4, mv = {1, 8, 0}, xi = 49)
public final class StandardKt extends StandardKt__SynchronizedKt {
    private StandardKt() {
    }
}
