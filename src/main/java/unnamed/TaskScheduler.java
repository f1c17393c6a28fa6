package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runs DownloadJobs on one java.util.Timer thread. tasks holds the jobs still scheduled; a job
 * taken out of it (cancel, or a caller removing it under lock) does not run again.
 */
public final class TaskScheduler
{
	/**
	 * Every read or change of tasks holds this lock; callbacks and timer scheduling run outside
	 * it.
	 */
	public final Object lock = new Object();
	public final Vector tasks = new Vector(4, 4);
	public final Timer timer = new Timer();

	/** One timer entry per run of a job. */
	private final class Run extends TimerTask
	{
		private final DownloadJob job;

		Run( DownloadJob job )
		{
			this.job = job;
		}

		public void run()
		{
			synchronized( lock )
			{
				// Skips a job that was cancelled while its run was waiting on the timer.
				if( !tasks.contains(job) )
					return;
			}
			try
			{
				if( job.callback != null )
					job.callback.onTimer(job.id, job);
			}
			catch( Exception e )
			{
				// one failing job must not stop the timer thread
			}
			// Checked again because the callback ran unlocked and may have cancelled the job
			// itself.
			synchronized( lock )
			{
				if( !tasks.contains(job) )
					return;
				// A false count ends the job, so it leaves tasks and is not rescheduled.
				if( !job.countRun() )
				{
					tasks.removeElement(job);
					return;
				}
			}
			start(job, job.period);
		}
	}

	public final void schedule( DownloadJob job )
	{
		if( job == null )
			return;
		synchronized( lock )
		{
			// A job already in tasks is not scheduled twice; the test goes by equals.
			if( tasks.contains(job) )
				return;
			tasks.addElement(job);
		}
		start(job, job.delay);
	}

	private void start( DownloadJob job, long delay )
	{
		try
		{
			timer.schedule(new Run(job), delay);
		}
		catch( IllegalStateException e )
		{
			// the timer was cancelled at shutdown
			synchronized( lock )
			{
				tasks.removeElement(job);
			}
		}
	}

	/** Drops every job whose pageUrl is key. */
	public final void cancel( String key )
	{
		if( key == null )
			return;
		synchronized( lock )
		{
			// Walks backwards so removeElementAt does not skip the element after a removed one.
			for( int i = tasks.size() - 1; i >= 0; i-- )
			{
				if( key.equals(((DownloadJob)tasks.elementAt(i)).pageUrl) )
					tasks.removeElementAt(i);
			}
		}
	}
}
