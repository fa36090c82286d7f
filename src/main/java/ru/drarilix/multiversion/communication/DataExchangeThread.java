package ru.drarilix.multiversion.communication;

/**
 * A worker that runs one exchange operation for DataExchangeActivity.
 */
public interface DataExchangeThread
{
	Thread getThread();

	/** Whether the screen closes by itself after a successful run. */
	void setAutoClose(boolean autoClose);

	/** Interrupts the exchange (the Stop button). */
	void StopExchange();
}
