/*
 * Maps each name to a file in the cache directory and reads or writes that file whole under the
 * instance lock. Reads return bytes or UTF-8 text. Writes take bytes, UTF-8 text or a bitmap
 * encoded as PNG.
 */
package com.rallanor.android.utils;

import android.graphics.Bitmap;

import com.rallanor.android.ui.Locator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * Files cached under Locator.getCachePath(). A missing or unreadable file loads as null. Writes
 * come from background threads, so they are serialized and go through a temporary file that
 * replaces the old one whole.
 */
public class LocalResourceCache {

	/**
	 * Created eagerly, so every caller shares one lock.
	 */
	private static final LocalResourceCache instance = new LocalResourceCache();

	public static LocalResourceCache getInstance() {
		return instance;
	}

	private File fileFor(String name) {
		return new File(Locator.getCachePath(), name);
	}

	public synchronized byte[] loadDataResource(String name) {
		File file = fileFor(name);
		if (!file.isFile()) return null;
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public String loadStringResource(String name) {
		byte[] data = loadDataResource(name);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public synchronized Date getFileModificationDate(String name) {
		File file = fileFor(name);
		return file.isFile() ? new Date(file.lastModified()) : null;
	}

	public void cacheToFile(String data, String name) {
		cacheToFile(data.getBytes(StandardCharsets.UTF_8), name);
	}

	public synchronized void cacheToFile(byte[] data, String name) {
		File file = fileFor(name);
		// The temporary file sits beside the target, e.g. quotes.json.tmp for quotes.json, so the
		// rename stays within one directory.
		File temp = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(temp)) {
			out.write(data);
		} catch (IOException e) {
			// A failed write drops the partial temporary file and leaves the previous cached copy
			// as it was.
			temp.delete();
			return;
		}
		temp.renameTo(file);
	}

	public void cacheBitmapToPNGFile(Bitmap bitmap, String name) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect; if encoding fails, nothing is
		// written.
		if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, png))
			cacheToFile(png.toByteArray(), name);
	}
}
