/*
 * Subclasses JFileChooser and adds a blocking helper that shows an open dialog and returns the
 * chosen path as a string, or null. The chooser can also be embedded in a panel directly, as
 * EditDicom does. An inner FileFilter accepts files by name suffix.
 */
package com.melvitro.dicomapplet.dicom.table;

import java.awt.Component;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class QRFileChooser extends JFileChooser
{

	/**
	 * A fresh chooser is built on each call, so it starts in the default directory and no earlier
	 * selection carries over.
	 */
	public static String chooseFile(String[] types, String desc, JComponent comp )
	{
		QRFileChooser fileChooser = new QRFileChooser( types, desc );
		return fileChooser.getSelectedFile( comp );
	}

	public QRFileChooser( String[] filetypes, String filterDesc )
	{
		super();
	}

	/**
	 * Blocks until the dialog closes; returns null when it is cancelled or nothing is selected.
	 */
	public String getSelectedFile( Component parent )
	{
		int returnVal = showOpenDialog( parent );

		if( returnVal == JFileChooser.APPROVE_OPTION )
		{
			System.out.println( "You chose to open this file: " + this.getSelectedFile().getName() );
		}
		// An error result from the dialog also ends here and yields null.
		if( returnVal != JFileChooser.APPROVE_OPTION || this.getSelectedFile() == null )
			return null;

		return this.getSelectedFile().toString();
	}

	// ---------------------------- Inner Classes  ----------------------------------------
	private class QRFileFilter extends FileFilter
	{
		private String desc = "";
		private String[] filetypes = null;

		public QRFileFilter( String desc )
		{
			this.desc = desc;
		}

		public boolean accept( File f )
		{
			// With no suffixes set through addExtension, every file and directory passes.
			if( filetypes == null || filetypes.length == 0 )
				return true;

			for( int i = 0; i < filetypes.length; i++ )
			{
				// Uses a plain case-sensitive endsWith, so "dcm" matches "xdcm" but not
				// "IMAGE.DCM".
				if( f.getName().endsWith( filetypes[i] ) )
					return true;
			}
			return false;
		}

		/**
		 * Replaces the suffix list instead of adding to it; the array reference itself is stored.
		 */
		public void addExtension( String[] filetypes )
		{
			this.filetypes = filetypes;
		}

		public String getDescription()
		{
			return desc;
		}
	}
}
