/*
 * Runs a looping progress animation on the Progress window while DICOM communication is in
 * progress. start shows the window and spawns a thread that steps the bar every 100 ms until stop
 * clears the shared flag. That thread then calls Progress.close.
 */
package com.melvitro.dicomapplet.dicom.table;

import java.awt.Dimension;

public class ProgressB
{
	/**
	 * Volatile because stop writes it from the caller's thread while the animation thread and
	 * Progress.close's thread read it.
	 */
	public volatile boolean ProcessIsRunning = true;
	private static ProgressB instance = null;
	
	private ProgressB()
	{}
	
	public static ProgressB getInstance()
	{
		if(instance == null)
			instance = new ProgressB();
		return instance;
	}
	
	public void stop()
	{
		ProcessIsRunning = false;
	}
	
	public void start(Dimension dim)
	{
		// Set before the new thread starts, so a close still pending from an earlier run sees true
		// and leaves the window up.
		ProcessIsRunning = true;
		Progress.progress.setMaximum( 10);
		Progress.progress.setMinimum( 0 );
		Progress.progress.setValue( 0 );
		Progress.label.setText( "Dicom Communication" );
		Progress.showProgress( null, dim, new Dimension(200,35) );
		
		Thread inProgressT = new Thread()
		{
			public void run()
			{
				int i = 0;
				while(ProcessIsRunning)
				{
					try
					{
						i++;
						Progress.progress.setValue( i );
						sleep(100);
						// Resetting after showing 10 makes the bar cycle through 1..10, filling
						// and then starting over.
						if(i==10)
						{
							i=0;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}	
				}
				Progress.close();
			}
		};
		inProgressT.start();	
	}
}
