/*
 * Rewrites a file path under /storage to another prefix. A path on a volume other than "emulated"
 * becomes a /sdcard path, and an "emulated/0" path becomes a /data/media/0 path; any other path is
 * returned unchanged.
 */
package com.newland.nlscan.recovery;

import com.newland.nlscan.common.MyLog;

public class UpgradeTool
{
	private static final String TAG = UpgradeTool.class.getSimpleName();
	
	
	public static String formatRomFilePath(String romFilePath)
	{
		String[] paths = romFilePath.split("/");
		for(int i=0;i<paths.length;i++)
			MyLog.d(TAG,"paths " +i+":"+paths[i]);
		
		//   paths :[, storage, emulated, 0, Download, update.zip]
		if(paths.length > 2 && !paths[2].equals("emulated") && paths[1].equals("storage"))
		{
			String newRomFilePath = "/sdcard/";
			
			for(int i=3;i<paths.length;i++)
			{
				if(i == paths.length -1)
					newRomFilePath += paths[i];
				else
					newRomFilePath += (paths[i]+"/");
			}
			
			MyLog.d(TAG,"newRomFilePath:" + newRomFilePath );
			return newRomFilePath;
		}else if(paths.length > 3 && paths[3].equals("0") && paths[2].equals("emulated") && paths[1].equals("storage") )
		{
			//  替换为   /data/media/ 开头

			String newRomFilePath = "/data/media/0/";
			
			for(int i=4;i<paths.length;i++)
			{
				if(i == paths.length -1)
					newRomFilePath += paths[i];
				else
					newRomFilePath += (paths[i]+"/");
			}
			
			MyLog.d(TAG,"newRomFilePath:" + newRomFilePath );
			return newRomFilePath;
		}
		MyLog.d(TAG,"oldRomFilePath:" + romFilePath );
		return romFilePath;
	}
}
