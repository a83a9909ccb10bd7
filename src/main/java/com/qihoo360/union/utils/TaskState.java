/*
 * The three states an AsyncTaskEx is in: not started, working, done.
 */
package com.qihoo360.union.utils;

enum TaskState {
	PENDING, RUNNING, FINISHED
}
