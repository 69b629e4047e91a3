/*
 * Loads bitmaps by URL through three tiers: an in-memory map of soft references, a file in the
 * app's cache directory, and then a network download that fills the file. Memory and file entries
 * are both keyed by the md5 of the URL. Files go to the external cache when external storage is
 * mounted and to the internal cache otherwise, and lookups try the external cache first.
 * getBitmapAsync runs getBitmap on a worker thread and posts the result or the error through the
 * application's UI handler. One instance is built on the first getInstance call, and the
 * application object must exist by then.
 */
package com.elravex.android.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.elravex.android.app.Application;
import com.elravex.android.util.Util;
import com.elravex.android.util.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;

public final class BitmapManager
{
	// Constants
	public static final long CACHE_BITMAP_LIFETIME = 1000 * 60 * 60 * 24 * 1; // 1 Day

	// Instance Data
	private final Context mContext;
	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure, so a hit can
	 * still yield null; every access locks on the map itself because worker and caller threads
	 * both use it.
	 */
	private final HashMap<String, SoftReference<Bitmap>> mCache;
	private final File mCacheDirectory;
	private final File mCacheDirectoryExternal;
	private final Worker mWorker;
	private final Handler mHandler;

	// Constructor
	private BitmapManager()
	{
		mContext = Application.getInstance();
		mCache = new HashMap<String, SoftReference<Bitmap>>();
		mCacheDirectory = mContext.getCacheDir();
		mCacheDirectoryExternal = mContext.getExternalCacheDir();
		mWorker = new Worker();
		mHandler = ((Application) mContext).getUiHandler();
		// The worker thread starts once here; nothing in this class stops it.
		mWorker.start();
	}

	public static final BitmapManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	public final void getBitmapAsync(final String imageUrl, final BitmapLoadListener listener)
	{
		getBitmapAsync(imageUrl, listener, null);
	}

