package unnamed;

import java.util.Vector;

/**
 * A priority queue shared by producer and consumer threads: a higher priority is taken first,
 * equal priorities in arrival order. take blocks until an item comes. Used for Dispatcher2's
 * requests and PageLoader2's messages.
 */
public final class MessageQueue
{
	private final Vector items = new Vector();
	/**
	 * This runs in parallel with items: same index, same entry.
	 */
	private final Vector priorities = new Vector();

	/** Same as put(item, priority, false, -1). */
	public final void enqueue(Object item, int priority)
	{
		put(item, priority, false, -1L);
	}

	/**
	 * Adds the item behind those of the same or a higher priority, or in front of those of the
	 * same priority when first is set. delay is unused (-1).
	 */
	public final synchronized void put(Object item, int priority, boolean first, long delay)
	{
		if (item == null)
		{
			// A null item is ignored, so a null from take always means timeout or interrupt.
			return;
		}
		int i = 0;
		int n = items.size();
		while (i < n)
		{
			int p = ((Integer) priorities.elementAt(i)).intValue();
			// Stopping at the first lower priority puts the item behind equal ones; with first
			// set, it goes in front of them. For example, with priorities [5,3,3,1], a 3 goes to
			// index 3, and with first set to index 1.
			if (p < priority || (first && p == priority))
			{
				break;
			}
			i++;
		}
		items.insertElementAt(item, i);
		priorities.insertElementAt(new Integer(priority), i);
		// notifyAll wakes every waiting taker; each rechecks the queue under the lock.
		notifyAll();
	}

	/**
	 * Removes and returns the first item, waiting up to timeout ms for one (0 waits without limit).
	 * Returns null on timeout or interrupt. matcher and key are unused (callers pass null and 0).
	 */
	public final synchronized Object take(int timeout, EntryMatcher matcher, int key)
	{
		// 0 for end means no deadline, and wait(0) waits without limit.
		long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0L;
		while (true)
		{
			if (!items.isEmpty())
			{
				Object item = items.elementAt(0);
				items.removeElementAt(0);
				priorities.removeElementAt(0);
				return item;
			}
			long wait = 0L;
			if (end > 0L)
			{
				// The rest of the time is recomputed after each wakeup, so a taker that loses the
				// item to another waits only what is left.
				wait = end - System.currentTimeMillis();
				if (wait <= 0L)
				{
					return null;
				}
			}
			try
			{
				wait(wait);
			}
			catch (InterruptedException e)
			{
				// An interrupt gives null, like a timeout.
				return null;
			}
		}
	}

	public final synchronized void clear()
	{
		items.removeAllElements();
		priorities.removeAllElements();
	}

	/** Drops the queued requests of one tab (HttpRequest.pageUrl), next-page prefetches apart (see Worker.groupId). */
	public final synchronized void removeGroup(String group)
	{
		// Walking backwards keeps removals from shifting the entries not yet visited.
		for (int i = items.size() - 1; i >= 0; i--)
		{
			Object item = items.elementAt(i);
			if (item instanceof HttpRequest && group.equals(((HttpRequest) item).pageUrl) && !((HttpRequest) item).prefetch)
			{
				items.removeElementAt(i);
				priorities.removeElementAt(i);
			}
		}
	}

	/** Drops the queued items that match the pattern (EntryMatcher.matches(item, pattern) == 0). */
	public final synchronized void removeMatching(String[] pattern)
	{
		for (int i = items.size() - 1; i >= 0; i--)
		{
			Object item = items.elementAt(i);
			// matches returns 0 for a match.
			if (item instanceof EntryMatcher && ((EntryMatcher) item).matches(item, pattern) == 0)
			{
				items.removeElementAt(i);
				priorities.removeElementAt(i);
			}
		}
	}
}
