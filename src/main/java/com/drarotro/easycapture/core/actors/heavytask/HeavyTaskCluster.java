/*
 * Runs heavy tasks on a fixed-size thread pool backed by a priority queue, so waiting tasks are
 * taken by HeavyTaskPriority and then by submission order. submit wraps each Runnable in a Task
 * that carries a sequence number and a future, and restart moves the queued tasks to a fresh pool.
 * Every public method is synchronized on the cluster, so executor is never replaced while another
 * of them uses it.
 */
package com.drarotro.easycapture.core.actors.heavytask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-process workers of the heavy tasks (interpretation, PDF work), taken by priority then by arrival.
 */
public class HeavyTaskCluster {

	private final int workers;

	private final AtomicLong sequence = new AtomicLong();

	private ThreadPoolExecutor executor;

	private int restarts;

	private Date startedAt;

	public HeavyTaskCluster(int workers) {
		this.workers = workers;
		start();
	}

	private void start() {
		// Core and maximum size are both workers, so the pool never grows. The unbounded
		// PriorityBlockingQueue orders waiting entries through Task.compareTo.
		executor = new ThreadPoolExecutor(workers, workers, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>());
		startedAt = new Date();
	}

	public synchronized CompletableFuture<Void> submit(HeavyTaskPriority priority, Runnable task) {
		// The sequence number breaks ties: two waiting NORMAL tasks numbered 5 and 6 are taken 5
		// first.
		Task queued = new Task(priority, sequence.incrementAndGet(), task);
		executor.execute(queued);
		return queued.result;
	}

	/**
	 * Stops the workers (interrupting running tasks) and starts new ones that take the waiting tasks.
	 */
	public synchronized void restart() {
		List<Runnable> waiting = new ArrayList<>();
		// The queue is drained before shutdownNow, which would otherwise remove the waiting tasks
		// from the pool.
		executor.getQueue().drainTo(waiting);
		executor.shutdownNow();
		restarts++;
		start();
		waiting.forEach(executor::execute);
	}

	public synchronized ClusterState getState() {
		// Active and completed counts come from the current pool, so done starts again from zero
		// after each restart while restarts keeps counting.
		return new ClusterState(!executor.isShutdown(), workers, executor.getActiveCount(), executor.getQueue().size(),
				executor.getCompletedTaskCount(), restarts, startedAt);
	}

	public synchronized void stop() {
		executor.shutdownNow();
	}

	private static final class Task implements Runnable, Comparable<Task> {

		private final HeavyTaskPriority priority;

		private final long order;

		private final Runnable work;

		private final CompletableFuture<Void> result = new CompletableFuture<>();

		private Task(HeavyTaskPriority priority, long order, Runnable work) {
			this.priority = priority;
			this.order = order;
			this.work = work;
		}

		@Override
		public void run() {
			try {
				work.run();
				result.complete(null);
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		}

		@Override
		public int compareTo(Task other) {
			// Enum order puts HIGH before NORMAL, so any HIGH task sorts ahead of every NORMAL
			// one.
			int byPriority = priority.compareTo(other.priority);
			return byPriority != 0 ? byPriority : Long.compare(order, other.order);
		}
	}
}
