package ru.drarilix.multiversion.communication;

import ru.drarilix.multiversion.DrariLixMaterialActivity;

/**
 * Base of the exchange screens of every version: keeps the result of the exchange and the action
 * run when it completes. The versions add the layout, the progress text and the jobs.
 */
public abstract class DataExchangeActivity extends DrariLixMaterialActivity implements IDataExchangeActivity
{
	private int activityResult = 0;

	private Runnable onCompleteHandler = null;

	/** Sets what runs when the exchange completes. */
	protected void setOnCompleteHandler(Runnable handler)
	{
		onCompleteHandler = handler;
	}

	@Override
	public void exchangeCompleted()
	{
		if (onCompleteHandler != null)
			runOnUiThread(onCompleteHandler);
	}

	@Override
	public int getActivityResult()
	{
		return activityResult;
	}

	@Override
	public void setActivityResult(int result)
	{
		activityResult = result;
		setResult(result);
	}

	@Override
	public boolean prepareTask(String action)
	{
		return true;
	}

	@Override
	public void finalTask(String action, String result)
	{
		exchangeCompleted();
	}
}
