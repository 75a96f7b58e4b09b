package com.norteren.apkmaker;

import com.norteren.apklib.AmInputStream;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Moves objects from the stream into queue until end of stream or failure, waiting while the queue
 * is full. endObject is always queued last, after any error is stored.
 */
public class ReceiveWorker implements Runnable {

	public final BlockingQueue<Object> queue;
	public final Object endObject = new Object(); 
	public final AmInputStream ais;
	public Throwable error;
	
	public ReceiveWorker(AmInputStream ais) {
		queue = new ArrayBlockingQueue<Object>(100);
		this.ais = ais;
	}

	@Override
	public void run() {
		try {
		while(true) {
			Object obj = ais.read();
			if(obj == null) return;
			queue.put(obj);
		}
		} catch(Throwable ex) {
			error = ex;
		} finally {
			try {
				queue.put(endObject);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
