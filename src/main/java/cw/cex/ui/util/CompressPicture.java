/*
 * Decodes images from files, resources and byte arrays with BitmapFactory, in variants that first
 * read only the image bounds and then decode with a sample size so a large picture loads smaller;
 * it also converts between Bitmap and bytes and writes camera bytes to a JPEG file. The bounds
 * pass sets inJustDecodeBounds, which fills outWidth and outHeight without building a bitmap, and
 * the flag is cleared before the real decode.
 */
package cw.cex.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cw.cex.integrate.CEXContext;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**压缩图片 */
public class CompressPicture {


	public static Bitmap getBitmap(String path){
		return BitmapFactory.decodeFile(path);
	}


	public static Bitmap getBitmap(Resources res, int  Id, int width, int hight){
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeResource(res,Id, op);
		// Integer ratios with the smaller one taken, so both sides stay at least the target size;
		// e.g. a 2000x1200 image for 400x400 gives 5 and 3, so 3. A zero width or hight throws
		// ArithmeticException, and a ratio of 0 acts as 1.
		int xScale = op.outWidth / width;
		int yScale = op.outHeight / hight;
		int scale = xScale < yScale ? xScale : yScale;
		op.inSampleSize = scale;
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		op.inJustDecodeBounds = false;
		Log.i("getBitmap", "width = " + width + " heigh = " + hight + " xScale = " + xScale + " yScale" + yScale);
		bitmap = BitmapFactory.decodeResource(res, Id, op);
		return bitmap;
	}

	/**
	 * 根据压缩比例来压缩图片
	 * @param path 图片路径
	 * @param size 压缩比例
	 */
	public static Bitmap getBitmap(String path, int size){
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Each side is divided by size; a value of 1 or less decodes at full size.
		op.inSampleSize = size;
		return BitmapFactory.decodeFile(path,op);
	}
	
	/**
	 * 根据目标尺寸来压缩图片
	 * @param path 图片路径
	 * @param width 目标宽度
	 * @param heigh 目标高度
	 */
	public static Bitmap getBitmap(String path, int width, int heigh){
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,op);
		// Same rule as the resource variant: the smaller integer ratio is used, e.g. 1600x1200 for
		// 800x300 gives 2 and 4, so 2.
		int xScale = op.outWidth / width;
	    int yScale = op.outHeight / heigh;
	    int scale = xScale < yScale ? xScale : yScale;
	    op.inSampleSize = scale;
		op.inPreferredConfig = Bitmap.Config.RGB_565;
		op.inJustDecodeBounds = false;
		Log.i("getBitmap", "width = " + width + " heigh = " + heigh + " xScale = " + xScale + " yScale" + yScale);
		return BitmapFactory.decodeFile(path,op);
	}
	
	/**
	 * 根据显示尺寸来压缩图片
	 * @param imageFilePath 图片路径
	 * @param displayWidth 显示宽度
	 * @param displayHeight 显示高度
	 */
	 public static Bitmap getBitmap2(String imageFilePath, int displayWidth, int displayHeight)
	    {
	        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	        bitmapOptions.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(imageFilePath, bitmapOptions);
	      
	        // Rounded-up ratios, with the larger used so the image fits inside the display; e.g.
	        // 3000x2000 for 800x600 gives 4 and 4, so 4. If either ratio is 1 or less, e.g.
	        // 1000x500 for 800x600, the file decodes at full size.
	        int widthRatio = (int) Math.ceil(bitmapOptions.outWidth / (float) displayWidth);
	        int heightRatio = (int) Math.ceil(bitmapOptions.outHeight / (float) displayHeight);

	        if (widthRatio > 1 && heightRatio > 1)
	        {
	            if (widthRatio > heightRatio)
	            {
	                bitmapOptions.inSampleSize = widthRatio;
	            } else
	            {
	                bitmapOptions.inSampleSize = heightRatio;
	            }
	        }
	        bitmapOptions.inJustDecodeBounds = false;
	        return  BitmapFactory.decodeFile(imageFilePath, bitmapOptions);
	    }
	 
	 /**
	  * 读取图片的尺寸
	  */
	 public static void getBitmapSize(String imageFilePath, int inHight, int inWidth){
		 BitmapFactory.Options options = new BitmapFactory.Options();
		 options.inJustDecodeBounds = true;
		 BitmapFactory.decodeFile(imageFilePath, options);
		 // 只解码边界时不返回Bitmap，尺寸从options中读取
		 int imgSrcHeight  = options.outHeight;
		 int imgSrcWidth  = options.outWidth;
		 
	 }

	/**
	 * 将Bitmap转换为Byte
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		byte[] b = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so quality 100 has no effect; an IOException from closing is
			// printed and null is returned.
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			b = baos.toByteArray();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * 将byte转换为Bitmap
	 */
	public static Bitmap Bytes2Bimap(byte[] b) {
		// An empty array gives null; BitmapFactory also returns null for bytes it cannot decode.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		return null;
	}
	
	public static void Bytes2jpg(byte[] b, String dir,int hight,int width, int quality, Context context) throws IOException{
		int be = 0;
		try {
			BitmapFactory.Options bit = new BitmapFactory.Options();
			bit.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(b, 0, b.length, bit);
			int heigh = bit.outHeight;
			// be is the source height over hight, raised to 4 when lower, e.g. 3000/720 gives 4;
			// it appears in the error report below, while the decode runs with inSampleSize 1 at
			// full size.
			be = heigh/hight;
			if (be <= 4)
				be = 4;
			bit.inSampleSize = 1;
			bit.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, bit); 
			FileOutputStream fop = null;
			fop = new FileOutputStream(dir);
			try {
				// compress answers false when writing fails, e.g. with the storage full
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fop)) {
					throw new IOException("JPEG not written: " + dir);
				}
				// flush runs only after a successful compress; the finally block closes the stream
				// on every path.
				fop.flush();
			} finally {
				fop.close();
			}
			bitmap.recycle();
			bitmap = null;
			System.gc();
		} catch (FileNotFoundException e) {
			// A file that cannot be opened is reported through the current device's statistics
			// before being rethrown; both handlers rethrow, so the caller always sees the failure.
			String errinfo = String.format(Locale.getDefault(), "CEX errinfo: be = %d", be);
		    CEXContext.getIStatistics(CEXContext.getCurrentCexNumber()).reportError(context, errinfo);
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

}
