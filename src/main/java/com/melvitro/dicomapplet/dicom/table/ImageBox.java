/*
 * Turns the pixel data of a DICOM file into a BufferedImage once, in the constructor, and paints
 * it scaled to fit the panel. _createImage reads size, bits, samples and photometric
 * interpretation from the dataset. It then either copies 8-bit RGB bytes into an RGB image, or
 * rescales monochrome values by slope and intercept and maps them through a window to 0..255 gray.
 * Any exception while reading or converting leaves image null and puts a label with its message in
 * the panel instead.
 */
package com.melvitro.dicomapplet.dicom.table;

import com.melvitro.dicomapplet.dicom.table.dcm.DataSetReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;

/**
 * Shows the image of a DICOM file scaled to the panel: uncompressed monochrome of 8 or 16 bits
 * through the file's window, or RGB of 8 bits. What it can't show it says in a label.
 */
public class ImageBox extends JPanel implements Scrollable
{
	private BufferedImage image = null;

	public ImageBox( File f )
	{
		super( new BorderLayout() );
		try
		{
			image = _createImage( new DataSetReader().readDataSet( f, true ) );
		}
		catch( Exception ex )
		{
			add( new JLabel( "Can't show the image of " + f + ": " + ex.getMessage(), JLabel.CENTER ) );
		}
	}

	private BufferedImage _createImage( Dataset ds ) throws Exception
	{
		DcmElement el = ds.get( Tags.PixelData );
		if( el == null )
			throw new Exception( "no pixel data" );
		ByteBuffer px = el.getByteBuffer();
		if( px == null )
			throw new Exception( "compressed pixel data" );
		int rows = ds.getInt( Tags.Rows, 0 );
		int cols = ds.getInt( Tags.Columns, 0 );
		int bits = ds.getInt( Tags.BitsAllocated, 8 );
		int samples = ds.getInt( Tags.SamplesPerPixel, 1 );
		String pi = ds.getString( Tags.PhotometricInterpretation );
		int n = rows * cols;
		// Needs rows*cols*samples*bits/8 bytes, e.g. 8 for a 2 x 2 image of 16-bit samples; extra
		// bytes are ignored, and missing Rows or Columns fail here through n == 0.
		if( n == 0 || px.remaining() < n * samples * bits / 8 )
			throw new Exception( "pixel data shorter than " + rows + " x " + cols );

		if( samples == 3 && bits == 8 && "RGB".equals( pi ) )
		{
			// planar configuration 1: all red, then all green, then all blue values
			boolean planar = ds.getInt( Tags.PlanarConfiguration, 0 ) == 1;
			BufferedImage img = new BufferedImage( cols, rows, BufferedImage.TYPE_INT_RGB );
			for( int i = 0; i < n; i++ )
			{
				// Interleaved data keeps pixel i at 3i, 3i+1, 3i+2, planar data at i, n+i, 2n+i;
				// for a 2 x 2 image pixel 1 reads bytes 3, 4, 5 or 1, 5, 9.
				int r = px.get( planar ? i : 3 * i ) & 0xFF;
				int g = px.get( planar ? n + i : 3 * i + 1 ) & 0xFF;
				int b = px.get( planar ? 2 * n + i : 3 * i + 2 ) & 0xFF;
				img.setRGB( i % cols, i / cols, r << 16 | g << 8 | b );
			}
			return img;
		}
		if( samples != 1 || ( bits != 8 && bits != 16 ) || pi == null || !pi.startsWith( "MONOCHROME" ) )
			throw new Exception( "can't show " + pi + " with " + samples + " samples of " + bits + " bits" );

		boolean signed = ds.getInt( Tags.PixelRepresentation, 0 ) == 1;
		double slope = _getDouble( ds, Tags.RescaleSlope, 1 );
		double intercept = _getDouble( ds, Tags.RescaleIntercept, 0 );
		double[] v = new double[n];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for( int i = 0; i < n; i++ )
		{
			int raw = bits == 8 ? ( signed ? px.get( i ) : px.get( i ) & 0xFF )
					: ( signed ? px.getShort( 2 * i ) : px.getShort( 2 * i ) & 0xFFFF );
			v[i] = raw * slope + intercept;
			min = Math.min( min, v[i] );
			max = Math.max( max, v[i] );
		}
		// without a window in the file the whole range of values is shown
		double width = _getDouble( ds, Tags.WindowWidth, max - min + 1 );
		double center = _getDouble( ds, Tags.WindowCenter, ( max + min + 1 ) / 2 );
		// low maps to gray 0 and low + width - 1 to 255. With center 100 and width 101, low = 100
		// - 0.5 - 50 = 49.5, so a value of 50 gives 0.5 / 100 * 255 = 1.275, truncated to 1.
		double low = center - 0.5 - ( width - 1 ) / 2;
		BufferedImage img = new BufferedImage( cols, rows, BufferedImage.TYPE_BYTE_GRAY );
		for( int i = 0; i < n; i++ )
		{
			// Values outside the window clamp to 0 or 255; for widths of 2 or less the divisor is
			// 1, which avoids dividing by zero or a negative.
			int gray = (int) Math.max( 0, Math.min( 255, ( v[i] - low ) / Math.max( width - 1, 1 ) * 255 ) );
			if( "MONOCHROME1".equals( pi ) )
				gray = 255 - gray;
			img.getRaster().setSample( i % cols, i / cols, 0, gray );
		}
		return img;
	}

	/** The first value of a decimal string, def when absent. */
	private double _getDouble( Dataset ds, int tag, double def )
	{
		String s = ds.getString( tag );
		// Only the first of backslash-separated values counts, so 40\400 gives 40; a value that is
		// not a number throws and ends in the constructor's label.
		return s == null ? def : Double.parseDouble( s.split( "\\\\" )[0].trim() );
	}

	protected void paintComponent( Graphics g )
	{
		super.paintComponent( g );
		if( image == null )
			return;
		// The smaller ratio fits the whole image: a 100 x 50 image in a 300 x 300 panel scales by
		// 3 and is drawn 300 x 150 from the top left.
		double scale = Math.min( (double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight() );
		g.drawImage( image, 0, 0, (int) ( image.getWidth() * scale ), (int) ( image.getHeight() * scale ), null );
	}

	// The panel fills the viewport it is shown in, so the image scales with it.
	public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

	public int getScrollableUnitIncrement( Rectangle r, int orientation, int direction ) { return 10; }

	public int getScrollableBlockIncrement( Rectangle r, int orientation, int direction ) { return 100; }

	public boolean getScrollableTracksViewportWidth() { return true; }

	public boolean getScrollableTracksViewportHeight() { return true; }
}
