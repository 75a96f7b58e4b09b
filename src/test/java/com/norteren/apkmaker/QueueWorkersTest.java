/*
 * Checks SendWorker and ReceiveWorker, which move objects between a queue and an Am stream, each
 * on its own thread. One test joins them through a pipe and expects strings and a file in order,
 * then the receiver's endObject, with no error recorded by either worker. The other test fills the
 * receiver's queue before anything is taken and expects every object and then endObject once it is
 * drained.
 */
package com.norteren.apkmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.norteren.apklib.AmInputStream;
import com.norteren.apklib.AmOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueWorkersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void objectsCrossThePipeInOrderThenEndObject() throws Exception {
		final PipedOutputStream out = new PipedOutputStream();
		PipedInputStream in = new PipedInputStream(out);
		final SendWorker send = new SendWorker(new AmOutputStream(out));
		AmInputStream ais = new AmInputStream(in);
		ais.setFolder(tmp.newFolder("in"));
		ReceiveWorker receive = new ReceiveWorker(ais);
		File file = tmp.newFile("a.txt");
		Files.write(file.toPath(), "data".getBytes("UTF-8"));

		// The pipe is closed from the sending thread, as a reader of a pipe whose writer died fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				send.run();
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}).start();
		new Thread(receive).start();
		// Putting SendWorker.endObject is what lets send.run() return. The pipe is then closed,
		// and the receiver reaches the end of the stream.
		send.queue.put("first");
		send.queue.put(file);
		send.queue.put("last");
		send.queue.put(SendWorker.endObject);
		// Each poll waits at most 10 seconds and gives null on timeout, so a stuck worker fails
		// the check instead of hanging the test.
		assertEquals("first", receive.queue.poll(10, TimeUnit.SECONDS));
		File got = (File) receive.queue.poll(10, TimeUnit.SECONDS);
		assertEquals("data", new String(Files.readAllBytes(got.toPath()), "UTF-8"));
		assertEquals("last", receive.queue.poll(10, TimeUnit.SECONDS));
		assertSame(receive.endObject, receive.queue.poll(10, TimeUnit.SECONDS));
		assertNull(send.error);
		assertNull(receive.error);
	}

	/**
	 * Nothing is taken until the receiver waits: with 100 objects on a full queue of 100 it waits to
	 * add endObject, with 101 to add the last object.
	 */
	@Test
	public void receiverWaitsForRoomInAFullQueue() throws Exception {
		for (int count : new int[] { 100, 101 }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			AmOutputStream aos = new AmOutputStream(bytes);
			for (int i = 0; i < count; i++)
				aos.write("m" + i);
			ReceiveWorker receive = new ReceiveWorker(new AmInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			Thread thread = new Thread(receive);
			thread.start();
			// The loop also ends if the thread has died, so a receiver that never blocks cannot
			// hang here.
			while (thread.getState() != Thread.State.WAITING && thread.isAlive())
				Thread.sleep(10);
			for (int i = 0; i < count; i++)
				assertEquals("m" + i, receive.queue.poll(10, TimeUnit.SECONDS));
			assertSame(receive.endObject, receive.queue.poll(10, TimeUnit.SECONDS));
			assertNull(receive.error);
		}
	}
}
