/*
 * Maps string keys to files in a single cache directory. createFilePath names each file by a
 * digest of its key, and containsKey only checks that such a file exists, which leaves writing and
 * reading the files to the callers.
 */
package de.lornelor.skiresort.view.common.gallery;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A directory of downloaded files, one per key. Nothing is ever evicted or deleted: the only
 * caller passes a size of 0, which means no limit.
 */
public class DiskLruCache {

	private final File mCacheDir;

	private DiskLruCache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	/**
	 * Creates the directory if needed. Never returns null.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		// Runs on every open; a directory that already exists is left as it is.
		cacheDir.mkdirs();
		return new DiskLruCache(cacheDir);
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	/**
	 * The file name is the MD5 of the key in hex, so any URL gives a short, safe name.
	 */
	public String createFilePath(String key) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			// BigInteger with signum 1 reads the digest as positive, and %032x pads with leading
			// zeros, so a digest starting with a zero byte still gives 32 hex digits.
			return new File(mCacheDir, String.format("%032x", new BigInteger(1, digest))).getAbsolutePath();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean containsKey(String key) {
		return new File(createFilePath(key)).exists();
	}
}
