package com.elravex.android.managers;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.elravex.android.app.Application;
import com.elravex.android.util.SafeComparator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File and system storage manager.
 * 
 */
public final class FileManager
{
	public static final String HTML_DIRECTORY = "html";
	public static final String RESOURCES_DIRECTORY = "resources";
	
	/**
	 * This is read once when the singleton is built, so Application.getInstance must already
	 * return the application at the first getInstance call.
	 */
	private final Application mApplication = Application.getInstance();
	
	private static final class SingletonHolder
	{		
		/**
		 * Built lazily on first access to the holder class, with class loading making it
		 * thread-safe.
		 */
		static final FileManager INSTANCE = new FileManager();
	}

	/**
	 * Get singleton instance.
	 * 
	 * @return Singleton instance of the manager.
	 */
	public static final FileManager getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private FileManager()
	{
		super();
	}

	/**
	 * Checks if external storage (sd card) is available for use.
	 * 
	 * @return Availability status of the external storage.
	 */
	public final boolean isExternalStorageAvailable()
	{
		// Only the plain mounted state counts; a read-only mount reports unavailable.
		return SafeComparator.STRING.compare(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED) == 0;
	}
	
	/**
	 * Get the root directory of the external storage.
	 * 
	 * @return Root directory of the external storage.
	 */
	public final File getExternalStorageDirectory()
	{
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Get the size of the external storage (sd card).
	 * 
	 * @return Size of the external storage in bytes.
	 */
	@SuppressWarnings("deprecation")
	
	public final long getExternalStorageSize()
	{
		final StatFs statFs = new StatFs(getExternalStorageDirectory().getPath());
		
		// Both factors are widened to long before multiplying. For example, 4096-byte blocks times
		// 1,000,000 blocks is 4,096,000,000, which is past the int limit of 2,147,483,647.
		return (long)statFs.getBlockSize() * (long)statFs.getBlockCount();
	}
	
	
	/**
	 * Get the total amount of available bytes in the external storage (sd card).
	 * 
	 * @return Total amount of available bytes in the external storage in bytes.
	 */
	@SuppressWarnings("deprecation")
	
	public final long getExternalStorageAvailableSize()
	{
		final StatFs statFs = new StatFs(getExternalStorageDirectory().getPath());
		
		// This uses the same long widening as the total size. It counts only the blocks available
		// to applications, which can be fewer than the free blocks.
		return (long)statFs.getBlockSize() * (long)statFs.getAvailableBlocks();
	}
	
	/**
	 * Get a directory inside a root of the external storage.
	 * 
	 * @param path Directory path.
	 * @return Directory file representation.
	 */
	public final File getExternalStorageDirectory(String path)
	{
		return new File(getExternalStorageDirectory(), path);
	}
	
	/**
	 * Generally media directory.
	 * 
	 * @param type Name of the generic media type.
	 */
	
	public final File getExternalStoragePublicDirectory(String type)
	{
		return Environment.getExternalStoragePublicDirectory(type);
	}
	
	public final File getDataDirectory(String path)
	{
		return new File(Environment.getDataDirectory(), path);
	}
	
	
	public final File getDownloadCacheDirectory(String path)
	{
		return new File(Environment.getDownloadCacheDirectory(), path);
	}
	
	/**
	 * Get application specific cache directory. Note! Android can remove files from this 
	 * directory without a warning.
	 * 
	 * @param path Cache directory path.
	 * @return Cache directory representation.
	 */
	public final File getApplicationCacheDirectory(String path)
	{
		return new File(mApplication.getCacheDir(), path);
	}
	
	/**
	 * Get application specific cache directory on an external storage (such as memory card). 
	 * Note! Android can remove files from this directory without a warning.
	 * 
	 * @param path Cache directory path.
	 * @return Cache directory representation.
	 */
	public final File getApplicationExternalCacheDirectory(String path)
	{
		// getExternalCacheDir returns null when external storage is unavailable. A File built with
		// a null parent is then just path, relative to the process working directory.
		return new File(mApplication.getExternalCacheDir(), path);
	}
	
	/**
	 * Get application specific files directory.
	 * 
	 * @param path Files directory path.
	 * @return Files directory representation.
	 */
	public final File getApplicationFilesDirectory(String path)
	{
		return new File(mApplication.getFilesDir(), path);
	}
	
	/**
	 * Get application specific files directory on an external storage (such as a memory card).
	 * 
	 * @param path Files directory path.
	 * @return Files directory representation.
	 */
	public final File getApplicationExternalFilesDirectory(String path)
	{
		// The same null case as the external cache directory applies here.
		return new File(mApplication.getExternalFilesDir(null), path);
	}
	
	/**
	 * Get the resources directory (custom application files directory named "resources" on an external storage).
	 * 
	 * @return Resources directory.
	 * @see FileManager#getApplicationExternalFilesDirectory(String)
	 */
	public final File getResourcesDirectory()
	{
		return getApplicationExternalFilesDirectory(RESOURCES_DIRECTORY);
	}
	
	/**
	 * Copy a URL source (download file).
	 * 
	 * @param url URL source to download
	 * @param os Output stream to copy content to
	 * @param downloadBuffSize Download buffer size
	 * @throws IOException Download errors.
	 */
	public final static void download(URL url, OutputStream os, int downloadBuffSize) throws IOException
	{
		// os is written but never flushed or closed here, so the caller owns it.
		HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		urlConnection.setRequestMethod("GET");
		
		// Any status other than 200 is a download error: nothing is written to os and an
		// IOException is thrown.
		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
		{
			InputStream is = null;

			try 
			{
				try
				{
					// A missing, non-numeric or over-int-range Content-Length is only logged, and
					// the body is still copied.
					Integer.parseInt(urlConnection.getHeaderField("Content-Length"));
				}
				catch (NumberFormatException nfe)
				{
					Log.e(FileManager.class.getName(), nfe.getMessage(), nfe);
				}						

				is = urlConnection.getInputStream();
				// downloadBuffSize must be positive; a negative value throws
				// NegativeArraySizeException.
				byte[] buffer = new byte[downloadBuffSize];
				int copyCount = 0;

				while (true)
				{
					final int readCount = is.read(buffer);

					if (readCount == -1) 
						break;
					
					os.write(buffer, 0, readCount);
					copyCount += readCount;
				}				
			}
			finally 
			{
				if (is != null) 
				{
					try 
					{
						is.close();
					}
					catch (Throwable t) {}
				}
				
				urlConnection.disconnect();
			}
		}
		else
		{
			final int responseCode = urlConnection.getResponseCode();
			urlConnection.disconnect();
			
			throw new IOException(String.format("Download of %1$s failed: HTTP %2$d", url, responseCode));
		}
	}
	
	/**
	 * Buffer copy files.
	 * 
	 * @param src File source to copy
	 * @param dst File destination to copy to
	 * @param copyBuffSize Copy buffer size
	 * @throws IOException Copy errors.
	 */
	public final static void copy(File src, File dst, int copyBuffSize) throws IOException 
	{
		FileInputStream fis = null;
		BufferedOutputStream dest = null;
		
		try 
		{
			fis = new FileInputStream(src);
			// dst is created or truncated. If opening it fails, the already opened fis is still
			// closed in finally.
			dest = new BufferedOutputStream(new FileOutputStream(dst));
			
			// Zero or negative sizes fall back to a 1024-byte buffer.
			final int BUFFER_SIZE = copyBuffSize > 0 ? copyBuffSize : 1024;
			final byte buffer[] = new byte[BUFFER_SIZE];
			
			int count;
			
			while ((count = fis.read(buffer)) != -1) 
			{
		         dest.write(buffer, 0, count);
		    }
			
			// Flushing inside the try lets a write failure reach the caller, instead of being
			// swallowed by the ignored close.
			dest.flush();
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
			
			if (dest != null)
			{
				try
				{
					dest.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
		}		
	}
}
