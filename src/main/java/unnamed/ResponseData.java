package unnamed;

/**
 * Carries one value of type T and one of type C.
 */
public class ResponseData<T, C> {
    private final T first;
    private final C second;

    /**
     * Both values are kept as given, with no null check.
     */
    public ResponseData(T first, C second) {
        this.first = first;
        this.second = second;
    }
}
