/*
 * Package-manager queries: one checks the installed version of the user-center package, the other
 * whether the com.nearme.gamecenter package serves the UC_ACCOUNT_SERVICE action.
 */
package com.nearme.gamecenter.open.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * 包信息相关
 * 
 */

public class PkgUtil {
	
	
	  /**
	   * Starts true. hasNewOppoUC sets it false on a new enough version, and nothing here sets it
	   * back.
	   */
	  public static boolean isToUsePluginUC = true;

	
	
	/**
	 * 判断已安装的OppoUC是不是新版本
	 * 仅当OppoUC版本号大于等于320时return true
	 * 反之return false
	 * @param context
	 * @return boolean
	 * 
	 */
	public static boolean hasNewOppoUC(Context context){
		PackageInfo pkgInfo = null;  
		try {
			 pkgInfo = context.getPackageManager().getPackageInfo("com.oppo.usercenter", 0);
			 if(pkgInfo!=null){
				int versionCode = pkgInfo.versionCode;
				Logger.error("uc sdk version is " + versionCode);
				// Example: versionCode 319 returns false and leaves the flag alone, while 320
				// returns true and clears it. A missing package is logged and returns false.
				if(versionCode>=320){
					isToUsePluginUC = false;
					return true;
				}
			 }
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 返回GameCenter是否提供UC_ACCOUNT_SERVICE服务
	 */
	public static boolean isGCSuppNewOPPOUC(Context context){
		final PackageManager packageManager = context.getPackageManager();
		final Intent it = new Intent("com.nearme.gamecenter.sdk.UC_ACCOUNT_SERVICE");
		List<ResolveInfo> list = packageManager.queryIntentServices(it, 0);
		int size = list.size();
		if(size > 0){
			for (int i = 0; i < size; i++) {
				ResolveInfo ri = list.get(i);
				// Entries without serviceInfo are skipped, and the package name is compared
				// ignoring case.
				if(ri.serviceInfo != null) {
					String pkg = ri.serviceInfo.packageName;
					if(pkg.equalsIgnoreCase("com.nearme.gamecenter")){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	
	
	
	
	

}
