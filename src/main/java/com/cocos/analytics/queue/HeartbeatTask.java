package com.cocos.analytics.queue;

/**
 * Periodic task that sends a heartbeat event while the heartbeat is started.
 */
final class HeartbeatTask implements Runnable {
	private EventQueue queue;
	HeartbeatTask(EventQueue queue){
		this.queue = queue;
	}

	@Override
	public final void run() {
		// Each run is one tick, for the queue this task was built with.
		EventQueue.sendHeartbeat(queue);
	}
}
