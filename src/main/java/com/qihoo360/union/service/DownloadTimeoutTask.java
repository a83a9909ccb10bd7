/*
 * Timer callback that, when it fires, sends a message with what 0 to the handler of the service
 * reached through the owning listener.
 */
package com.qihoo360.union.service;

import android.os.Message;

import java.util.TimerTask;

class DownloadTimeoutTask extends TimerTask {
	final ServiceDownloadListener owner;
	DownloadTimeoutTask(final ServiceDownloadListener owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		Message message = new Message();  
        message.what = 0;  
        owner.service.handler.sendMessage(message); 
	}
	
}
