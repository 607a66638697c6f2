/*
 * Does the work behind AsyncImageLoader. It downloads an image to a file named from the URL's MD5
 * hash, records the file's byte size in the shared filesizeCache, and decodes it, downsampled to
 * fit the requested size, into the shared soft-reference memory cache. getBitmapFromFile trusts a
 * cached file only when its size equals the recorded one, so files from an earlier process, whose
 * sizes are not in the map, are ignored. getBitmapFromMemory checks memory first, then the file
 * cache if cache2FileFlag is set. The cache directory must be set before any load.
 */
package com.prilador.sdk.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.prilador.sdk.utils.SDKLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class LoaderImpl {
	private String cachedDir;
	/**
	 * Off by default. Files are written on every download, but later requests read them back only
	 * when this flag is set.
	 */
	private boolean cache2FileFlag = false;
	private Map<String, SoftReference<Bitmap>> imageCache;
	private Map<String, Long> filesizeCache;

	public LoaderImpl(Map<String, SoftReference<Bitmap>> imageCache,
			Map<String, Long> filesizeCache) {
		this.imageCache = imageCache;
		this.filesizeCache = filesizeCache;
	}

	public void setCache2File(boolean flag) {
		this.cache2FileFlag = flag;
	}

	public void setCachedDir(String dir) {
		this.cachedDir = dir;
	}

	/**
	 * 下载图片到缓存目录（先写入 .tmp 再重命名），然后按显示尺寸读取
	 * 
	 * @param imageUrl
	 * @return
	 */
	public Bitmap getBitmapFromUrl(String imageUrl, boolean isCache,
			int show_width, int show_height) {
		Bitmap result = null;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		FileOutputStream outStream = null;
		File tempFile = null;
		try {
			URL url = new URL(imageUrl);
			// The name is "i_" plus the 32 hex digits of the URL's MD5, so any URL maps to a
			// fixed-length name with no path separators.
			String fileName = getMD5Str(imageUrl);
			SDKLog.e(this.getClass().getName(), "lpic_" + "网络请求时保存到本地fileName:"+fileName);
			conn = (HttpURLConnection) url.openConnection();
			// Both timeouts are 25 s. They must be set before getContentLength, which opens the
			// connection.
			conn.setConnectTimeout(25 * 1000);
			conn.setReadTimeout(25 * 1000);
			SDKLog.e(this.getClass().getName(), "lpic_" + " conn.getContentLength()网络请求时获取到文件的大小:"+conn.getContentLength());
			inStream = conn.getInputStream();
			if (inStream != null) {
				String filePath = cachedDir;
				// 缓存文件
				if (!new File(filePath).exists()) {
					new File(filePath).mkdirs();
				}
				// Bytes go to name.tmp first and are renamed only when non-empty, so an empty or
				// interrupted download never appears under the final name that getBitmapFromFile
				// reads.
				outStream = new FileOutputStream(filePath + "/" + fileName + ".tmp");
								
				int c;
				byte buffer[] = new byte[1024];
				while ((c = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, c);
				}
				// The size read from the output channel equals the bytes written; it is recorded
				// even when zero, and getBitmapFromFile later compares the file's size against it.
				long filesize = outStream.getChannel().size();
				filesizeCache.put(imageUrl, filesize);
				SDKLog.e(this.getClass().getName(), "lpic_" + "网络缓存到本地getChannel:"+filesize);
				tempFile = new File(filePath + "/" + fileName + ".tmp");
				if(filesize>0) {
					if (tempFile.exists()) {
						tempFile.renameTo(new File(filePath + "/" + fileName));
						SDKLog.e(this.getClass().getName(), "lpic_" + "网络缓存到本地成功:"+filesize);
						// Read straight from the new file, whatever cache2FileFlag says.
						result = getBitmapFromFile(imageUrl, show_width, show_height);
						// The result is cached even when decoding returned null;
						// getBitmapFromMemory then returns that null from memory for this URL
						// without trying the file.
						if (isCache)
							imageCache.put(imageUrl, new SoftReference<Bitmap>(result));
					}
				}else {
					if (tempFile.exists()) {
						tempFile.delete();
					}
				}
				inStream.close();
				outStream.close();
			} else {
				// A RuntimeException is not caught by the IOException handler below, so it reaches
				// the caller after the finally block closes the streams.
				throw new RuntimeException("stream is null");
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
			result = null;
		} finally {
			if (result != null) {
				System.gc();
			}
			try {
				if (inStream != null)
					inStream.close();
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}

	public byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestr = new ByteArrayOutputStream();
		int ch;
		// Reads one byte per call; the caller's stream is not closed here.
		while ((ch = is.read()) != -1) {
			bytestr.write(ch);
		}
		byte imgdata[] = bytestr.toByteArray();
		bytestr.close();
		return imgdata;
	}

	public Bitmap loadBitmap(byte data[], int view_w, int view_h) {
		Bitmap result = null;
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;// 读取图片尺寸到options中，而不加载图片！
		BitmapFactory.decodeByteArray(data, 0, data.length, op);
		int image_w = op.outWidth;
		int image_h = op.outHeight;

		// Fits the image's aspect ratio to the smaller view side: for a 2000x1000 image and a
		// 540x960 view, view_w becomes 540 and view_h 540/2 = 270, which calculateInSampleSize
		// then targets.
		float imgScale = (float) image_w / image_h;
		view_w = view_w > view_h ? view_h : view_w;
		view_h = (int) (view_w / imgScale);
		Log.e(this.getClass().getName(), "lpic " + "view_w:" + view_w + "  view_h:" + view_h);
		op.inSampleSize = calculateInSampleSize(op, view_w, view_h);

		Log.e(this.getClass().getName(), "lpic " + "缩放比:" + op.inSampleSize);

		op.inJustDecodeBounds = false;
		result = BitmapFactory.decodeByteArray(data, 0, data.length, op);

		return result;
	}

	public Bitmap decodeSampledBitmapFromResource(InputStream pIs,
			int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The stream can be read only once, so both passes decode its bytes.
		byte[] data;
		try {
			data = InputStreamToByte(pIs);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new ByteArrayInputStream(data), new Rect(0, 0, 0, 0), options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(new ByteArrayInputStream(data), new Rect(0, 0, 0, 0),
				options);
	}

	/**
	 * 获取缩小计算值
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Stays 1, meaning full size, when the image already fits the requested bounds in both
		// dimensions.
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			// Increase the sample size while the decoded pixel count exceeds
			// twice the requested area
			float count = width * height;
			// Worked example: a 2000x1000 image with a 540x270 request rounds both ratios to 4.
			// The pixel count then gives 2,000,000 / 16 = 125,000, which is under 2*145,800 =
			// 291,600, so 4 is returned. When a ratio rounds low, the loop raises the sample size
			// until the decoded area is at most twice the requested one.
			float maxCount = reqWidth * reqHeight * 2;

			while (true) {
				if ((count / (inSampleSize * inSampleSize)) > maxCount) {
					inSampleSize++;
				} else
					break;
			}
		}
		return inSampleSize;
	}

	public Bitmap getBitmapFromMemory(String imageUrl, int show_width,
			int show_height) {
		SDKLog.e(this.getClass().getName(), "lpic " + "imageCache.size:" + imageCache.size());
		// A memory hit returns the soft reference's target, which is null once the collector has
		// cleared it; that null is returned without falling through to the file.
		if (imageCache.containsKey(imageUrl)) {
			synchronized (imageCache) {
				SoftReference<Bitmap> softRef = imageCache.get(imageUrl);
				if (softRef != null) {
					return softRef.get();
				}
			}
		}
		// The file is consulted only when the flag is on, and a successful file read is put back
		// into memory.
		if (cache2FileFlag) {
			SDKLog.e(this.getClass().getName(), "lpic " + "外部缓存文件读取:" + getMD5Str(imageUrl));
			Bitmap _bitmap = getBitmapFromFile(imageUrl, show_width,show_height);
			if (_bitmap != null)
				imageCache.put(imageUrl, new SoftReference<Bitmap>(_bitmap));
			return _bitmap;
		}
		return null;
	}

	Bitmap getBitmapFromFile(String imageUrl, int show_width, int show_height) {
		String fileName = getMD5Str(imageUrl);
		Bitmap _bitmap = null;
		if (fileName != null) {
			String filePath = cachedDir + "/" + fileName;
			try {
				File f = new File(filePath);
				if (!f.exists()) {
					SDKLog.e(this.getClass().getName(), "lpic " + "getBitmapFromFile-外部缓存文件不存在:"+ f.getPath());
				} else {
					FileInputStream fis = new FileInputStream(filePath);
					long fileSize = fis.getChannel().size();

					SDKLog.e(this.getClass().getName(), "lpic " + "getBitmapFromFile-getChannel().size()缓存文件的大小:"+fileSize);
					// The Long from the map is unboxed against the long, so this is a numeric
					// comparison; a URL with no recorded size is never read from disk.
					if (filesizeCache.containsKey(imageUrl)&& filesizeCache.get(imageUrl) == fileSize) {
						SDKLog.e(this.getClass().getName(), "lpic " + "getBitmapFromFile-从外部文件缓存中获取bitmap");
						_bitmap = loadBitmap(InputStreamToByte(fis),show_width, show_height);
					} else {
						SDKLog.e(this.getClass().getName(), "lpic " + "getBitmapFromFile-文件长度不一致");
						_bitmap = null;
					}
					fis.close();
				}
				return _bitmap;
			} catch (Exception e) {
				// Any failure while opening, sizing, reading or decoding the file falls through to
				// the null return below.
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 获取MD5字符串
	 * 
	 * @param imageUrl
	 * @return
	 */
	private String getMD5Str(String imageUrl) {
		String result = null;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(imageUrl.getBytes("UTF-8"));
			byte[] hashBytes = digest.digest();
			StringBuffer sb = new StringBuffer();
			// Each byte becomes two lowercase hex digits; single-digit values get a leading zero
			// so the name always has 32 digits after the prefix.
			for (int i = 0; i < hashBytes.length; i++) {
				if (Integer.toHexString(0xFF & hashBytes[i]).length() == 1) {
					sb.append("0").append(Integer.toHexString(0xFF & hashBytes[i]));
				} else {
					sb.append(Integer.toHexString(0xFF & hashBytes[i]));
				}
			}
			SDKLog.e(this.getClass().getName(), "lpic " + "url:"+imageUrl +"  MD5:i_" + sb.toString());
			result = "i_" + sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// On either exception the result stays null, and getBitmapFromFile then returns null
			// without touching the disk.
			System.out.println("NoSuchAlgorithmException caught!");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
