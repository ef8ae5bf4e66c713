package cw.cex.ui.util;

import java.io.File;

/** 文件工具 */
public class FileTools {

	/** Deletes the folder at path with everything in it. */
	public static boolean delFolder(String path) {
		return delFile(new File(path));
	}

	private static boolean delFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delFile(child);
			}
		}
		return file.delete();
	}
}
