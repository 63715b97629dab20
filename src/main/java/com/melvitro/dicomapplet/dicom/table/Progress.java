/*
 * Holds one app-wide progress popup as static state: a title label, a status label and a bar
 * stacked in a borderless JWindow. The labels and bar are public so ProgressB and others update
 * them directly. close hides the window from a short-lived thread after checking ProgressB's
 * running flag.
 */
package com.melvitro.dicomapplet.dicom.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class Progress
{
	
	public static JProgressBar  	progress = new JProgressBar();
	public static JLabel			label = new JLabel("ImgView load ...");
	public static JLabel			labelTitle = new JLabel(" l o a d  d a t a  ...");
	/**
	 * Null until the first showProgress; later calls reuse it, along with the parent frame given
	 * on that first call.
	 */
	public static JWindow 			window;

	public static void setTitleTxt(String txt)
	{
		labelTitle.setText(txt);	
	}
	
	public static void setlabelTxt(String txt)
	{
		label.setText(txt);	
	}
	
	public static void showProgress(JFrame frame,Dimension xy,Dimension wh)
	{
		if(window == null)
		{
			window = new JWindow(frame);
			window.getContentPane().setLayout(new GridLayout(3,1));
			window.getContentPane().add(labelTitle);
			window.getContentPane().add(label);
			window.getContentPane().add(progress);
			window.setBackground(Color.black);
			window.getContentPane().setBackground(Color.black);
			progress.setForeground(Color.green);
			label.setForeground(Color.blue);
			labelTitle.setForeground(Color.darkGray);
			labelTitle.setFont(new Font("",Font.BOLD,12));
		}
		
		// Dimensions act as point and size: xy (300,200) with wh (200,35) gives a 200×35 window
		// whose corner is at x 300, y 200.
		window.setBounds(xy.width,xy.height,wh.width,wh.height);
		window.setVisible(true);
	}
	
	public static void close()
	{
		// Hides after 100 ms on a separate thread, so close() returns at once, unless ProgressB has
		// started again meanwhile.
		Thread td = new Thread()
		{
			public void run()
			{
				try
				{
					// If the sleep is interrupted, the exception is printed and the window stays
					// visible.
					sleep(100);
					if( !ProgressB.getInstance().ProcessIsRunning )
						window.setVisible(false);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		td.start();
	}
	
}
