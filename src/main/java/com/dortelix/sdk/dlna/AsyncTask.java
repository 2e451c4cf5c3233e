package com.dortelix.sdk.dlna;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a computation on a background thread pool and publishes its result
 * through a handler.
 * <p/>
 * An asynchronous task is defined by 3 generic types, called <code>Params</code>,
 * <code>Progress</code> and <code>Result</code>, and the steps
 * <code>doInBackground</code>, <code>onProgressUpdate</code> and
 * <code>onPostExecute</code>.
 *
 * @param <Params>   the type of the parameters sent to the task upon execution
 * @param <Progress> the type given as parameter to onProgressUpdate()
 * @param <Result>   the type of the result from the operation
 */

public abstract class AsyncTask<Params, Progress, Result> {

	public static final Class<?> logClass = AsyncTask.class;

	/**
	 * Carries the task and its payload to InternalHandler. data is null for a cancellation
	 * message.
	 */
	public static final class AsyncResult<Data> {

		final AsyncTask task;
		final Data[] data;

		public AsyncResult(AsyncTask task, Data... data) {
			this.task = task;
			this.data = data;
		}
	}

	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	private static final ThreadFactory threadFactory = new ThreadFactory() {

		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public final Thread newThread(Runnable r) {
			// Threads are numbered with a counter that starts at 1.
			return new Thread(r, "VDR AsyncTask #" + this.threadNumber.getAndIncrement());
		}
	};

	/**
	 * The work queue is unbounded, so the executor never rejects work and never grows past its 9
	 * core threads. The maximum of 128 is never reached.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(9, 128, 1, TimeUnit.SECONDS,
			workQueue, threadFactory);

	/**
	 * Created during class initialisation, so it posts to the looper of the thread that first
	 * loads AsyncTask. That thread must have a looper.
	 */
	public static final InternalHandler internalHandler = new InternalHandler();

	public static final class InternalHandler extends Handler {

		private InternalHandler() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public final void handleMessage(Message msg) {
			AsyncResult result = (AsyncResult) msg.obj;
			// Code 1 delivers the result, 2 delivers progress and 3 signals cancellation. A task
			// cancelled after its result was posted gets onPostExecute(null). Status becomes
			// FINISHED only after onPostExecute returns.
			switch (msg.what) {
				case 1:
					AsyncTask task = result.task;
					task.onPostExecute(task.future.isCancelled() ? null : result.data[0]);
					task.status = Status.FINISHED;
					break;
				case 2:
					result.task.onProgressUpdate(result.data);
					break;
				case 3:
					onCancelled();
					break;
			}
		}
	}

	public enum Status {
		/**
		 * Indicates that the task has not been executed yet.
		 */
		PENDING,
		/**
		 * Indicates that the task is running.
		 */
		RUNNING,
		/**
		 * Indicates that {@link AsyncTask#onPostExecute} has finished.
		 */
		FINISHED,
	}

	private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {

		Params[] params;

		private WorkerCallable() {
		}
	}

	private final FutureTask<Result> future;
	private volatile Status status = Status.PENDING;
	private final WorkerCallable<Params, Result> worker;

	@SuppressWarnings("unchecked")
	public AsyncTask() {
		this.worker = new WorkerCallable<Params, Result>() {

			@Override
			public final Result call() throws Exception {
				// Pool threads are reused, so this priority stays on the thread for later tasks.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(this.params);
			}
		};

		this.future = new TaskFuture(this, worker);
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected static void onCancelled() {
	}

	protected abstract Result doInBackground(Params... params);

	/**
	 * Interrupts a running worker, and done() then posts code 3 instead of a result. Returns false
	 * once the task has completed.
	 */
	public final boolean cancel() {
		return this.future.cancel(true);
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		// A task runs at most once: both RUNNING and FINISHED throw.
		if (this.status != Status.PENDING) {
			switch (this.status) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");

				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed (a task can be executed only once)");
				default:
					break;
			}
		}

		this.status = Status.RUNNING;
		// Params are set before submission. Handing the future to the executor makes them visible
		// to the worker thread.
		this.worker.params = params;

		AsyncTask.executor.execute(this.future);

		return this;
	}
}
