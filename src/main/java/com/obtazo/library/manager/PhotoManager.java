/*
 * Gets an image from the camera or the gallery for an AbsActivity, optionally crops it, and hands
 * a downscaled, rotation-corrected copy to OnGetPhotoListener. cameraGet and albumGet create a
 * temp target in jpgImg and start the picker. onActivityResult routes the result by request code
 * to getBmpFromSD, which locates the file. It then either starts the cropper, whose output comes
 * back the same way under CUT_PICTURE, or calls selPicCallback. The constructor registers for the
 * activity's result and instance-state callbacks, so the target paths survive activity recreation.
 */
package com.obtazo.library.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;

import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.interfaces.ActivityInterface;
import com.obtazo.library.interfaces.OnActivityResultListener;
import com.obtazo.library.interfaces.OnInstanceStateListener;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 获取图片管理器
 */
public final class PhotoManager implements OnInstanceStateListener, OnActivityResultListener{
	
	public static final int TAKE_PICTURE = 60006;
	public static final int ALBUM_PICTURE = 60007;
	public static final int CUT_PICTURE = 60008;
	
	/**
	 * 524 288 bytes. The decoder's sample size is the file length divided by this, plus one.
	 */
	private static final float MAX_LENGTH = 1024f * 1024f / 2;//最大长度
	
	/**
	 * Crop aspect and output size, used when isNeedCut is true.
	 */
	public int CUT_SIZE_WIDTH = 640;
	public int CUT_SIZE_HEIGHT = 640;
	
	/**
	 * When true, camera and album results go to the cropper before reaching the listener.
	 */
	public boolean isNeedCut = false;
	
	private AbsActivity activity;
	
	/**
	 * Static, so these files are shared by all PhotoManager instances. Both are saved to and
	 * restored from the bundle.
	 */
	private static File jpgImg;
	private static File jpgImgCut;
	
	private OnGetPhotoListener onGetPhotoListener;
	
	/**
	 * This registration is what lets onActivityResult and the save and restore callbacks reach
	 * this object.
	 */
	public PhotoManager(AbsActivity activity){
		this.activity = activity;
		activity.addOnInstanceStateListener(this);
		activity.addOnActivityResultListeners(this);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Log.i("nero", "onSaveInstanceState:" + bundle);
		// The activity may be recreated while the camera, picker or cropper runs. The target paths
		// must survive that so the written file can be found.
		bundle.putSerializable("jpgImg", jpgImg);
		bundle.putSerializable("jpgImgCut", jpgImgCut);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		Log.i("nero", "onRestoreInstanceState");
		// A null bundle leaves the current paths unchanged.
		if(bundle != null){
			jpgImg = (File)bundle.getSerializable("jpgImg");
			jpgImgCut = (File)bundle.getSerializable("jpgImgCut");
			Log.i("nero", "onRestoreInstanceState:" + jpgImg);
		}
	}
	
	/**
	 * Resolves the picked image to a file by trying, in turn: the existing target file; a bitmap
	 * in the "data" extra, saved to the target; the path of the returned URI; and the DATA column
	 * from a content-resolver query on that URI. Whatever is found goes to the cropper or to
	 * selPicCallback. If nothing exists, an error toast is shown.
	 */
	private void getBmpFromSD(Intent data, File file, boolean _isNeedCut) {
		Log.i("nero", "file:" + file);
		// If the camera already wrote the target file, all of this lookup is skipped.
		if(file != null && !file.exists()){
            Log.i("nero", "!file.exists()");
            if (data != null) {
            	Bundle extras = data.getExtras();
            	Log.i("nero", "extras:" + extras);
            	if(extras != null && extras.get("data") != null){
            		Log.i("nero", "data:" + data.getExtras().get("data"));
					savetoJpg((Bitmap)data.getExtras().get("data"),file);//取得图片文件，本地保存
            	}
                if(!file.exists()){
                	Uri selectedImage = data.getData();
                	Log.i("nero", "selectedImage:" + selectedImage);
                    if(selectedImage != null){
                    	String[] filePathColumns = { MediaStore.Images.Media.DATA };
                    	String filePath = selectedImage.getPath();//查询选择图片
                        // From here on the local file points at the picked image instead of the
                        // temp target.
                        file = new File(filePath);//将图片转换为File
                        if(!file.exists()){
                        	Cursor c = null;
                        	try{
                        		c = AbsApplication.getInstance().getContentResolver().query(selectedImage, filePathColumns, null, null, null);
                                if (c != null && c.getCount() > 0) {
                                	c.moveToFirst();
                                	file = new File(c.getString(c.getColumnIndexOrThrow(filePathColumns[0])));
                                }
                        	}catch (Exception e) {
                        		e.printStackTrace();
							} finally{
								if (c != null)c.close();
							}
                        }
                    }
                }
            }
        }
		if(file != null && file.exists()){
			if(_isNeedCut){
				cutPhoto(file, CUT_SIZE_WIDTH, CUT_SIZE_HEIGHT);//裁剪
			}else{
				selPicCallback(file);
			}
		}else{
			ToastUtil.showErrorToast("获取图片失败");
		}
	}
	
