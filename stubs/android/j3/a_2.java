// Stand-in for the camera library's listenable future: a future whose listeners run once it is done.
package j3;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class a_2<V> extends CompletableFuture<V> {

    /**
     * Runs the listener on the executor once the future is done, at once if it already is.
     */
    public void c(Runnable listener, Executor executor) {
        whenComplete((value, error) -> executor.execute(listener));
    }
}
