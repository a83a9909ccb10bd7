/*
 * Runs on the executor thread and calls the task's doInBackground with the stored params.
 */
package com.qihoo360.union.utils;

class TaskWorker extends TaskCallable {

	final AsyncTaskEx task;

	TaskWorker(AsyncTaskEx task) {
		this.task = task;
	}

	public Object call() {
		return task.doInBackground(params);
	}
}
