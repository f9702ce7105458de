/*
 * Singleton around FileNative for copying and deleting files between unrecoverable storage paths
 * read from system properties with built-in defaults. The native helper is created only when
 * persist.sys.nls.monitoru is true and the JNI library exists. Without it, the copy methods return
 * -1 and deleteFile does nothing. Construction also calls copyAllFilesToData when the marker file
 * is absent.
 */
package com.newland.nlscan.common;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.newland.nlscan.server.fileobserver.FileNative;

import java.io.File;

public class GmsUnrecoverableUtil{
	private static final String TAG = GmsUnrecoverableUtil.class.getSimpleName();
	private final String mDefDataUnrecoverable = "/data/unrecoverable";

	private final String mDefRealUnrecoverable = "/mnt/vendor/unrecoverable_rw";
	private String mDataUnrecoverable = SystemProperties.get("persist.sys.data.userdl", mDefDataUnrecoverable);
	/**
	 * With the default property this becomes /mnt/vendor/unrecoverable_rw/unrecoverable.
	 */
	private String mRealUnrecoverable=SystemProperties.get("persist.sys.userdlrw", mDefRealUnrecoverable)+"/unrecoverable";
	private FileNative mFileNative;
	private boolean mEnabled = SystemProperties.getBoolean("persist.sys.nls.monitoru", false);

	private GmsUnrecoverableUtil(){
		// Field initializers have already run here, so mEnabled and the paths hold their property
		// values.
		if(mEnabled) {
			initNative();
		}
		MyLog.d(TAG, "init,mFileNative:"+mFileNative);
		checkFirstBoot();
	}

	private void checkFirstBoot(){
		// When Unrecoverable_data.txt is missing from the data directory, all files are copied to
		// data. This runs after initNative, so without the native helper it only logs and returns
		// -1.
		File checkFirstBootFile = new File(mDataUnrecoverable, "Unrecoverable_data.txt");
		if(!checkFirstBootFile.exists()){
			copyAllFilesToData();
		}
	}

	private void initNative(){
		// The 32-bit library path is checked first, then lib64; JNI_Init runs only if one of them
		// exists.
		File file = new File("/system/lib/libnlscanrw_client_jni.so");
		if(!file.exists()){
			file = new File("/system/lib64/libnlscanrw_client_jni.so");
		}
		if(file.exists()){
			mFileNative = new FileNative();
			mFileNative.JNI_Init();
		}
	}
	private static class InnerHandle{
		static final GmsUnrecoverableUtil INSTANCE = new GmsUnrecoverableUtil();
	}

	public static GmsUnrecoverableUtil getInstance(){
		return InnerHandle.INSTANCE;
	}

	public File getGmsUnrecoverableFile(String path){
		MyLog.d(TAG,"getGmsUnrecoverableFile path:"+path);
		// Returns a File for any non-empty path without checking that it exists; null or empty
		// gives null.
		if(!TextUtils.isEmpty(path)){
			return new File(path);
		}

		return null;
	}

	/**
	 * @return -1 if the native helper is not available
	 */
	public int copyFileFromData(String dataPath,String outFile){
		// 不允许拷贝这个这个文件
		if("/data/unrecoverable/test.log".equals(dataPath)){
			MyLog.d(TAG,"ignore copy /data/unrecoverable/test.log");
			return 0;
		}
		// An empty dataPath or outFile also returns -1, as a missing helper does, while the
		// test.log path above returns 0 without copying.
		if(mFileNative!=null && !TextUtils.isEmpty(dataPath) && !TextUtils.isEmpty(outFile)){
			return mFileNative.JNI_CopyFileFromData(dataPath,outFile);
		}else{
			MyLog.e(TAG,"mFileNative not init yet");
		}
		return -1;
	}

	/**
	 * @return -1 if the native helper is not available
	 */
	public int copyAllFilesToData(){
		MyLog.d(TAG,"copyAllFilesToData");
		if(mFileNative!=null){
			return mFileNative.JNI_CopyAllFilesToData();
		}else{
			MyLog.e(TAG,"mFileNative not init yet");
		}
		return -1;
	}


	/**
	 * @return -1 if the native helper is not available
	 */
	public int copyFileToData(String inFile,String outFile){
		if(mFileNative!=null && !TextUtils.isEmpty(inFile) && !TextUtils.isEmpty(outFile)){
			return mFileNative.JNI_CopyFileToData(inFile,outFile);
		}else{
			MyLog.e(TAG,"mFileNative not init yet");
		}
		return -1;
	}

	public void deleteFile(String path){
		if(mFileNative!=null && !TextUtils.isEmpty(path)){
			mFileNative.JNI_DeleteFile(path);
		}
	}
}
