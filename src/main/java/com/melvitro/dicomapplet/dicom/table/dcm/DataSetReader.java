package com.melvitro.dicomapplet.dicom.table.dcm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

public class DataSetReader {
  
  /**
   * The factories are shared by all readers.
   */
  private final static DcmParserFactory pFact = DcmParserFactory.getInstance();
  private final static DcmObjectFactory oFact = DcmObjectFactory.getInstance();
  
  public DataSetReader(){}
  
  /**
   * Reads a dataset from a file, optionally including the pixel data
   * 
   * @param file
   * @return
   * @throws Exception 
   */
  public Dataset readDataSet( File file, boolean readPixelData ) throws Exception{
      // -1 as stop tag reads the whole file; Tags.PixelData stops parsing at the pixel data, so it
      // is left out of the dataset.
      if(readPixelData)
          return this.readDataSet( file, -1 );
      else
          return this.readDataSet( file, Tags.PixelData );
      
  }

  /**
   * Reads a dataset from a stream, optionally including the pixel data
   * 
   * @param in
   * @return
   * @throws Exception 
   */
  public Dataset readDataSet( InputStream in, boolean readPixelData ) throws Exception {
      if( readPixelData )
          return this.readDataSet( in, -1 );
      else
          return this.readDataSet( in, Tags.PixelData );
      
  }

  
  /**
   * Reads a dataset from a file up to the given stop tag
   * 
   * @param file
   * @return
   * @throws Exception 
   */
  public Dataset readDataSet( File file, int stopTag ) throws Exception{
      // This overload opens the stream, so it also closes it, even when parsing throws.
      InputStream in = new BufferedInputStream(new FileInputStream(file));
      try
      { return _readDataSet( in, stopTag);
      }
      finally
      { if (in != null)
          try
          { in.close();
          }
          catch (IOException ignore)
          { ignore.printStackTrace();
          }
      }
  }

  /**
   * Reads a dataset from a stream up to the given stop tag
   * 
   * @param in
   * @return
   * @throws Exception 
   */
  public Dataset readDataSet( InputStream in, int stopTag ) throws Exception {
    // The caller keeps ownership of the stream; it is not closed here.
    return this._readDataSet( in, stopTag );
  }
  
  /**
   * Detects the file format and parses the stream up to the stop tag
   * 
   * @param in
   * @return
   * @throws Exception 
   */
  private Dataset _readDataSet( InputStream in, int stopTag ) throws Exception {
    DcmParser parser = pFact.newDcmParser(in);
    
    // Null means the content was not recognised as a DICOM format; this is reported as an
    // exception.
    FileFormat format = parser.detectFileFormat();
    if(format != null){
          Dataset ds = oFact.newDataset();
          // The handler must be set before parsing, or the parsed elements never reach ds.
          parser.setDcmHandler( ds.getDcmHandler() );
          parser.parseDcmFile( format, stopTag );
          return ds;
    } else {
      throw new Exception("_readDataSet: WRONG FileFormat !!  parser.detectFileFormat() >"+format);
    }
  }
  
}
