package com.welvonex.vimobile;

/**
 * An immutable class to represent the width and height of an object.
 * Works a lot like java.awt.Dimension.
 */
public class Dimension
{
	public final int width;
	public final int height;

	public Dimension(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Returns a new Dimension object where it has the original dimension
	 * and scales it to fit the maxDimension at original aspect ratio
	 */
	public static Dimension getScaledDimension(Dimension original, Dimension maxDimension)
	{
	     // The ratio steps multiply before dividing, so each product must stay within int range.
	     int original_width = original.width;
	     int original_height = original.height;
	     int max_width = maxDimension.width;
	     int max_height = maxDimension.height;
	    
	     int new_width = original_width;
	     int new_height = original_height;
	    
	     // first check if we need to scale width
	     if (original_width > max_width) {
	         //scale width to fit
	         new_width = max_width;
	         //scale height to maintain aspect ratio
	         new_height = (new_width * original_height) / original_width;
	     }
	    
	     // then check if we need to scale even with the new height
	     if (new_height > max_height) {
	         //scale height to fit instead
	         new_height = max_height;
	         //scale width to maintain aspect ratio
	         new_width = (new_height * original_width) / original_height;
	     }
	    
	     return new Dimension(new_width, new_height);       
	}
	
	/**
	 * Returns a new Dimension object where it has the original dimension
	 * and scales it to shrink to fit the maxDimension at original aspect ratio
	 */
	public static Dimension shrinkToFit(Dimension original, Dimension maxDimension)
	{
	     int original_width = original.width;
	     int original_height = original.height;
	     int max_width = maxDimension.width;
	     int max_height = maxDimension.height;
	    
	     int new_width = original_width;
	     int new_height = original_height;
	    
	     // first check if we need to scale width
	     if (original_width > max_width) {
	         //scale width to fit
	         new_width = max_width;
	         //scale height to maintain aspect ratio
	         new_height = (new_width * original_height) / original_width;
	     }
	    
	     // then check if we need to scale even with the new height
	     if (new_height > max_height) {
	         //scale height to fit instead
	         new_height = max_height;
	         //scale width to maintain aspect ratio
	         new_width = (new_height * original_width) / original_height;
	     }
	    
	     return new Dimension(new_width, new_height);       
	}
	
	/**
	 * Returns a new Dimension object where it has the original dimension
	 * and scales it up to fit the maxDimension at original aspect ratio
	 */
	public static Dimension scaleToFit(Dimension original, Dimension maxDimension)
	{
	     int original_width = original.width;
	     int original_height = original.height;
	     int max_width = maxDimension.width;
	     int max_height = maxDimension.height;
	    
	     int new_width = original_width;
	     int new_height = original_height;		

	     // A zero side would divide by zero in the ratio steps below.
	     if (original_width == 0 || original_height == 0)
	    	 return new Dimension(0, 0);
	     
	     // first check if we need to scale width
	     if (original_width < max_width) {
	         //scale width to fit
	         new_width = max_width;
	         //scale height to maintain aspect ratio
	         new_height = (new_width * original_height) / original_width;
	     }
	    
	     // then check if we need to scale even with the new height
	     if (new_height > max_height) {
	         //scale height to fit instead
	         new_height = max_height;
	         //scale width to maintain aspect ratio
	         new_width = (new_height * original_width) / original_height;
	     }
	    
	     // This pass only shrinks. It keeps the result within maxDimension when the original was
	     // already wider than the maximum and the width step was skipped.
	     return getScaledDimension(new Dimension(new_width, new_height), maxDimension);       
	}
}
