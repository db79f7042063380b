package org.dalsalix.beep.transport.tcp;

/**
 * This interface definition is used by the {@link TCPSelector}
 *  whenever it shuts down due an error
 * 
 */
public interface SelectorShutdownHandler {
	/**
	 * Called after a fatal selector error has been logged, on whichever thread hit the error.
	 */
	void onShutdown();
}
