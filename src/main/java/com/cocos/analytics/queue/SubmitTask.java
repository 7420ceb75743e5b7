/*
 * Runnable posted once per added event to flush and upload right away.
 */
package com.cocos.analytics.queue;

final class SubmitTask implements Runnable {
	private EventQueue queue;
	SubmitTask(EventQueue queue){
		this.queue = queue;
	}
	
	@Override
	public final void run() {
		EventQueue.checkAndUploadLog(queue);
	}
	

}
