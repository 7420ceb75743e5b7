/*
 * Runnable that the queue's scheduler runs every 30 seconds to flush and upload events.
 */
package com.cocos.analytics.queue;

final class FlushTask implements Runnable {
	private EventQueue queue;
	FlushTask(EventQueue queue){
		this.queue = queue;
	}
	
	@Override
	public final void run() {
		EventQueue.checkAndUploadLog(queue);
	}
	

}
