/*
 * Callable whose argument array is filled in separately and passed on to doInBackground.
 */
package com.qihoo360.union.utils;

import java.util.concurrent.Callable;

abstract class TaskCallable implements Callable {
	// Set by AsyncTaskEx.execute before the task is queued.
	Object[] params;
}
