/*
 * Turns a list of JPEG images into one PDF by packing their paths and orientations into a single
 * string and handing it, with page size and layout, to a native converter. A failed conversion
 * throws PdfConversionException and a successful one returns 0, while an empty image list returns
 * 1 without converting.
 */
package com.melvitor.documentscanner;

import android.text.TextUtils;

import java.io.File;

import unnamed.PdfConversionException;
import unnamed.NativeLoader;

public class PDFWrapper {

	public static int convertToPdf( File[] imagePathArray, int[] orientations, String destinationPath, int pageSize, int pageLayout )
	throws PdfConversionException
	{
		final String filenames = joinFilePaths( imagePathArray, orientations, ':' );
		return PDFWrapper.jpegToPdf( filenames, destinationPath, pageSize, pageLayout );
	}

	/**
	 * Example: files /a.jpg and /b.jpg with orientations 90 and 0 give "/a.jpg:90:/b.jpg:0";
	 * orientations needs at least as many entries as files, or indexing throws.
	 */
	private static final String joinFilePaths( final File[] files, final int[] orientations, final char separator )
	{
	        final StringBuffer buffer = new StringBuffer();
	        final int n = files.length;
	        
	        // An empty array yields null, which jpegToPdf treats as nothing to convert.
	        if ( n == 0 )
	        {
	        	return null;
	        }
	        
	        for ( int i = 0; i < n - 1; i++ )
	        {
	        		buffer.append( files[i].getAbsolutePath() );
	        		buffer.append( separator );
	        		buffer.append( orientations[i] );
	        		buffer.append( separator );
	        }
	        
	        buffer.append( files[n -1].getAbsolutePath() );
	        buffer.append( separator );
	        buffer.append( orientations[n -1] );
	        
	        return buffer.toString();
	}

	private static final native int nativeJpegToPdf( final String fileList, final String destinationFilename, final int page_size, final int page_layout );

    private static final int jpegToPdf( final String fileList, final String destinationFilename, final int page_size, final int page_layout )
    throws PdfConversionException
    {
    	if ( TextUtils.isEmpty( fileList ) )
    	{
    		return 1;
    	}
    	
		try {
		    NativeLoader.ensureLoaded();
		}
		catch( java.lang.ExceptionInInitializerError e)
		{
			// A failure to initialise the native library becomes exception code 4096.
			throw new PdfConversionException( 4096 );
		}
		
		final int result = PDFWrapper.nativeJpegToPdf(fileList, destinationFilename, page_size, page_layout);
		
		// Any nonzero native result is thrown with that code, so the return below is always 0.
		if  ( result != 0 )
		{
		   	throw new PdfConversionException( result );
		}  
		
		return result;
    }
}
