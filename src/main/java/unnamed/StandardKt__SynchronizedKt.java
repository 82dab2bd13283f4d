package unnamed;

/**
 * The part StandardKt extends; it holds nothing.
 */
public class StandardKt__SynchronizedKt {
    /**
     * Package-private, so only classes in unnamed can create it.
     */
    StandardKt__SynchronizedKt() {
    }
}