	/**
	 * 按图片的旋转角度旋转图片
	 * 获取后的width和height为正确值
	 */
	public static int[] rotatePhoto(File src, File tar){
		// Reads the rotation through FileUtil and applies it, so the returned width and height
		// match the upright image.
		int degree = FileUtil.readPictureDegree(src.getPath());//获取旋转角度
		return roratePhoto(src, tar, degree);
	}
	
	/**
	 * 旋转图片并覆盖原文件
	 */
	public static int[] roratePhoto(File src, int degree){
		return roratePhoto(src, src, degree);
	}
	
	/**
	 * 压缩并旋转图片，返回宽和高
	 */
	public static int[] roratePhoto(File src, File tar, int degree){
		// Stays {0, 0} when src is missing, tar is null, or decoding or writing fails.
		int[] wandh = new int[2];
		if(src != null && src.exists() && tar != null){
			tar.getParentFile().mkdirs();
			FileOutputStream fos = null;
			try{
				Log.i("nero", "degree:" + degree);
				Log.i("nero", Formatter.formatFileSize(AbsApplication.getInstance(), src.length()));
				BitmapFactory.Options options = new BitmapFactory.Options();
				// For example, a 1 572 864-byte file gives 3 + 1 = 4, so each side is decoded at a
				// quarter. A file under 524 288 bytes gives 1 and is decoded at full size.
				options.inSampleSize = (int)(src.length() / MAX_LENGTH) + 1;//大于1的正整数  缩放图片的长宽为1/inSampleSize
				Bitmap bmp;
				if(options.inSampleSize > 1){
					bmp = BitmapFactory.decodeFile(src.getPath(), options);
				}else{
					// Full-size decoding clears the image memory cache first.
					CacheImageManager.clearMemory();
					bmp = BitmapFactory.decodeFile(src.getPath());
				}
				Log.i("nero", "inSampleSize:" + options.inSampleSize);
				fos = new FileOutputStream(tar);
				// The downscaled image is written first; a non-zero degree then overwrites tar
				// with the rotated one.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				if (degree != 0){
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					// For 90 or 270 degrees, width and height swap, so the sizes read below are
					// the rotated ones.
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
							bmp.getHeight(), matrix, true);
					fos = new FileOutputStream(tar);
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
				}
				wandh[0] = bmp.getWidth();
				wandh[1] = bmp.getHeight();
				Log.i("nero", Formatter.formatFileSize(AbsApplication.getInstance(), tar.length()));
				Log.i("nero", "width:" + wandh[0]);
				Log.i("nero", "height:" + wandh[1]);
			}catch (Exception e){
				e.printStackTrace();
			}catch (OutOfMemoryError e){
				e.printStackTrace();
			}finally{
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		return wandh;
	}
	
