/*
 * Shows a camera preview in a caller's SurfaceView and saves taken photos as JPEG files, through
 * static state shared by all the methods. createCameraInstance must come first: it stores the
 * view, handler and context and registers a surface callback that opens the camera on creation,
 * sets picture size and JPEG format and starts the preview on change, and releases the camera on
 * destruction. takePic hands the shot to a picture callback, which saves it on a background task
 * under the current device's photo folder and sends the file path to the handler as CAMERAMESSAGE.
 */
package cw.cex.ui.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cw.cex.integrate.CEXContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**此类是关于拍摄图片并保存到手机内存中*/
public class CameraTools{
	protected static final String TAG = "cameraTools";
	//mCamcera是系统照相机控件
	private static Camera mCamcera = null;
	//mSurfaceHolder是预览的sf
	private static SurfaceHolder mSurfaceHolder;
	//mSurfaceView是预览的sv
	private static SurfaceView mSurfaceView;
	/**
	 * Set by takePic and read in the picture callback to decide whether the preview restarts after
	 * the shot.
	 */
	private static boolean misContinue;
	//拍摄后产生的图片文件
	private static File picture;

	/**
	 * Set by createCameraInstance and passed to Bytes2jpg, which uses it to report a file that
	 * cannot be opened.
	 */
	public static Context mContext;

	/** 拍照后成功更新缩略图消息，消息的参数： obj: (String)图片文件路径 */
	public static final int CAMERAMESSAGE = 1000000;
	
	public static final int CAMERA_TXT = 1000001;

	public static final String SERIALIZABLE_FILE = "serializable.ser";
	public static final String MESSAGE_SERIALIZABLE_FILE = "message_serializable.ser";

	//FOLDER directory name
	public static final String FOLDER = "photo";

	//Date Format
	public static final String DATE_DEMOL = "MMddHHmmss";

	public static final String INSURANCE = "INSURANCE";
	
	private static Handler mHandler;

	/**
	 * @param surfaceView  要设置的预览区域view
	 * @param handler 通知UI的handler
	 * @param context  上下文环境
	 * @return 是否设置成功
	 */
	 public static boolean createCameraInstance(SurfaceView surfaceView, 
			 Handler handler, Context context) {
	     boolean flag = false;
		// With a null view or handler nothing is stored and no callback is registered, so the
		// camera never opens; the context is not checked.
		if(surfaceView != null && handler != null) {
			mHandler = handler;
			mSurfaceView = surfaceView;
			mContext = context;
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(surfaceCallback);
			// Older Android versions need the push-buffer type on a camera preview surface; newer
			// versions set it themselves.
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			flag = true;
		}else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 拍照
	 * @param isContinue 拍照后是否继续预览
	 */
	public static void takePic(boolean isContinue) {
		misContinue = isContinue;
		// mCamcera is non-null only between surfaceCreated and surfaceDestroyed, and stays null when
		// binding the preview failed; then nothing is taken.
		if (mCamcera != null) {
			mCamcera.takePicture(null, null, pictureCallback);
		}
	}

	
	 //当照片被拍摄后的回调函数
	private static Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The save runs on an AsyncTask, off the UI thread, and the preview is started again
			// only when takePic was asked to continue.
			mCamcera.stopPreview();
			//将拍摄的数据保存到文件
			new SavePictureTask().execute(data);
			if (misContinue) {
				camera.startPreview();
			}
		}
	};


	//在后台保存图片的任务
	private static class SavePictureTask extends AsyncTask<byte[],String,String> {

		/**
		 * 根据产生的数据生成jpg并通知UI更新缩略图
		 */
		@Override
		protected String doInBackground(byte[]... params ) {
			// A shot at 21:30:45 on 15 March is named 0315213045.jpg; a second shot within the same
			// second gets 0315213045_1.jpg, so no photo is overwritten.
			String fname = DateFormat.format(DATE_DEMOL, new Date()).toString();
			String folder = CEXContext.getGlobalConfig().getDeviceDataPath(CEXContext.getCurrentCexNumber()) + "/" + FOLDER + "/";
			String path = folder + fname + ".jpg";
			for (int i = 1; new File(path).exists(); i++) {
				path = folder + fname + "_" + i + ".jpg";
			}
			picture = new File(path);
			Log.i(TAG, "path = " + path);
			try {

				// mkdirs makes the photo folder on first use, and createNewFile claims the free
				// name found above before any bytes are written.
				if (!picture.exists()) {
					picture.getParentFile().mkdirs();
					picture.createNewFile();
				}

				String allPath = picture.getPath();
				// Written at quality 90; Bytes2jpg is given 720 as the height and 1028 as the
				// width.
				CompressPicture.Bytes2jpg(params[0], allPath,720,1028,90, mContext);

				System.gc();
				// Bytes2jpg throws when writing failed, so this message with obj = path is sent
				// only for a saved photo.
				Message message = Message.obtain();
				message.what= CAMERAMESSAGE;
				message.obj = path;
				mHandler.sendMessage(message);
				picture = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "error" + e.getMessage());
			}
			return null;
		}

	
	} 

	public static boolean checkCameraHardware(Context context) {

		// FEATURE_CAMERA reports whether the device has a back-facing camera.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){

			return true;

		} else {

			return false;

		}

	}
	private static SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {


		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing lets other apps open the camera; setting it null makes takePic and
			// surfaceChanged do nothing until the surface is created again.
			if (mCamcera != null) {
				mCamcera.stopPreview();
				mCamcera.release();
				mCamcera = null;
			}
			picture = null;
			System.gc();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mCamcera = Camera.open();
				//mCamcera对象与预览的界面绑定
				mCamcera.setPreviewDisplay(holder);

			} catch (IOException exception) {
				// Binding failed: the camera is released and left null, so surfaceChanged and
				// takePic skip it.
				mCamcera.release();
				mCamcera = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			if (mCamcera == null) {
				return;// 预览绑定失败
			}
			Camera.Parameters parameters = mCamcera.getParameters();
			ArrayList<Camera.Size> pictureSize = (ArrayList<Camera.Size>) parameters.getSupportedPictureSizes();
			parameters.setPictureSize(pictureSize.get(pictureSize.size() - 1).width, pictureSize.get(pictureSize.size() - 1).height);
			int pictureFormat = parameters.getPictureFormat();
			Log.i(TAG, " 格式 = " + pictureFormat);
			parameters.setPictureFormat(PixelFormat.JPEG);
			// Applied before startPreview; Android calls surfaceChanged at least once after
			// surfaceCreated, so the preview starts here, and again on each size change.
			mCamcera.setParameters(parameters);
			//启动预览
			mCamcera.startPreview();
		}
	};

}
