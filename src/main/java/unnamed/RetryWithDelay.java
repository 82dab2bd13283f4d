package unnamed;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * For retryWhen: each error is retried after the delay, up to maxRetries times; the next error
 * goes through to the subscriber.
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {
    private final int maxRetries;
    private final int delayMillis;
    /**
     * The count is per instance and never resets, so one instance allows maxRetries retries in
     * total.
     */
    private int retryCount;

    public RetryWithDelay(int maxRetries, int delayMillis) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
    }

    @Override
    public Observable<?> apply(Observable<? extends Throwable> errors) {
        return errors.flatMap(throwable -> {
            // With maxRetries 3, errors 1 to 3 wait delayMillis and the 4th is passed on; with 0,
            // nothing is retried.
            if (++retryCount <= maxRetries) {
                // The timer's single item makes retryWhen resubscribe.
                return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
            }
            return Observable.error(throwable);
        });
    }
}
