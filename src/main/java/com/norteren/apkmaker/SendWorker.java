/*
 * Writes Strings and Files taken from the queue to the AmOutputStream on its own thread until
 * endObject is taken. A null or any other type throws. Any failure is stored in error and stops
 * the loop.
 */
package com.norteren.apkmaker;

import com.norteren.apklib.AmOutputStream;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SendWorker implements Runnable {

	public final BlockingQueue<Object> queue;
	/**
	 * Static, so every SendWorker shares one marker, matched by identity.
	 */
	public final static Object endObject = new Object(); 
	public final AmOutputStream aos;
	public Throwable error;
	
	public SendWorker(AmOutputStream aos) {
		queue = new ArrayBlockingQueue<Object>(100);
		this.aos = aos;
	}

	@Override
	public void run() {
		try {
		while(true) {
			Object obj = queue.take();
			if(obj == endObject) break;
			if(obj == null)
				throw new Error("Null object in send queue");
			if(obj instanceof String)
				aos.write((String) obj);
			else if(obj instanceof File)
				aos.write((File) obj);
			else
				throw new Error("Invalid object type: " + obj.getClass().getName());
		}
		} catch(Throwable ex) {
			error = ex;
		}
	}

}
