/*
 * Checks a server for a newer build of the running app and, when one exists, either asks the user
 * through a dialog or downloads at once on Wi-Fi, then checks the package's MD5 and hands it to
 * the system installer. Static fields hold the shared state: the server base and type chosen by
 * setServiceAndType, the player id, and the isShowingDialog flag that holds off a second prompt
 * while one is open. Control runs from checkUpdate to getLastVersion's async task, then
 * isNeedUpdate, then downloadApkAndInstall, and each stage reports an UpdateStatus to the optional
 * listener.
 */
package com.calsavex.checkupdate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.listener.OnTaskCompleteListener;
import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.DigestUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.ToastUtil;

import java.io.File;

/**
 * 
 * 升级控制管理类
 * 
 * 
 */
public final class UpdateManager {
	/**
	 * Set by getLastVersion just before each request, so it stays null until the first check.
	 */
	public static String clientVersion;
	/**
	 * Set true when the upgrade dialog or the progress dialog opens, and cleared by their dismiss
	 * listeners or when a download finishes; while it is true the builder overload of checkUpdate
	 * and isNeedUpdate do nothing.
	 */
	public static boolean isShowingDialog;
	private static String playerId;
	/**
	 * Created on the first verified download and registered on the application, so later downloads
	 * reuse it instead of registering a second receiver.
	 */
	private static UpdateCompleteReceiver updateCompleteReceiver;
	/**
	 * Sent with each version request; only setServiceAndType changes it.
	 */
	public static int type;
	/**服务器设置*/
	public static int serverCode = 0;
	/*默认是正式环境*/
	public static String server = "http://update.example/";
	/**允许下载过程中取消*/
	public static boolean enableFocoreDownloadingCancel = false;
	/**
	 * 设置渠道号
	 * @param channel_id
	 */
	public static final void setPlayerId(String channel_id){
		playerId = channel_id;
	}
	
	
	/**
	 * 设置跟客户端的服务器和类型
	 */
	public static final void setServiceAndType(int server_code,int type){
		// The code is stored even when no case matches; server then keeps its previous value, so a
		// code of 3 set after a code of 1 still uses the address chosen for 1.
		serverCode = server_code;
		UpdateManager.type = type;
		switch(serverCode){
		case 0:
			server = "http://update.example/";
			break;
		case 1:
			server = "http://store.example/";
			break;
		case 2:
			server = "http://10.0.0.157:30090/";
			break;
		}
	}
	
