/*
 * Runnable template: run calls beforeStart, performaTask and onCompleted in order and sends any
 * throwable to onError. cancel sets a flag that subclasses poll through isCanceled.
 */
package com.garnelix.shoppingaio.tasks;

import com.garnelix.shoppingaio.provider.TheFindServiceManager;

import org.apache.http.client.HttpClient;

public abstract class BaseTask implements Runnable
{	
	/**
	 * One client shared by every task, separate from the service manager's client.
	 */
	private static HttpClient http = TheFindServiceManager.createHttpClient();
	
	private volatile boolean canceled = false;
	private Object lock;
	
	public BaseTask()	
	{	
		lock = new Object();
	}
	
	protected abstract void beforeStart();
	protected abstract void performaTask() throws Exception;
	protected abstract void onCompleted();
	protected abstract void onCanceled();
	protected abstract void onError(Throwable th);
	
	public final void run()
	{				
		try			
		{
			if(isCanceled())
				return;
							
			beforeStart();
			performaTask();				
			onCompleted();					
		}
		catch (Throwable e) 
		{										
			onError(e);			
		}				
	}
	
	public final void cancel()
	{
		synchronized(lock)
		{
			canceled = true;
		}				
		// onCanceled runs on the thread that called cancel.
		onCanceled();
	}
	
	public final boolean isCanceled()
	{		
		return canceled;
	}
	
	public HttpClient getHttpClient()
	{
	  return http;
	}
}
