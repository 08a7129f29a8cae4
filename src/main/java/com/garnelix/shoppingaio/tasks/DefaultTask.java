/*
 * Empty versions of every BaseTask hook, so subclasses override only the steps they need.
 */
package com.garnelix.shoppingaio.tasks;

public class DefaultTask extends BaseTask 
{

	@Override
	protected void beforeStart() 
	{
		
	}

	@Override
	protected void performaTask() throws Exception 
	{
		
	}

	@Override
	protected void onCompleted() 
	{
		
		
	}

	@Override
	protected void onCanceled() 
	{
		
		
	}

	@Override
	protected void onError(Throwable th) 
	{
		
		
	}

}
