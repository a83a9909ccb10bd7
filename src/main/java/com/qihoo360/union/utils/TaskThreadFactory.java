/*
 * Names each new pool thread AsyncTaskEx #n, starting at 1; the atomic counter keeps numbers
 * unique when threads are created concurrently.
 */
package com.qihoo360.union.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class TaskThreadFactory implements ThreadFactory {

	private final AtomicInteger threadCounter;

	public TaskThreadFactory() {
		threadCounter = new AtomicInteger(1);
	}

	public Thread newThread(Runnable r) {
		return new Thread(r, (new StringBuilder("AsyncTaskEx #")).append(threadCounter.getAndIncrement()).toString());
	}
}
