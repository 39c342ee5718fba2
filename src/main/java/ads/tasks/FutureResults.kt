package ads.tasks

import com.google.common.util.concurrent.Futures
import java.util.concurrent.Future

/** Future helpers, handed on to Guava's Futures. */
object FutureResults {
    /** The value of a finished future; throws ExecutionException(cause), CancellationException or IllegalStateException. */
    fun getDone(future: Future<*>): Any? = Futures.getDone(future)
}
