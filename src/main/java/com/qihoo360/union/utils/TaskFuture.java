/*
 * FutureTask that runs a TaskWorker for one AsyncTaskEx. When it completes, done runs on the
 * worker thread and forwards the outcome through AsyncTaskEx.handler.
 */
package com.qihoo360.union.utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class TaskFuture extends FutureTask {

	final AsyncTaskEx task;

	TaskFuture(AsyncTaskEx task, TaskCallable worker) {
		super(worker);
		this.task = task;
	}

	/**
	 * Hands the result (what 1) or the cancellation (what 3) to the main thread's TaskMessageHandler.
	 */
	@Override
	protected void done() {
		try {
			AsyncTaskEx.handler.obtainMessage(1, new TaskMessage(task, get())).sendToTarget();
		} catch (CancellationException e) {
			AsyncTaskEx.handler.obtainMessage(3, new TaskMessage(task)).sendToTarget();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			// A failure inside doInBackground sends no message; it is rethrown on the worker
			// thread with its cause.
			throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
		}
	}
}
