package com.ralvetix.wstreamd.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Bounded first-in first-out queue between a producer and a consumer thread.
 * add() waits while the queue is full, remove() while it is empty.
 */
public class SurveyorFIFO {
	private BlockingQueue queue;

	public SurveyorFIFO(int pCapacity) {
		queue = new ArrayBlockingQueue(pCapacity);
	}
	public boolean isFull() {
		return queue.remainingCapacity() == 0;
	}
	public boolean isEmpty() {
		return queue.isEmpty();
	}
	public void add(Object pObj) throws InterruptedException {
		queue.put(pObj);
	}
	public Object remove() throws InterruptedException {
		return queue.take();
	}
}
