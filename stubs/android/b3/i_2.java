// Stand-in for Play services' Task: a result that completes once, with listeners called when it does.
package b3;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class i_2 extends CompletableFuture<Object> {

    /**
     * Calls the listener once the task is complete, at once if it already is.
     */
    public i_2 b(Consumer<i_2> listener) {
        whenComplete((result, error) -> listener.accept(this));
        return this;
    }

    /** Whether the task completed with a result. */
    public boolean m() {
        return isDone() && !isCompletedExceptionally();
    }

    /** The result, or null while there is none. */
    public Object i() {
        return m() ? getNow(null) : null;
    }
}
