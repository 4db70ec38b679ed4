/*
 * Scales a bitmap, saves it as a JPEG in a given folder, and returns the file's path, name and
 * size as Intent extras. It also turns EXIF orientation constants into degrees, and rotate takes
 * that result to turn a bitmap upright.
 */
package kr.co.telnonor.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageManager {
	
	public Intent createConvertImage(Bitmap pBitmap, int pWidth, int pHeight, int pQuality, String pFolderPath) 
	{
		Intent retIntent = null;
		
		try {			
			Bitmap source = pBitmap;
			// The scaled image ignores aspect ratio, so an 800x800 target turns a 4000x3000 source
			// square. When the size already matches, createScaledBitmap may hand back the same
			// object, which the recycle check below allows for.
			pBitmap = Bitmap.createScaledBitmap(pBitmap, pWidth, pHeight, true);	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			pBitmap.compress(Bitmap.CompressFormat.JPEG, pQuality, baos);
			byte[] photoBytes = baos.toByteArray();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");	
			
			// create new file
			String newImgName = "/" + Build.MODEL + "-" + dateFormat.format(new Date()) + ".jpg";
			File createFile = new File(pFolderPath, newImgName);	
			createFile.createNewFile();
			try (FileOutputStream fos = new FileOutputStream(createFile)) {
				fos.write(photoBytes);
			}
			 
			if (pBitmap != null && pBitmap != source) {	
				// Only a new bitmap from the scaling step is recycled here, never the caller's.
				pBitmap.recycle();
				pBitmap = null;
			}
			
			// set Result Intent
			retIntent = new Intent();
			retIntent.putExtra(Upload.NEW_FILE_PATH, createFile.getAbsolutePath());
			retIntent.putExtra(Upload.NEW_FILE_NAME, newImgName);
			retIntent.putExtra(Upload.NEW_FILE_SIZE, (float)createFile.length());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is null when any step throws, for example when the folder does not exist. The
		// exception is only printed.
		return retIntent;
	}	
	
	// Getting Orientation 
	public int exifOrientationToDegrees(int exifOrientation) 
	{ 	
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { 
			return 90; 
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  
			return 180;  
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  
			return 270;  
		}  
		return 0;     
	} 
	
	// ROTATE IMG 
	public Bitmap rotate(Bitmap b, int degrees) 
	{ 
		if (degrees != 0 && b != null) { 
			Matrix m = new Matrix(); 
			// Rotating about the centre still lets createBitmap size the result to the rotated
			// bounds, so 90 or 270 degrees swap the width and height.
			m.setRotate(degrees, (float) b.getWidth()/2, (float) b.getHeight()/2);   		
			try{   
				Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true); 	
				// Once a new bitmap exists, the input is recycled, so callers must use only the
				// returned bitmap. On OutOfMemoryError, the original comes back unrotated.
				if (b != b2) { 
					b.recycle();
					b = b2; 	
				}
			}catch(OutOfMemoryError ofe){
			
				ofe.printStackTrace(); 
			}      
		}
		return b; 
	}	
}
