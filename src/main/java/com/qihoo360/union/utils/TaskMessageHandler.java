/*
 * Dispatches TaskMessage objects on this handler's thread: code 1 passes params[0] to finish, 2
 * passes all params to onProgressUpdate, 3 calls onCancelled, and other codes are ignored.
 */
package com.qihoo360.union.utils;

import android.os.Handler;
import android.os.Message;

class TaskMessageHandler extends Handler {

	public void handleMessage(Message message) {
		TaskMessage taskMessage = (TaskMessage) message.obj;
		switch (message.what) {
			case 1:
				taskMessage.task.finish(taskMessage.params[0]);
				break;

			case 2:
				taskMessage.task.onProgressUpdate(taskMessage.params);
				break;

			case 3:
				taskMessage.task.onCancelled();
				break;
		}
	}
}