	/**
	 * 获取当前应用版本号
	 * 
	 * @return
	 */
	public static final String getVersion(Context mContext) {
		// Stays empty when the package lookup throws, and that empty value is then sent as the
		// client version.
		String version = "";
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			version = String.valueOf(info.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * 检查升级
	 * 
	 * @param isNeedDialog 是否需要Dialog提示
	 * @param isNeedToast 是否需要Toast提示
	 * @param isDownloadBackGround(前面有Dialog才有效)
	 * @param updateListener
	 */
	public static void checkUpdate(final Context context,final boolean isNeedDialog, final boolean isNeedToast,final boolean isDownloadBackGround,
			final UpdateListener updateListener,final UpdateBuilder dialogBuilder) {
		// Only this overload checks the flag before requesting; the five-argument overload always
		// requests, though isNeedUpdate checks the flag again when the reply arrives.
		if(!isShowingDialog){
			getLastVersion(context,isNeedDialog, isNeedToast, isDownloadBackGround,updateListener,dialogBuilder);
		}
	}
	
	/**
	 * 从服务器获取当前最新版本信息
	 * @param context
	 * @param isNeedDialog
	 * @param isNeedToast
	 * @param isDownloadBackGround
	 * @param updateListener
	 * @param dialogBuilder
	 */
	private static void getLastVersion(final Context context,final boolean isNeedDialog, final boolean isNeedToast,final boolean isDownloadBackGround,
			final UpdateListener updateListener,final UpdateBuilder dialogBuilder){
		// setServiceAndType never assigns null, so this branch is reached only if a caller set the
		// public field to null; the check then ends with at most a toast and no listener call.
		if(server == null){
			if(isNeedToast){
				ToastUtil.showOkToast("没有可用的更新");
			}
		}else{
			clientVersion = getVersion(context);
			// The reply comes back through the listener: success goes to isNeedUpdate, failure
			// reports FAILED, and cancel or load-more results are ignored.
			new GetLastVersionMsgTask(context, new GetLastVersionMsgTask.GetLastVersionMsgRequest(type,playerId,clientVersion), new OnTaskCompleteListener<GetLastVersionMsgTask.GetLastVersionMsgResult>(){

				@Override
				public void onTaskComplete(GetLastVersionMsgTask.GetLastVersionMsgResult updateInfo) {
					isNeedUpdate(context,updateInfo, isNeedDialog, isNeedToast, isDownloadBackGround, updateListener,dialogBuilder);
				}

				@Override
				public void onTaskLoadMoreComplete(GetLastVersionMsgTask.GetLastVersionMsgResult updateInfo) {
				}

				@Override
				public void onTaskFailed(String message, int errorCode) {
					if(updateListener != null){
						updateListener.onUpdateReturned(UpdateStatus.FAILED);
					}
				}

				@Override
				public void onTaskCancel() {		
				}}).start();
		}
	}
	/**
	 * 检查升级
	 * @param isNeedDialog 是否需要Dialog提示
	 * @param isNeedToast 是否需要Toast提示
	 * @param isDownloadBackGround(前面有Dialog才有效)
	 * @param updateListener
	 */
	public static void checkUpdate(final Context context,final boolean isNeedDialog, final boolean isNeedToast,final boolean isDownloadBackGround,
			final UpdateListener updateListener) {
		getLastVersion(context,isNeedDialog, isNeedToast, isDownloadBackGround,updateListener,null);
	}
	/**
	 * 判断当前是否是最新版本
	 * @param context
	 * @param updateInfo 返回的升级信息
	 * @param isNeedDialog 是否显示升级Dialog
	 * @param isNeedToast 是否显示Toast提示
	 * @param isDownloadBackGround 是否在后台下载升级包
	 * @param updateListener
	 * @param dialogBuilder 自定义提示框
	 */
	private static void isNeedUpdate(final Context context,final GetLastVersionMsgTask.GetLastVersionMsgResult updateInfo,final boolean isNeedDialog,final boolean isNeedToast,
			final boolean isDownloadBackGround,final UpdateListener updateListener,final UpdateBuilder dialogBuilder){
		// Checked again because the reply may arrive after another dialog has opened; in that case
		// the reply is dropped and no status is reported.
		if(!isShowingDialog){
			PackageInfo pInfo = null;
			try {
				pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// If the app's own package can't be found, the listener hears nothing.
			if(pInfo != null){
				final boolean isForceUpdate = updateInfo.forceUpdate == 1?true:false;
				// Integer version codes are compared: installed 12 against server 13 means an
				// update, while 13 against 13, or against any lower server code, reports NO_NEED.
				if (pInfo.versionCode < updateInfo.version_code) {
					if(updateListener != null){
						updateListener.onUpdateReturned(UpdateStatus.NEED);
					}
					if(isNeedDialog){//需要显示升级提示框
						// Set before the dialog is built so a check arriving meanwhile sees it;
						// the dismiss listener below clears it.
						isShowingDialog = true;
						UpdateBuilder upgradeBuilder = dialogBuilder;
						if(upgradeBuilder == null){
							upgradeBuilder = new UpdateBuilder();
						}
						upgradeBuilder.setIsForceUpdate(isForceUpdate);
						upgradeBuilder.setUpgrageClickListener(new UpgradeClickListener() {
							
							@Override
							public void onUpdateCick() {
								downloadApkAndInstall(context, updateInfo.file_name, updateInfo.md5, isNeedDialog, isNeedToast, 
										isDownloadBackGround, isForceUpdate,updateListener);
							}

							@Override
							public void onIgnoreClick() {
								if(updateListener != null){
									updateListener.onUpdateReturned(UpdateStatus.CANCEL);
								}
							}
						});
						// The note and version name are set after build, so they rely on the
						// builder updating the dialog it has already created.
						Dialog dashuaUpdateDialog = upgradeBuilder.build(context);
						upgradeBuilder.setTvMessage(updateInfo.version_note);
						upgradeBuilder.setTvVersion(updateInfo.version_name);
						dashuaUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								isShowingDialog = false;
							}
						});
						dashuaUpdateDialog.show();
					}else {//不需要显示升级提示框
						// Without a dialog, the download starts only on Wi-Fi; on any other
						// network nothing is downloaded and the listener gets no status after
						// NEED.
						if (isWifiConnected(context)) {//WIFI网络可用
							downloadApkAndInstall(context, updateInfo.file_name, updateInfo.md5, isNeedDialog, isNeedToast, 
									isDownloadBackGround, isForceUpdate,updateListener);
						}else if(isNeedToast){
							ToastUtil.showErrorToast("更新失败,请检查网络设置");
						}
					}
				}else{
					if(updateListener != null){
						updateListener.onUpdateReturned(UpdateStatus.NO_NEED);
					}
					if(isNeedToast){
						ToastUtil.showOkToast("已经是最新版本");
					}
				}
			}
		}
	}
	public static boolean isWifiConnected(final Context context){
		final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi lookup can return null, which counts as not connected.
        final NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
	}
	
