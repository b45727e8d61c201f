/*
 * Static helpers for the external storage root path, for creating a folder when it is absent, and
 * for deleting a file.
 */
package com.example.m3kaoqin;

import android.os.Environment;

import java.io.File;

/**
 * 外部存储
 */
public class SDcard {

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** 文件夹不存在时创建, 返回其路径 */
	public static String isExist(String dir) {
		File file = new File(dir);
		if (!file.exists())
			file.mkdirs();
		return dir;
	}

	public static void delFile(String path) {
		new File(path).delete();
	}
}
