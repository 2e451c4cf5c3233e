/*
 * Reports an AsyncTask's completion to the shared handler. done reads the result and posts message
 * 1 for onPostExecute, or posts message 3 on cancellation.
 */
package com.dortelix.sdk.dlna;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class TaskFuture extends FutureTask {


	private AsyncTask owner;

	TaskFuture(AsyncTask owner, Callable callable) {
		super(callable);
		this.owner = owner;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected final void done() {
		Object result = null;
		try {
			result = this.get();
		} catch (InterruptedException e) {

		} catch (ExecutionException e) {
			// Failures inside doInBackground are rethrown on the pool thread, so no message is
			// posted.
			throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
		} catch (CancellationException e) {
			AsyncTask.internalHandler.obtainMessage(3, new AsyncTask.AsyncResult(this.owner, (Object[]) null)).sendToTarget();
			return;
		} catch (Throwable t) {

			throw new RuntimeException("An error occured while executing doInBackground()", t);
		}

		// An interrupted get also reaches here, with a null result.
		AsyncTask.internalHandler.obtainMessage(1, new AsyncTask.AsyncResult(this.owner, result)).sendToTarget();
	}
}
