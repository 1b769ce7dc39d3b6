/*
 * Decodes image file bytes into ARGB pixel arrays and draws white text into a fixed 64x64 bitmap,
 * returning every result through public fields that the caller reads after each call. To load an
 * image, call fillImageFileData, fill aImageFileData, then call loadImage, which decodes the
 * bytes, drops the file buffer and sets the image size, pitch, alpha flag and pixels. drawText and
 * drawTextEx reuse one Paint, one Rect and one bitmap, so each call overwrites the text fields
 * left by the previous one. computeSampleSize is a separate static helper that picks a decode
 * downsampling factor.
 */
package com.zennobex.android.jgxcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class JNIGraphUtils {
	public Paint oFont = new Paint();
	public Bitmap fontImage = null;
	public Canvas fontCanvas = null;
	public byte[] aImageFileData = null;
	
	public int iImageWidth = 0;
	public int iImageHeight = 0;
	public int iImagePitch = 0;
	public int iImageAlpha = 0;
	public int[] aImageData = null;
	
	public int iTextWidth = 0;
	public int iTextHeight = 0;
	public int iTextPitch = 0;	
	public int iTextAlpha = 0;
	public int[] aTextData = null;

	private Rect mTextRect = new Rect( );

    JNIGraphUtils( )
    {
    	// The canvas is fixed at 64x64, so text larger than this is clipped when its pixels are
    	// copied out.
    	fontImage = Bitmap.createBitmap( 64, 64, Bitmap.Config.ARGB_8888 );
    	fontCanvas = new Canvas( fontImage );
    	fontImage.eraseColor( Color.TRANSPARENT );    	
    	// Sized to the whole bitmap, so rows in aTextData are always 64 ints apart, whatever the
    	// text width.
    	aTextData = new int[ 64 * 64 ];

    	oFont.setTypeface( Typeface.create( Typeface.DEFAULT, Typeface.NORMAL ));
    	oFont.setAntiAlias( true );
    }

	public void setFontFace( Typeface oFace )
	{
    	oFont.setTypeface( oFace );
    	oFont.setAntiAlias( true );
	}
	
	/**
	 * The buffer starts zeroed and must be filled before loadImage runs; a zero length makes the
	 * decode fail.
	 */
	public void fillImageFileData( final int iLength )
	{
		aImageFileData = new byte [ iLength ];
	}
	
	/**
	 * Returns 0 on success or -1 if decoding fails, and drops the file bytes in both cases; with
	 * no earlier fillImageFileData the buffer is null and reading its length throws
	 * NullPointerException.
	 */
	public int loadImage( )
	{
		int iSuccess = 0;
		Bitmap oImg = BitmapFactory.decodeByteArray( aImageFileData, 0, aImageFileData.length );
		
		aImageFileData = null;
		
		if ( oImg != null )
		{
			iImageWidth = oImg.getWidth( );
			iImageHeight = oImg.getHeight( );
			// Row size in bytes at 4 bytes per ARGB int, so a 100 pixel wide image has a pitch of
			// 400.
			iImagePitch = iImageWidth << 2;
			iImageAlpha = oImg.hasAlpha( ) ? 1 : 0;

			aImageData = new int[ iImageWidth * iImageHeight ];			
			
			// A stride equal to the width packs the rows with no padding.
			oImg.getPixels( aImageData, 0, iImageWidth, 0, 0, iImageWidth, iImageHeight );
			// Only the int array is kept, so the bitmap's memory is released at once.
			oImg.recycle( );			
		}
		else
		{
			iSuccess = -1;
		}
		
		return iSuccess;
	}
	
	public void releaseImageData( )
	{
		aImageFileData = null;
		aImageData = null;
	}
	
	public int getTextWidth( final String cText, final int iSize )
	{
    	oFont.setTextSize( iSize );
    	oFont.getTextBounds( cText, 0, cText.length( ), mTextRect );
    	
		// Reports 0 instead of a negative width.
		return mTextRect.width( ) >= 0 ? mTextRect.width( ) : 0;        	
	}
	
    public void drawText( final char acText, int iSize )
    {
    	String cCharacter = String.format( "%c", acText );
    	    	    	
    	oFont.setTextSize( iSize );

    	// Clears the previous glyph so that its pixels do not mix with the new one.
    	fontImage.eraseColor( Color.TRANSPARENT );    

    	oFont.getTextBounds( cCharacter, 0, 1, mTextRect );
    	
    	oFont.setColor( Color.WHITE );

    	// getTextBounds measures from the origin at x=0, so right includes any left-side bearing.
    	iTextWidth = mTextRect.right;
    	// ascent is negative, so with ascent -15, descent 4 and bounds bottom 3 the height is
    	// 15+4+3=22.
    	iTextHeight = ( int )( -oFont.ascent( ) + oFont.descent( ) + mTextRect.bottom );
    	
    	// Putting the baseline at -ascent places the top of the ascent at row 0.
    	fontCanvas.drawText( cCharacter, 0, -oFont.ascent( ), oFont );

		if ( iTextWidth > 0 )
			fontImage.getPixels(
				aTextData,
				0,
				fontImage.getWidth( ),
				0,
				0,
				Math.min( iTextWidth, fontImage.getWidth( )),
				Math.min( iTextHeight, fontImage.getHeight( )));
		
		// The pitch is the full bitmap row, 64*4=256 bytes, because the copy uses the bitmap width
		// as its stride.
		iTextPitch = fontImage.getWidth( ) << 2;
    }
    
    /**
     * Same steps as drawText, but for a whole string, so anything wider than 64 pixels is clipped.
     */
    public void drawTextEx( final String cText, int iSize )
    {
    	oFont.setTextSize( iSize );

    	fontImage.eraseColor( Color.TRANSPARENT );    

    	oFont.getTextBounds( cText, 0, cText.length( ), mTextRect );
    	
    	oFont.setColor( Color.WHITE );

    	iTextWidth = mTextRect.right;
    	iTextHeight = ( int )( -oFont.ascent( ) + oFont.descent( ) + mTextRect.bottom );
    	
    	fontCanvas.drawText( cText, 0, -oFont.ascent( ), oFont );

		if ( iTextWidth > 0 )
			fontImage.getPixels(
				aTextData,
				0,
				fontImage.getWidth( ),
				0,
				0,
				Math.min( iTextWidth, fontImage.getWidth( )),
				Math.min( iTextHeight, fontImage.getHeight( )));
		
		iTextPitch = fontImage.getWidth( ) << 2;
    }
    
    /**
     * outWidth and outHeight must already hold the image size; -1 in either limit means no limit.
     */
    public static int computeSampleSize( BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels )
	{
		double w = options.outWidth;
		double h = options.outHeight;

		// Smallest factor that keeps the pixel count under the limit: 4000x3000 with a limit of
		// 1000000 gives ceil(sqrt(12))=4.
		int lowerBound = ( maxNumOfPixels == -1 ) ? 1 : ( int ) Math
				.ceil( Math.sqrt( w * h / maxNumOfPixels ) );
		// Largest factor that keeps both sides at least minSideLength: 4000x3000 with 500 gives
		// min(8,6)=6.
		int upperBound = ( minSideLength == -1 ) ? 128 : ( int ) Math
				.min( Math.floor( w / minSideLength ), Math.floor( h
						/ minSideLength ) );

		int initialSize;
		// If the pixel limit needs more reduction than the side limit allows, the pixel limit
		// wins.
		if ( upperBound < lowerBound )
		{
			initialSize = lowerBound;
		}
		else if ( ( maxNumOfPixels == -1 ) && ( minSideLength == -1 ) )
		{
			initialSize = 1;
		}
		else if ( minSideLength == -1 )
		{
			initialSize = lowerBound;
		}
		else
		{
			initialSize = upperBound;
		}

		// Round up to a power of two for small sizes, else to a multiple of 8
		int roundedSize;
		// For example 3 becomes 4, 5 becomes 8, 10 becomes 16 and 17 becomes 24.
		if ( initialSize <= 8 )
		{
			roundedSize = 1;
			while ( roundedSize < initialSize )
			{
				roundedSize <<= 1;
			}
		}
		else
		{
			roundedSize = ( initialSize + 7 ) / 8 * 8;
		}

		return roundedSize;
	}
}
