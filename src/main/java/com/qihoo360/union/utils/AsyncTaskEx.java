/*
 * Runs a one-shot job on a shared background pool and reports back through the static
 * TaskMessageHandler. execute moves the task from PENDING to RUNNING, calls onPreExecute on the
 * caller's thread and submits the future; TaskMessageHandler then calls finish, which calls
 * onPostExecute and sets FINISHED. All instances share one executor, queue and handler.
 */
package com.qihoo360.union.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AsyncTaskEx {
	
	private static final BlockingQueue workQueue = new LinkedBlockingQueue(20);
	private static final ThreadFactory threadFactory = new TaskThreadFactory();
	/**
	 * The first 10 tasks get core threads, the next 20 wait in the queue, and then threads are
	 * added up to 200 in total; with 220 tasks in flight, executor.execute rejects the next one
	 * with an exception.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 200, 20L, TimeUnit.SECONDS, workQueue, threadFactory);
	static final TaskMessageHandler handler = new TaskMessageHandler();
	private final TaskCallable worker;
	private final FutureTask future;
	private volatile TaskState state = TaskState.PENDING;

	protected abstract Object doInBackground(Object... params);

	protected void onPreExecute() {}

	public AsyncTaskEx() {
		worker = new TaskWorker(this);
		future = new TaskFuture(this, worker);
	}
	
	protected void onPostExecute(Object result) {}
	protected void onProgressUpdate(Object... values) {}
	protected void onCancelled() {}
	
	public final boolean isCancelled() {
		return future.isCancelled();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}
	
	public final AsyncTaskEx execute(Object... params) {
		if(state != TaskState.PENDING)
			switch(state) {
			case RUNNING:
				throw new IllegalStateException("Cannot execute task: the task is already running.");

			case FINISHED:
				throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
			}
		state = TaskState.RUNNING;
		onPreExecute();
		// Stored before submission, since the pool may start the future at once.
		worker.params = params;
		executor.execute(future);
		return this;
	}

	/**
	 * <p>Called by TaskMessageHandler to deliver the result;
	 * a cancelled task receives null.</p>
	 */
	void finish(Object result) {
		if(isCancelled())
			result = null;
		onPostExecute(result);
		state = TaskState.FINISHED;
	}
}
