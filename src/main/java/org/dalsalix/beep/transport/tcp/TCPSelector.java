/*
 * Runs one selector loop that hands each ready key's attached handler to that handler's executor.
 * Other threads do not touch registrations directly: registerChannel and addChannelInterests queue
 * tasks that the loop runs before each select. Ready operations are removed from a key's interest
 * set before dispatch, so a handler must add them back to get further events. close stops the
 * loop, shuts the executor down and closes every registered channel and then the selector. An I/O
 * error, or a closed selector or a rejected dispatch while still running, ends the loop and calls
 * the optional shutdown handler.
 */
package org.dalsalix.beep.transport.tcp;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.dalsalix.beep.transport.tcp.handlers.SelectorHandler;

/**
 * TCPSelector wraps and manages a Selector. New channels are
 * registered via {@link #registerChannel}. All SelectionKeys
 * are cancelled and closed by {@link #close}.
 * 
 *
 */
public class TCPSelector implements Runnable {
	private final Logger LOG4J_LOGGER = Logger.getLogger(getClass());
	/**
	 * Guarded by its own monitor, not this object's, so callers can queue tasks without waiting
	 * for a dispatch pass to finish.
	 */
	List<Runnable> pendingRegistrations = new ArrayList<Runnable>(16);

	Selector selector = null;

	/**
	 * Volatile so that a close made on another thread is seen at the loop's next check.
	 */
	volatile boolean running = true;

	private ExecutorService executor;

	private SelectorShutdownHandler shutdownHandler;

	public TCPSelector(ExecutorService executor) throws IOException {
		this(executor, null);
	}

	public TCPSelector(ExecutorService executor,
			SelectorShutdownHandler shutdownHandler) throws IOException {
		selector = Selector.open();
		this.executor = executor;
		this.shutdownHandler = shutdownHandler;

	}

	public void run() {
		running = true;
		try {
			while (true) {
				synchronized (this) {
					if (!running) {
						return;
					}

					doPendingRegistrations();
				}

				// Blocks until a key is ready or wakeup is called. A wakeup with nothing ready
				// gives 0 and loops back to run the queue.
				int nkeys = selector.select();
				if (nkeys == 0) {
					continue;
				}

				synchronized (this) {
					if (!running) {
						return;
					}
					Set<SelectionKey> set = selector.selectedKeys();
					Iterator<SelectionKey> it = set.iterator();

					while (it.hasNext()) {
						SelectionKey s = it.next();

						// Removed now, because the selector never clears its selected set and the
						// key would otherwise be handled again.
						it.remove();

						if (!s.isValid()) {
							// not a valid
							// selectionkey
							// anymore
							continue;
						}

						SelectorHandler handler = (SelectorHandler) s
								.attachment();

						assert (s == handler.getSelectionKey());

						try {
							// For example, with interests READ|WRITE and only READ ready, the
							// interests become WRITE, so the key stops firing for reads until the
							// handler re-adds them.
							s.interestOps(s.interestOps() & ~s.readyOps());
						} catch (CancelledKeyException e) {
							// this socket channel is
							// dead
							// just ignore it
						} finally {
							// In finally, so that a handler whose key was cancelled still runs and
							// can find its channel gone.
							handler.getExecutor().execute(handler);
						}
					}
				}
			}

		} catch (IOException e) {
			close();
			onFatalError(e);
		} catch (ClosedSelectorException e) {
			// A closed selector after close has cleared running is the normal way out and is not
			// reported.
			if (isRunning()) {
				onFatalError(e);
			}
		} catch (RejectedExecutionException e) {
			if (isRunning()) {
				close();
				onFatalError(e);
			}
		}

	}

	private void onFatalError(Throwable t) {
		LOG4J_LOGGER.fatal("TCP Selector thread is going down with error: "
				+ t.getMessage(), t);
		if (shutdownHandler != null) {
			shutdownHandler.onShutdown();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void close() {
		// Cleared first so that the loop, woken next, returns at its next check instead of
		// dispatching.
		running = false;
		try {

			selector.wakeup();
			executor.shutdown();
			if (!executor.isTerminated()) {
				// Waits at most 30 ms for running handlers before forcing the executor down.
				executor.awaitTermination(30, TimeUnit.MILLISECONDS);
				executor.shutdownNow();
			}

			synchronized (this) {
				try {

					boolean selectorKeysNotCancelled = true;
					// Repeats the whole pass if the key set changes during the iteration.
					while (selectorKeysNotCancelled) {
						try {

							for (SelectionKey selectionKey : selector.keys()) {
								selectionKey.channel().close();
								selectionKey.cancel();
							}

							selectorKeysNotCancelled = false;
						} catch (ConcurrentModificationException e) {
							LOG4J_LOGGER.debug(e.getMessage(), e);
						}
					}
				} catch (ClosedSelectorException e) {
					// do nothing
				}

				selector.close();
			}
		} catch (Exception e) {
			onFatalError(e);
		}
	}

	public void registerChannel(final SelectableChannel channel,
			final int interests, final SelectorHandler handler)
			throws IOException {

		// Deferred to the selector thread, because register blocks while another thread is inside
		// select on the same selector.
		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					SelectionKey sk = channel.register(selector, interests,
							handler);
					handler.setSelectionKey(sk);
				} catch (ClosedChannelException e) {
					LOG4J_LOGGER.error(e.getMessage(), e);
					try {
						handler.getExecutor().execute(handler);
					} catch (RejectedExecutionException re) {
						LOG4J_LOGGER.error(re.getMessage(), re);
						if (!executor.isShutdown()) {
							throw re;
						}
					}
				}
			}
		};
		invokeLater(task);
	}

	public void addChannelInterests(final SelectableChannel channel,
			final int interests, final SelectorHandler handler)
			throws IOException {

		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Skipped when the channel has no key on this selector or its key is no longer
				// valid.
				SelectionKey sk = channel.keyFor(selector);
				if (sk != null && sk.isValid()) {
					try {
						sk.interestOps(sk.interestOps() | interests);
					} catch (CancelledKeyException e) {
						LOG4J_LOGGER.error(e.getMessage(), e);
						try {
							handler.getExecutor().execute(handler);
						} catch (RejectedExecutionException re) {
							LOG4J_LOGGER.error(re.getMessage(), re);
							if (!executor.isShutdown()) {
								throw re;
							}
						}
					}
				}
			}
		};

		invokeLater(task);
	}

	private void doPendingRegistrations() {
		synchronized (pendingRegistrations) {
			for (Runnable i : pendingRegistrations) {
				// Tasks run in the order they were queued, so a registration queued before an
				// interest change is applied first.
				i.run();
			}

			pendingRegistrations.clear();
		}
	}

	private void invokeLater(Runnable task) {
		synchronized (pendingRegistrations) {
			pendingRegistrations.add(task);
		}

		// Wakes a select already in progress so the queued task runs without waiting for I/O.
		selector.wakeup();

	}

	public ExecutorService getExecutor() {
		return executor;
	}
}
