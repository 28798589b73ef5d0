/*
 * Runs the SD card walk for subclasses: start builds a PathScanner over "/mnt/sdcard/" with this
 * object as callback, runs scan on four threads, waits for all of them and returns the count that
 * subclasses raise through the protected helpers.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SdcardPathIterator implements PathScanner.Callback {

	private static final String TAG = SdcardPathIterator.class.getSimpleName();

	private static class Worker extends Thread {

		private final PathScanner scanner;
		private final CountDownLatch latch;

		public Worker(String name, PathScanner scanner, CountDownLatch latch) {
			super(name);
			this.scanner = scanner;
			this.latch = latch;
		}

		@Override
		public void run() {
			try {
				scanner.scan();
			} catch (Throwable e) {
				Log.e(TAG, "", e);
				throw e;
			} finally {
				// Counting down in finally lets start stop waiting even when a worker's scan
				// throws.
				latch.countDown();
			}
		}

	}

	private AtomicInteger count = new AtomicInteger();

	public static final String SDCARD_PATH = "/mnt/sdcard/";

	public SdcardPathIterator() {
	}


	public int start() {
		final PathScanner scanner = new PathScanner(this, new String[]{SDCARD_PATH});
		scanner.prepare();

		int threadCount = 4;
		// Reset before the workers start, so each call returns only this run's count.
		count.set(0);

		CountDownLatch latchs = new CountDownLatch(threadCount);
		for (int i = 1; i <= threadCount; i++) {
			new Worker("Scan #" + i, scanner, latchs).start();
		}

		try {
			// If interrupted, the flag is restored and the count reached so far is returned while
			// workers may still be running.
			latchs.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Log.e(TAG, "Cancelled", e);
		}
		return count.get();
	}

	protected final int incrementAndGetCount() {
		return count.incrementAndGet();
	}

	protected final int decrementAndGetCount() {
		return count.decrementAndGet();
	}

	protected final void setCount(int v) {
		count.set(v);
	}

	protected final int getCount() {
		return count.get();
	}

}
