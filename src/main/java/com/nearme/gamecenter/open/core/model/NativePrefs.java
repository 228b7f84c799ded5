/*
 * Keeps a string-to-string map in memory and persists it as one Java-serialized HashMap in a named
 * file under a hidden directory on external storage. Access goes through a ReentrantReadWriteLock.
 * read() takes the read lock and returns a Reader that must be released with complete(). write()
 * takes the write lock and returns an Editor whose commit() saves the map and then releases the
 * lock. reLoad() replaces the map with the file's contents, or with an empty map when storage is
 * unmounted or the file cannot be read.
 */
package com.nearme.gamecenter.open.core.model;

import android.content.Context;
import android.os.Environment;

import com.nearme.gamecenter.open.core.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NativePrefs {
	/**
	 * This directory is shared by every instance, and each instance's file name is resolved inside
	 * it.
	 */
	public static final String SD_PATH = Environment.getExternalStorageDirectory() + "/" + ".nm_gc_sdk";
	private HashMap<String, String> mMap;
	private Context mContext;
	private String mFileName;
	private ReentrantReadWriteLock mLock;
	
	public class Reader {

		/**
		 * Returns def both for an absent key and for a key mapped to null.
		 */
		public String getString(String key, String def) {
			String tmp = mMap.get(key);
			return tmp != null ? tmp : def;
		}

		/**
		 * Returns the live key view, which is only meaningful until complete() releases the lock.
		 */
		public Set<String> keySet() {
			return mMap.keySet();
		}
		
		public void complete() {
			mLock.readLock().unlock();
		}

	}

	/**
	 * Every Reader must be ended with complete(), because a held read lock blocks write(),
	 * reLoad() and remove() on other threads.
	 */
	public Reader read() {
		mLock.readLock().lock();
		return new Reader();
	}

	/**
	 * construct a new, empty NativePrefs backed by the given file on external
	 * storage
	 * 
	 * @param context
	 */
	public NativePrefs(Context context, String fileName) {
		mFileName = fileName;
		mContext = context;
		mMap = new HashMap<String, String>();
		mLock = new ReentrantReadWriteLock();
	}

	public void reLoad() {
		String state = Environment.getExternalStorageState();

		boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(state);

		if (hasSDCard) {
			File myStore = new File(SD_PATH, mFileName);
			mLock.writeLock().lock();
			// The old map is dropped first, so a failed read leaves a fresh empty map rather than
			// stale entries.
			mMap = null;
			HashMap<String, String> readMap = mapFromStore(myStore);
			if (readMap != null) {
				mMap = readMap;
			}
			if(mMap == null) {
				mMap = new HashMap<String, String>();
			}
			mLock.writeLock().unlock();
		} else {
			mMap = new HashMap<String, String>();
		}
	}
	
	public boolean isEmpty() {
		return mMap == null || mMap.size() == 0;
	}
	
	public boolean has(String key) {
		if(isEmpty()) {
			return false;
		}
		
		Reader reader = read();
		boolean value = reader.getString(key, null) != null;
		reader.complete();
		return value;
	}

	public void remove() {
		String state = Environment.getExternalStorageState();

		boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(state);

		if (hasSDCard) {
			File myStore = new File(SD_PATH, mFileName);
			mLock.writeLock().lock();
			if (myStore.exists()) {
				Util.dout("remove native pref at : " + myStore.getAbsolutePath());
				myStore.delete();
			}
			mLock.writeLock().unlock();
		}

	}

	/**
	 * Returns null for a missing, corrupt or unreadable file, or when the content is not a
	 * HashMap. resolveClass accepts only the HashMap and String descriptors, so any other class in
	 * the stream aborts the read with InvalidClassException, which is caught as an IOException.
	 */
	private HashMap<String, String> mapFromStore(File myStore) {

		InputStream is = null;
		ObjectInputStream ois = null;

		try {
			is = new FileInputStream(myStore);
			ois = new ObjectInputStream(is) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!HashMap.class.getName().equals(name)
							&& !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class");
					}
					return super.resolveClass(desc);
				}
			};
			Object readObject = ois.readObject();
			if (readObject != null && readObject instanceof HashMap<?, ?>) {
				return (HashMap<String, String>) readObject;
			}

		} catch (FileNotFoundException e) {
			// We do this because we don't have the file
			Util.dout("Couldn't open " + mFileName);
		} catch (StreamCorruptedException e) {
			// We do this because the file has been corrupted
			Util.dout("StreamCorruptedException");
		} catch (IOException e) {
			Util.dout("IOException while reading");
		} catch (ClassNotFoundException e) {
			Util.dout("ClassNotFoundException");
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it, so the raw
				// stream is closed directly only when the wrapper was never built.
				if (ois != null) {
					ois.close();
				} else if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Util.dout("IOException while cleaning up");
			}
		}

		return null;
	}

	/**
	 * save the existing map into local storage.
	 * 
	 */
	public void save() {
		// Deletes the old file first. remove() takes the write lock, which is reentrant, so this
		// also works from Editor.commit() while that lock is held.
		remove();
		String state = Environment.getExternalStorageState();
		boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(state);
		if (!hasSDCard) {
			return;
		}
		File myStore = new File(SD_PATH, mFileName);
		if (!myStore.exists()) {
			try {
				File root = new File(SD_PATH);
				root.mkdirs();
				myStore.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		OutputStream os = null;
		ObjectOutputStream oos = null;
		// A thread holding the write lock may also take the read lock, which lets commit() reach
		// this point without deadlocking.
		mLock.readLock().lock();
		try {
			if (!myStore.exists()) {
				myStore.createNewFile();
			}
			os = new FileOutputStream(myStore);
			oos = new ObjectOutputStream(os);
			oos.writeObject(mMap);
			Util.dout("save info in : " + myStore.getAbsolutePath() + ":"
					+ mMap.get(Configuration.PRE_DATA_SD_TOKEN));
		} catch (IOException e) {
			Util.dout("Couldn't open " + mFileName + " for writing");
		} finally {
			try {
				if (oos != null) {
					oos.close();
				} else if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				Util.dout("IOException while cleaning up");
			} finally {
				mLock.readLock().unlock();
			}
		}
	}

	public class Editor {

		/**
		 * Changes only the in-memory map, and nothing reaches disk until commit().
		 */
		public void putString(String key, String value) {
			mMap.put(key, value);
		}

		public void remove(String key) {
			mMap.remove(key);
		}
		
		public Set<String> keySet() {
			// Returns a copy so callers can iterate it while calling remove(key).
			return new HashSet<String>(mMap.keySet());
		}

		/**
		 * Saves before unlocking, so the map cannot change while it is being written.
		 */
		public void commit() {
			save();
			mLock.writeLock().unlock();
		}

	}

	public Editor write() {
		mLock.writeLock().lock();
		return new Editor();
	}

}
