package fonts;

import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The executor and the two ways FontLoader runs a load on it.
 */
class Concurrency
{
	/**
	 * One named thread at the given process priority, ended after keepAliveMillis without work.
	 */
	static ExecutorService createExecutor(final String threadName, final int priority, int keepAliveMillis) {
		// Core size 0 with an unbounded queue never starts a second thread. Tasks run one at a
		// time in submission order, on a thread that ends after keepAliveMillis idle and is
		// started again by the next task.
		return new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
			new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable runnable) {
					return new Thread(new Runnable() {
						@Override
						public void run() {
							// The priority is set inside the new thread because
							// Process.setThreadPriority applies to the calling thread.
							Process.setThreadPriority(priority);
							runnable.run();
						}
					}, threadName);
				}
			});
	}

	/**
	 * Runs callable on executor and passes its result to reply on that thread; an exception
	 * passes null.
	 */
	static <T> void executeAsync(Executor executor, final Callable<T> callable, final Consumer<T> reply) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = callable.call();
				} catch (Exception e) {
					// The exception itself is dropped, so the reply cannot tell a failure from a
					// null result.
					result = null;
				}
				// reply runs on the executor thread, not on the caller's.
				reply.accept(result);
			}
		});
	}

	/**
	 * Waits up to timeoutMillis for callable on executor; running out of time counts as an
	 * interrupt.
	 */
	static <T> T executeSync(ExecutorService executor, Callable<T> callable, int timeoutMillis)
		throws InterruptedException
	{
		Future<T> future = executor.submit(callable);
		try {
			// On timeout the task is not cancelled and holds the single thread until it returns.
			return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			// The callable's own exception is rethrown wrapped as unchecked.
			throw new RuntimeException(e);
		} catch (TimeoutException e) {
			throw new InterruptedException("timeout");
		}
	}
}