	private static void downloadApkAndInstall(final Context context,final String url,final String md5,final boolean isNeedDialog,final boolean isNeedToast,
			final boolean isDownloadBackGround, final boolean isForceUpdate,final UpdateListener updateListener){
		ProgressDialog dialog = null;
		// Background mode shows only a toast, so dialog1 stays null and every download callback
		// skips its dialog work.
		if(!isDownloadBackGround){
			isShowingDialog = true;
			dialog = new ProgressDialog(context);
			dialog.setTitle("下载中");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The progress dialog is cancelable whenever the global switch is on; otherwise only
			// optional updates can be cancelled.
			if(enableFocoreDownloadingCancel){
				dialog.setCancelable(true);
			}else{
				dialog.setCancelable(!isForceUpdate);
			}
			dialog.setMax(100);
			dialog.setProgress(0);
			// Dismissing before the file named by FileUtil.urlToFilename(url) exists counts as a
			// user cancel: it stops the download and reports FILE_DOWNLOAD_CANCEL.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isShowingDialog = false;
					File fileDown = new File(FileUtil.urlToFilename(url));
					if(!fileDown.exists()){
						FileDownLoadManager.stopDownload(url);
						if(updateListener != null){
							updateListener.onUpdateReturned(UpdateStatus.FILE_DOWNLOAD_CANCEL);
						}
					}
				}
			});
		}else{
			ToastUtil.showOkToast("下载中,请稍候");
		}
		final ProgressDialog dialog1 = dialog;
		// The progress dialog is shown only when the manager reports the start, not when the
		// download is requested.
		FileDownLoadManager.download(url, false, new FileDownLoadManager.DownloadObserver() {
			
			@Override
			public void onDownloadStart(String url, int total_length) {
				if(dialog1 != null){
					dialog1.show();
				}
				if(updateListener != null){
					updateListener.onUpdateReturned(UpdateStatus.START);
				}
			}
			
			@Override
			public void onDownloadInProgress(String url, int percent) {
				if(dialog1 != null){
					// percent fills the bar set up with setMax(100).
					dialog1.setProgress(percent);
				}
			}
			
			@Override
			public void onDownloadFinish(String downloadUrl, File file) {
				if(dialog1 != null){
					// Its dismiss listener runs later, when a failed MD5 check has deleted the file, and would report a cancel
					dialog1.setOnDismissListener(null);
					// Cleared here directly, because the dismiss listener that would clear it was
					// just removed.
					isShowingDialog = false;
					dialog1.dismiss();
				}
				String nowMD5 = DigestUtil.getMd5ByFile(file);
				Log.d("MD5", "MD5:" + md5 + " nowMD5:" + nowMD5);
				// The comparison is an exact, case-sensitive string match between the server's md5
				// and the computed digest, and the server's md5 must not be null or equals throws.
				if(!md5.equals(nowMD5)){
					FileUtil.deleteFile(file);
					// With dialogs allowed, the user either retries the same URL and checksum or
					// reports FAILED; without dialogs the whole check restarts through
					// checkUpdate, which fetches fresh version info.
					if(isNeedDialog){
						AlertDialog dialog = new AlertDialog.Builder(context).setTitle("应用升级").setMessage("文件下载校验失败,是否重新下载").
								setNegativeButton("取消",new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(updateListener != null){
											updateListener.onUpdateReturned(UpdateStatus.FAILED);
										}
									}
								}).setPositiveButton("重新下载", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										downloadApkAndInstall(context, url, md5, isNeedDialog, isNeedToast, isDownloadBackGround, isForceUpdate,updateListener);
									}
								}).create();
						dialog.show();
						// Focus goes to the retry button, so the default key action downloads
						// again.
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
					}else{
						UpdateManager.checkUpdate(context,isNeedDialog, isNeedToast, isDownloadBackGround, updateListener);
					}
				}else{
					// Registered on the application rather than the passed context, so it stays
					// registered after that context goes away.
					if(updateCompleteReceiver == null){//只注册一次,注册在应用上
						updateCompleteReceiver = new UpdateCompleteReceiver();
						AbsApplication.getInstance().registerReceiver(updateCompleteReceiver, UpdateManager.getUpdateFilter());
					}
					// Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
					// set; FINISHED then means the installer was launched, not that the install
					// has completed.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AbsApplication.getInstance().startActivity(i);
					if(updateListener != null){
						updateListener.onUpdateReturned(UpdateStatus.FINISHED);
					}
				}
			}
			
			@Override
			public void onDownloadFail(String url, int error_code, String msg) {
				if(dialog1 != null){
					dialog1.setMessage("下载失败");
					// In every other case the progress dialog stays open showing the failure text;
					// dismissing it later runs the cancel path if no file exists.
					if(isForceUpdate && !enableFocoreDownloadingCancel){
						// 进度框不能取消:失败后关掉它(不报取消),下面的强制升级提示框还在,可再次升级
						dialog1.setOnDismissListener(null);
						dialog1.dismiss();
					}
				}
				if(updateListener != null){
					updateListener.onUpdateReturned(UpdateStatus.FAILED);
				}
			}
		});
	}
	/**
	 * 注册接收应用安装完成广播过滤器
	 * @return
	 */
	private static final IntentFilter getUpdateFilter() {
		IntentFilter intentFilter = new IntentFilter();
		// Only the package-replaced action is registered; the receiver then narrows it to this
		// app.
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		return intentFilter;
	}

	/**
	 * 接收应用升级完成广播
	 */
	private static final class UpdateCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// The broadcast's data is a package URI whose scheme-specific part is the package
				// name, so replacements of other apps are ignored.
				if (intent.getData().getSchemeSpecificPart().equals(AbsApplication.getInstance().getPackageName())) {
					PowerManager pm =  (PowerManager)AbsApplication.getInstance().getSystemService(Context.POWER_SERVICE);
			        // When the app's own package has been replaced, it asks PowerManager to reboot
			        // the device if that service is available.
			        if(pm != null){
			            pm.reboot("");
			        }
				}
			}
		}
	}
}
