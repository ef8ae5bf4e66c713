/*
 * Writes one object to a file with Java serialization and reads it back. Failures are printed and
 * reported as false or null rather than thrown.
 */
package cw.cex.ui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** 对象序列化到文件 */
public class SerializableTools {

	public static boolean outputData(String path, Object data) {
		File file = new File(path);
		// Creates missing parent folders; an existing file is overwritten.
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(data);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Returns the stored object, or null when there is none or it can't be read. */
	public static Object inputData(String path) {
		File file = new File(path);
		// A missing file is treated as no data rather than as an error.
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