	/**
	 * A null bitmap writes nothing, and if the stream can't be opened, nothing is written.
	 */
	public static void savetoJpg(Bitmap bmp, File file) {
		if (bmp != null) {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			if (fOut != null) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				try {
					fOut.flush();
					fOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 相册获取图片的回调
	 */
	public void album_picture_finish(Intent data) {
		getBmpFromSD(data, jpgImg, isNeedCut);
	}
	
	/**
	 * 裁剪图片后回调
	 */
	public void cut_picture_finish(Intent data) {
		// Crop output is never cropped again.
		getBmpFromSD(data, jpgImgCut, false);
	}
	
	/**
	 * 相机获取图片的回调
	 */
	public void take_picture_finish(Intent data) {
		getBmpFromSD(data, jpgImg, isNeedCut);
	}
	
	/**
	 * 选择图片的回调<br>
	 * 旋转图片到临时文件后通知监听器
	 */
	public void selPicCallback(File photo) {
		// Without a listener nothing is processed. The result goes to a new temp file, leaving the
		// picked or cropped file as it is. Any image-cache entry under the new path is dropped
		// before the listener hears of it.
		if(onGetPhotoListener != null){
			File tar = initTempFile();
			if(tar != null){
				int[] widthAndHeight = rotatePhoto(photo, tar);
				CacheImageManager.imageCache.remove(tar.getPath());
				onGetPhotoListener.onGetPhoto(tar, widthAndHeight[0], widthAndHeight[1]);
			}
		}
	}
	
	/**
	 * 裁剪图片
	 */
	public void cutPhoto(int width, int height) {
		// Needs jpgImg to have been set by an earlier cameraGet or albumGet.
		cutPhoto(new File(jpgImg.getPath()), width, height);
	}
	
	/**
	 * 裁剪图片
	 */
	public void cutPhoto(File img, int width, int height) {
		// Crop output goes to a new temp file kept in jpgImgCut, which cut_picture_finish reads
		// when the cropper returns.
		jpgImgCut = initTempFile();
		if(jpgImgCut != null){
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(img), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", width);
			intent.putExtra("aspectY", height);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height);
			intent.putExtra("scale", true);
			intent.putExtra("output", Uri.fromFile(jpgImgCut));
			intent.putExtra("return-data", false);// 是否将数据保留在Bitmap中返回
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			activity.setHasFinishAnimation(true);
			activity.startActivityForResult(intent, CUT_PICTURE);
		}
	}
	
	/**
	 * 相机拍照
	 */
	public void cameraGet() {
		// The camera is told to write to jpgImg, so getBmpFromSD finds that file already existing
		// and skips its fallbacks.
		jpgImg = initTempFile();
		if(jpgImg != null){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("return-data", false);
			intent.putExtra("output", Uri.fromFile(jpgImg));
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("orientation", 0);
			activity.startActivityForResult(intent, TAKE_PICTURE);
		}
	}
		
	/**
	 * 从相册选择图片
	 */
	public void albumGet() {
		// The picker is not given this file as output, so getBmpFromSD finds it absent and falls
		// back to the returned data.
		jpgImg = initTempFile();
		if(jpgImg != null){
			Intent choosePictureIntent = new Intent(Intent.ACTION_PICK);
			choosePictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			choosePictureIntent.putExtra("return-data", false);
			activity.startActivityForResult(choosePictureIntent, ALBUM_PICTURE);
		}
	}

	private File initTempFile(){
		File file = null;
		if(AbsApplication.hasSdCard()){
			// The millisecond timestamp in the name keeps successive files apart. Without an SD
			// card a toast is shown and null is returned, which each caller checks for.
			file = new File(AbsApplication.getInstance().getCachePath() + "/upload/upload_" + System.currentTimeMillis() + ".jpg");// 创建一个临时文件用来存放获取的图片
			file.getParentFile().mkdirs();
			file.deleteOnExit();// 在JVM终止时自动删除文件
		}else{
			ToastUtil.showErrorToast("请先插入sd卡");
		}
		return file;
	}
	
	public File getJPGName(){
		return jpgImg;
	}
	
	@Override
	public void onActivityResult(ActivityInterface activity, int requestCode, int resultCode, Intent data) {
		Log.i("nero", "onActivityResult:" + resultCode + ":" + requestCode + ":" + data);
		// Cancelled or failed results, and unknown request codes, are ignored.
		if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            	case TAKE_PICTURE://相机获取图片的回调
            		take_picture_finish(data);
            		break;
            	case ALBUM_PICTURE://相册获取图片的回调
            		album_picture_finish(data);
            		break;
            	case CUT_PICTURE://图片裁剪的回调
            		cut_picture_finish(data);
            		break;
            }
        }
	}

	/**
	 * 获取图片的回调
	 */
	public static interface OnGetPhotoListener{
		public void onGetPhoto(File photo, int width, int height);
	}
	
	/**
	 * 设置获取图片的回调
	 */
	public void setOnGetPhotoListener(OnGetPhotoListener onGetPhotoListener) {
		this.onGetPhotoListener = onGetPhotoListener;
	}

}
