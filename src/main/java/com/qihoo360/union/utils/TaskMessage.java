/*
 * Pairs a task with the values for TaskMessageHandler; a cancellation carries none.
 */
package com.qihoo360.union.utils;

class TaskMessage {

	final AsyncTaskEx task;
	final Object[] params;

	TaskMessage(AsyncTaskEx task, Object... params) {
		this.task = task;
		this.params = params;
	}
}
