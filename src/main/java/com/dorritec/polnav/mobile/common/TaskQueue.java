package com.dorritec.polnav.mobile.common;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued background tasks one after another on its own thread; pause() holds the queue
 * (e.g. while a route is calculated) until resume().
 */
public class TaskQueue
{
	private final LinkedBlockingQueue<Runnable> tasks;
	private final Thread worker;
	private boolean paused = false;
	private volatile boolean stopped = false;

	public TaskQueue(int capacity)
	{
		tasks = new LinkedBlockingQueue<Runnable>(capacity);
		worker = new Thread(new Runnable() {
			public void run() {
				while (!stopped) {
					try {
						Runnable task = tasks.take();
						synchronized (TaskQueue.this) {
							while (paused && !stopped)
								TaskQueue.this.wait();
						}
						if (!stopped)
							task.run();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "TaskQueue");
		worker.setDaemon(true);
		worker.start();
	}

	public boolean add(Runnable task)
	{
		return tasks.offer(task);
	}

	public synchronized void pause()
	{
		paused = true;
	}

	public synchronized void resume()
	{
		paused = false;
		notifyAll();
	}

	public void stop()
	{
		stopped = true;
		worker.interrupt();
	}
}
