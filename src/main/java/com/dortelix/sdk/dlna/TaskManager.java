package com.dortelix.sdk.dlna;

import android.net.ConnectivityManager;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Worker thread that runs queued RendererTasks one at a time, waking every 500 ms to check the
 * current task, start the next one, or queue a poll.
 */
public class TaskManager
		extends Thread
{
	private final static Class<?> logClass = TaskManager.class;
	private ConcurrentLinkedQueue<RendererTask> queue;
	private RendererTask current;
	private volatile boolean running;
	private long taskStartTime;
	private boolean busy;
	private volatile boolean idleSuppressed;
	/** Set when a request of the current task could not be submitted. */
	public volatile boolean aborted = false;

	public TaskManager()
	{
		this.queue = new ConcurrentLinkedQueue<RendererTask>();
		this.current = null;
		this.running = true;
		this.taskStartTime = 0L;
		this.busy = false;
		this.idleSuppressed = false;
		setName("TaskManager | Thread");
	}

	/**
	 * Tasks are kept only when the network is Wi-Fi and a device is selected; otherwise they are
	 * dropped without notice.
	 */
	public final void addTask(final RendererTask task, final String who)
	{
		if (Scanner.getNetworkType() == ConnectivityManager.TYPE_WIFI)
		{
			if (BRecv.getDeviceSelected() != null)
			{
				final boolean stop = task instanceof StopTask;
				final boolean poll = task instanceof PollTask;
				if (stop)
				{
					// a StopTask cancels and drops everything still queued
					final Iterator<RendererTask> it = this.queue.iterator();
					while (it.hasNext())
					{
						it.next().done = true;
					}
					this.queue.clear();
				}
				this.queue.add(task);
				if (!poll)
				{
					XmlUtils.getLogger(TaskManager.logClass).info("Adding task: " + task.toString() + " added by " + who + "; tasks: " + this.queue.size());
					// Any non-poll task resets this flag, so a StopTask stops idle polling
					// until a later non-poll task or setIdleSuppressed(false) re-enables it.
					this.idleSuppressed = stop;
				}
			}
		}
	}

	public final RendererTask getCurrent()
	{
		return this.current;
	}

	/**
	 * Poll tasks are neither logged nor marked done. Only a StopTask finishing as "ended"
	 * sets the transport state to STOPPED. Clearing current and busy lets the next pass take from
	 * the queue.
	 */
	private void finishTask(final String reason)
	{
		if (this.current != null && !(this.current instanceof PollTask))
		{
			XmlUtils.getLogger(TaskManager.logClass).info("Finishing: " + this.current.toString() + ", reason: " + (this.current.failed ? "failed" : reason));
			this.current.done = true;
			if (this.current instanceof StopTask && reason != null && reason.equals("ended"))
			{
				BRecv.setTransportState(TransportState.STOPPED);
			}
		}
		this.current = null;
		this.busy = false;
	}

	@Override
	public void run()
	{
		try
		{
			XmlUtils.getLogger(TaskManager.logClass).info("Starting task manager");
		}
		catch (ConcurrentModificationException ex)
		{
		}
		// Each pass does exactly one of three things: watch the running task, start a queued task,
		// or enqueue a poll. So done flags and timeouts are noticed up to 500 ms late.
		while (this.running)
		{
			if (this.busy)
			{
				final long currentTime = Calendar.getInstance().getTimeInMillis();
				if (this.current.done)
				{
					this.finishTask("ended");
				}
				else if (this.current.failed)
				{
					this.finishTask("failed");
				}
				else if (currentTime - this.taskStartTime > this.current.timeout)
				{
					this.finishTask("timeout");
				}
			}
			else if (!this.queue.isEmpty())
			{
				this.current = this.queue.poll();
				this.taskStartTime = Calendar.getInstance().getTimeInMillis();
				if (!(this.current instanceof PollTask))
				{
					XmlUtils.getLogger(TaskManager.logClass).info("Starting: " + this.current.toString());
				}
				// Busy is set before starting, so the next pass watches this task instead of
				// starting another.
				this.busy = true;
				this.current.start();
			}
			else if (!this.idleSuppressed)
			{
				// nothing queued: schedule a poll task
				addTask(new PollTask(), "Task Manager");
			}
			try
			{
				sleep(500L);
			}
			catch (Exception ex2)
			{
			}
		}
		XmlUtils.getLogger(TaskManager.logClass).error("Task Manager stopped working...");
	}

	public final void shutdown()
	{
		this.running = false;
	}

	public final void setIdleSuppressed(final boolean state)
	{
		this.idleSuppressed = state;
	}
}
