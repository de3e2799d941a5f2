/*
 * Saves Serializable objects as Java-serialized bytes in files through FileStorage and reads them
 * back; deserialize and serialize do the same conversion on byte arrays. Failures are logged and
 * turned into false or null instead of being thrown.
 */
package jp.norrato.jigtwi.android.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ObjectStore {

	public static boolean saveObject(Context context, String fileName, Serializable object) {
		try {
			// An IOException from serialize is caught below, so the method returns false and no
			// file is written.
			return FileStorage.writeFileBytes(fileName, serialize(object), context);
		} catch (Exception exc) {
			DebugLog.logException(exc);
			return false;
		}
	}

	public static Object loadObject(Context context, String fileName) {
		Object object = null;
		try {
			byte[] objectBytes = FileStorage.readFileBytes(fileName, context);
			ByteArrayInputStream bin = new ByteArrayInputStream(objectBytes);
			ObjectInputStream oin = new ObjectInputStream(bin);
			object = oin.readObject();
			oin.close();
		} catch (Exception exc) {
			DebugLog.logException(exc);
			// On any failure while reading or deserializing, the file is deleted; if readObject
			// succeeded but close threw, the read object is still dropped and null is returned.
			try {
				FileStorage.deleteFile(fileName, context);
				object = null;
			} catch (Exception delexc) {
				DebugLog.logException(delexc);
			}
		}
		return object;
	}

	public static Object deserialize(byte[] objectBytes) {
		Object object = null;
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(objectBytes);
			ObjectInputStream oin = new ObjectInputStream(bin);
			object = oin.readObject();
			oin.close();
		} catch (Exception exc) {
			DebugLog.logException(exc);
			// Null input fails in the ByteArrayInputStream constructor and also ends here with
			// null.
			object = null;
		}
		return object;
	}

	public static byte[] serialize(Serializable object) throws IOException {
		// Serialize object
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(bout);
		oout.writeObject(object);
		byte[] objectData = bout.toByteArray();
		oout.close();
		return objectData;
	}
}
