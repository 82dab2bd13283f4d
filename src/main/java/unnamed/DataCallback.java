/*
 * Declares a single-method callback that receives a ResponseData result carrying both type
 * parameters.
 */
package unnamed;

public interface DataCallback<T, C> {
    void onResult(ResponseData<T, C> result);
}