	public final void getBitmapAsync(final String imageUrl, final BitmapLoadListener listener, final Rect preferredSize)
	{
		// A null listener queues nothing, since no one could receive the result.
		if (listener != null)
		{
			final Runnable asyncTask = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final Bitmap bitmap = getBitmap(imageUrl, preferredSize);
						// Both the result and any error are posted to the UI handler, so listener
						// methods run on that handler's thread and never on the worker.
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								listener.onBitmapLoaded(bitmap);
							}
						});
					}
					catch (final Throwable t)
					{
						Log.e(getClass().getName(), t.getMessage(), t);
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								listener.onBitmapLoadError(t);
							}
						});
					}
				}
			};

			mWorker.postAtFront(asyncTask);
		}
	}

	public final Bitmap getBitmap(final String imageUrl) throws Exception
	{
		return getBitmap(imageUrl, null);
	}

	public final Bitmap getBitmap(final String imageUrl, final Rect preferredSize) throws Exception
	{
		// The key hashes the URL alone, so a memory hit ignores preferredSize: a bitmap first
		// loaded scaled to fit 100x100 is returned scaled even to a later call with no size.
		final String imageHash = Util.md5(imageUrl);
		Bitmap bitmap;
		SoftReference<Bitmap> bitmapReference;

		// Get bitmap from memory cache, if available
		synchronized (mCache)
		{
			bitmapReference = mCache.get(imageHash);
			bitmap = (bitmapReference != null) ? bitmapReference.get() : null;
		}

		// Get the bitmap
		if (bitmap == null)
		{
			// The lock is released while loading, so concurrent misses for one URL each load it,
			// and the later put replaces the earlier entry.
			bitmap = getImage(imageUrl, preferredSize);

			if (bitmap != null)
			{
				synchronized (mCache)
				{
					mCache.put(imageHash, new SoftReference<Bitmap>(bitmap));
				}
			}
		}

		return bitmap;
	}

	/**
	 * Memory only: never reads disk or network, and returns null if the entry is absent or was
	 * reclaimed.
	 */
	public final Bitmap getCachedBitmap(final String imageUrl) throws IOException
	{
		final String imageHash = Util.md5(imageUrl);

		// Get bitmap from memory cache, if available
		synchronized (mCache)
		{
			final SoftReference<Bitmap> bitmapReference = mCache.get(imageHash);
			return (bitmapReference != null) ? bitmapReference.get() : null;
		}
	}

	public final Bitmap getLocalBitmap(final String imageUrl) throws IOException
	{
		return getLocalBitmap(imageUrl, null);
	}

	public final Bitmap getLocalBitmap(final String imageUrl, final Rect preferredSize) throws IOException
	{
		final String imageHash = Util.md5(imageUrl);
		Bitmap bitmap = null;

		// Get the bitmap
		File bitmapFile;
		// Uses the external file only if storage is mounted and the file exists, otherwise tries
		// the internal one, and returns null without downloading when neither exists.
		if (!isSDCardPresent() || (!(bitmapFile = new File(mCacheDirectoryExternal, imageHash)).exists()))
		{
			if (!(bitmapFile = new File(mCacheDirectory, imageHash)).exists())
			{
				return bitmap;
			}
		}

		// Load bitmap
		bitmap = loadImage(bitmapFile, preferredSize);

		if (bitmap != null)
		{

			synchronized (mCache)
			{
				mCache.put(imageHash, new SoftReference<Bitmap>(bitmap));
			}
		}

		return bitmap;
	}

	@SuppressWarnings("unused")
	private final Bitmap getImage(final String imageUrl) throws Exception
	{
		return getImage(imageUrl, null);
	}

	private final Bitmap getImage(final String imageUrl, final Rect preferredSize) throws Exception
	{
		final String imageHash = Util.md5(imageUrl);

		// First check if the image is in the cache
		File bitmapFile;
		// Same lookup order as getLocalBitmap, but a miss in both directories falls through to a
		// download.
		if (!isSDCardPresent() || (!(bitmapFile = new File(mCacheDirectoryExternal, imageHash)).exists()))
		{
			if ((!(bitmapFile = new File(mCacheDirectory, imageHash)).exists()))
			{
				// If the image is not in the cache, download it
				return downloadImage(imageUrl, preferredSize);
			}
		}

		// Load image from the cache
		return loadImage(bitmapFile, preferredSize);
	}

	@SuppressWarnings("unused")
	private final Bitmap downloadImage(final String imageUrl) throws Exception
	{
		return downloadImage(imageUrl, null);
	}

	/**
	 * URI.toASCIIString percent-encodes non-ASCII characters before the URL is built; the fetched
	 * bytes then feed both the saved file and the decoded bitmap.
	 */
	private final Bitmap downloadImage(final String imageUrl, final Rect preferredSize) throws Exception
	{
		// Download image
		final byte[] imageData = getImageData(new URL((new URI(imageUrl)).toASCIIString()), preferredSize);

		// Save image
		final String imageHash = Util.md5(imageUrl);
		// The file holds the bytes after any scaling, so later disk loads get the reduced PNG
		// rather than the original download.
		final File imageFile = new File((isSDCardPresent()) ? mCacheDirectoryExternal : mCacheDirectory, imageHash);
		// Saving runs before decoding, so the file is written even when decodeByteArray then
		// returns null and getBitmap skips the memory cache.
		saveImage(imageData, imageFile);

		// Decode image bytes
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	}

	@SuppressWarnings("unused")
	private final Bitmap loadImage(final File imageFile) throws IOException
	{
		return loadImage(imageFile, null);
	}

	private final Bitmap loadImage(final File imageFile, final Rect preferredSize) throws IOException
	{
		// Load image bytes
		final byte[] imageData = getImageData(imageFile, preferredSize);

		// Decode image bytes
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	}

	private final void saveImage(final byte[] imageData, final File file) throws IOException
	{
		writeImageData(imageData, file);
	}

	private final static void writeImageData(final byte[] imageData, final File file) throws IOException
	{
		OutputStream outputStream = null;

		try
		{
			// FileOutputStream replaces any existing file of that name, so a re-download
			// overwrites the old copy.
			outputStream = new FileOutputStream(file);

			writeImageData(imageData, 0, imageData.length, outputStream);
		}
		finally
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
				}
				catch (final IOException ioex)
				{
					// Do nothing.
				}
			}
		}
	}

	private final static void writeImageData(final byte[] imageData, final int offset, final int length, final OutputStream outputStream) throws IOException
	{
		outputStream.write(imageData, offset, length);
		outputStream.flush();
	}

	@SuppressWarnings("unused")
	private final static byte[] getImageData(final URL url) throws IOException
	{
		return getImageData(url, null);
	}

	private final static byte[] getImageData(final URL url, final Rect preferredSize) throws IOException
	{
		// Attempt to load bitmap via input stream
		InputStream inputStream = null;

		try
		{
			final URLConnection urlConnection = url.openConnection();
			inputStream = urlConnection.getInputStream();
			return getImageData(inputStream, preferredSize);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (final IOException ioex)
				{
					// Do nothing.
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private final static byte[] getImageData(final File file) throws IOException
	{
		return getImageData(file, null);
	}

	private final static byte[] getImageData(final File file, final Rect preferredSize) throws IOException
	{
		// Attempt to load bitmap via file handle
		InputStream inputStream = null;

		try
		{
			if (file.exists())
			{
				inputStream = new FileInputStream(file);
				return getImageData(inputStream, preferredSize);
			}
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (final IOException ioex)
				{
					// Do nothing.
				}
			}
		}

		return null;
	}

	@SuppressWarnings("unused")
	private final static byte[] getImageData(final InputStream inputStream) throws IOException
	{
		return getImageData(inputStream, null);
	}

	private final static byte[] getImageData(final InputStream inputStream, final Rect preferredSize) throws IOException
	{
		// Download image
		byte[] buffer = new byte[1024];
		int bytesRead;
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// The whole stream is read into memory in 1 KB chunks before any scaling.
		while ((bytesRead = inputStream.read(buffer)) != -1)
		{
			outputStream.write(buffer, 0, bytesRead);
		}

		buffer = outputStream.toByteArray();

		// Attempt to scale according to the preferred size
		if (preferredSize != null)
		{
			Bitmap imageBitmap;
			Bitmap originalImageBitmap;
			int newWidth, newHeight;
			int originalWidth, originalHeight;
			float widthScaleRatio, heightScaleRatio;
			float scaleRatio;

			// Get pre-scaled image size
			originalImageBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			originalWidth = originalImageBitmap.getWidth();
			originalHeight = originalImageBitmap.getHeight();

			// Calculate ratios
			widthScaleRatio = preferredSize.width();
			// Each axis ratio is preferred over original only when the preferred side is smaller,
			// else 1, so images are never enlarged; preferred sides must be positive, as 0 gives a
			// zero-sized target.
			widthScaleRatio = (widthScaleRatio < originalWidth) ? (widthScaleRatio / (float) originalWidth) : 1.0f;

			heightScaleRatio = preferredSize.height();
			heightScaleRatio = (heightScaleRatio < originalHeight) ? (heightScaleRatio / (float) originalHeight) : 1.0f;

			// The smaller ratio keeps the aspect ratio and fits both bounds: 800x600 into 200x300
			// gives 0.25 and 0.5, so 0.25 and a 200x150 result.
			scaleRatio = Math.min(widthScaleRatio, heightScaleRatio);

			// If scaling is really necessary, scale the image
			if (scaleRatio != 1.0f)
			{
				// Scale bitmap
				newWidth = (int) (originalWidth * scaleRatio);
				newHeight = (int) (originalHeight * scaleRatio);
				imageBitmap = Bitmap.createScaledBitmap(originalImageBitmap, newWidth, newHeight, true);

				// Get bytes of scaled bitmap
				outputStream.reset();
				// The scaled bitmap is re-encoded as PNG, and both bitmaps are then recycled
				// because only the bytes leave this method.
				imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

				// Cleanup
				if (!originalImageBitmap.isRecycled())
				{
					originalImageBitmap.recycle();
				}

				if (!imageBitmap.isRecycled())
				{
					imageBitmap.recycle();
				}

				// The buffer is replaced only when scaling happened; with ratio 1 the downloaded
				// bytes come back unchanged, in their original format.
				buffer = outputStream.toByteArray();
			}
		}

		// Return image data
		return buffer;
	}

	// ##############################
	// Utility Methods
	// ##############################

	private final static boolean isSDCardPresent()
	{
		// Checked on every call, so mounting or removing storage at runtime changes which
		// directory later reads and writes use.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public File writeEmptyImage()
	{
		// Only builds a File with a time-based hashed name in the current cache directory; no file
		// is created here.
		return new File((isSDCardPresent()) ? mCacheDirectoryExternal : mCacheDirectory, Util.md5("emptyImage" + System.currentTimeMillis()));
	}

	/**
	 * Returns the absolute path of the cached file, external first, or null when neither directory
	 * has it; memory and network are not used.
	 */
	public String fetchCachedImage(final String imageUrl)
	{
		final String imageHash = Util.md5(imageUrl);
		if (isSDCardPresent())
		{
			File cache = new File(mCacheDirectoryExternal.getAbsolutePath() + "/" + imageHash);
			if (cache.exists())
			{
				return cache.getAbsolutePath();
			}
		}

		File cache = new File(mCacheDirectory.getAbsolutePath() + "/" + imageHash);
		if (cache.exists())
		{
			return mCacheDirectory.getAbsolutePath() + "/" + imageHash;
		}

		return null;
	}

	/**
	 * Deletes every top-level file in both cache directories, including files this class did not
	 * write; the memory map is left as is.
	 */
	public final void clearEntireCache()
	{
		clearCache(new FileFilter()
		{
			@Override
			public boolean accept(final File file)
			{
				return true;
			}
		});
	}

	public final void clearOverdueCache()
	{
		clearCache(new FileFilter()
		{
			// Captured once when the filter is created, so every file is measured against the same
			// instant.
			private final long mNow = System.currentTimeMillis();

			@Override
			public boolean accept(final File file)
			{
				// An age over one day (86,400,000 ms) means deletion: a file written 25 hours
				// earlier is 90,000,000 ms old.
				return (mNow - file.lastModified() > CACHE_BITMAP_LIFETIME);
			}
		});
	}

	private final void clearCache(final FileFilter filter)
	{
		final File[] cacheLocations = new File[] { mCacheDirectory, mCacheDirectoryExternal };
		for (final File cacheLocation : cacheLocations)
		{
			// The external cache directory is null when external storage is unavailable
			if (cacheLocation != null && cacheLocation.exists() && cacheLocation.canRead())
			{
				final File[] filesToBeCleared = cacheLocation.listFiles(filter);
				if (filesToBeCleared != null && filesToBeCleared.length > 0)
				{
					for (final File fileToBeCleared : filesToBeCleared)
					{
						// The result of delete is ignored, so a file that cannot be removed stays
						// without any report.
						fileToBeCleared.delete();
					}
				}
			}
		}
	}

	/**
	 * Clears memory entries only; files on disk stay and are reloaded on the next request.
	 */
	public final void clearMemoryCache()
	{
		synchronized (mCache)
		{
			mCache.clear();
		}
	}

	public final void clearMemoryCache(final String imageUrl)
	{
		synchronized (mCache)
		{
			mCache.remove(Util.md5(imageUrl));
		}
	}

	public final void clearMemoryCache(final Collection<String> imageUrls)
	{
		synchronized (mCache)
		{
			for (final String imageUrl : imageUrls)
			{
				mCache.remove(Util.md5(imageUrl));

				// Stops early once the map is empty, since further removals could change nothing.
				if (mCache.size() == 0)
				{
					break;
				}
			}
		}
	}

	/**
	 * Callbacks from getBitmapAsync arrive on the UI handler's thread.
	 */
	public static interface BitmapLoadListener
	{
		public void onBitmapLoaded(final Bitmap bitmap);

		public void onBitmapLoadError(final Throwable t);
	}

	/**
	 * No-op defaults, so a listener can override just one callback.
	 */
	public abstract static class BitmapLoadAdapter implements BitmapLoadListener
	{
		@Override
		public void onBitmapLoaded(final Bitmap bitmap)
		{
		}

		@Override
		public void onBitmapLoadError(final Throwable t)
		{
		}
	};

	/**
	 * The holder class is initialized on the first getInstance call, and the JVM runs that
	 * initialization exactly once even when threads race to it.
	 */
	private static final class SingletonHolder
	{
		// Instance Data
		private static final BitmapManager INSTANCE = new BitmapManager();
	}
}
