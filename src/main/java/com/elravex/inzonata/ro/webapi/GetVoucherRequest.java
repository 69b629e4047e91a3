/*
 * Downloads a voucher into a caller-supplied file through the secure GET base and reports success
 * as a Boolean instead of parsed data. The path is the unique code placed into "/voucher/%1$s".
 * The body is written raw, with no JSON code check.
 */
package com.elravex.inzonata.ro.webapi;

import com.elravex.android.http.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

public class GetVoucherRequest extends SecureGetRequest<Boolean> {

	private static final String API_PATH = "/voucher/%1$s";
	
	private final File mVoucherFile;
	
	public GetVoucherRequest(String uniqueCode, File outputFile) {
		// String.format inserts the code as given, so "A1" gives "/voucher/A1".
		super(String.format(API_PATH, uniqueCode), null);
		mVoucherFile = outputFile;
	}

	@Override
	protected HttpResponse<Boolean> handleResponseSecure(
			HttpURLConnection connection, byte[] data) 
				throws Throwable {
		int statusCode = connection.getResponseCode();
		String message = connection.getResponseMessage();
		boolean bResult = false;
		if (HttpURLConnection.HTTP_OK == statusCode) {
			// An HTTP 200 with a null or empty body returns false and leaves the file untouched.
			if (data != null
					&& data.length > 0) {
				BufferedOutputStream os = null;
				try {
					// FileOutputStream truncates an existing file. A write or flush failure
					// propagates out of this method. A close failure is ignored and the result stays true.
					os = new BufferedOutputStream(new FileOutputStream(mVoucherFile));
					os.write(data, 0, data.length);
					os.flush();
					bResult = true;
				}
				finally {
					if (os != null) {
						try {
							os.close();
						}
						catch (Throwable tr) {
						}
					}
				}
			}
		}
		return new HttpResponse<Boolean>(statusCode, message, bResult);
	}

}
