/*
 * Tests AsyncImageLoader against a MockWebServer: one download for repeated requests, answers from
 * memory afterwards, preloading, null for a failed download, a read timeout, and sampled decoding
 * of a stream. Results come back through the main looper, so the waits sleep 10 ms and idle it,
 * for up to 500 rounds, before asserting.
 */
package com.prilador.sdk.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {
	final MockWebServer server = new MockWebServer();
	final List<Bitmap> loaded = new ArrayList<Bitmap>();
	final AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
		@Override
		public void onImageLoaded(Bitmap bitmap, String imageUrl) {
			loaded.add(bitmap);
		}
	};
	AsyncImageLoader loader;

	@Before
	public void setUp() {
		loader = AsyncImageLoader.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private byte[] png() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// 640x320 is four times the 160x80 target the tests expect, hence a sample size of 4.
		Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private void servePng() {
		server.enqueue(new MockResponse().setBody(new Buffer().write(png())));
	}

	/**
	 * Returns once count bitmaps are in or after about 5 s; it never fails by itself, so the
	 * assertions that follow decide.
	 */
	private void waitForCallbacks(int count) throws InterruptedException {
		for (int i = 0; i < 500 && loaded.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadHandsTheBitmapOnceAndThenServesItFromMemory() throws Exception {
		servePng();
		String url = server.url("/a.png").toString();

		loader.downloadImage(url, callback);
		// The second call finds the URL already downloading and is dropped, so waiting for two
		// callbacks runs the full 5 s and only one arrives.
		loader.downloadImage(url, callback); // already downloading: ignored
		waitForCallbacks(2);

		assertEquals(1, loaded.size());
		// the display is 320x470, so the target is 160x80 and the 640x320 image is sampled by 4
		assertEquals(160, loaded.get(0).getWidth());
		assertEquals(80, loaded.get(0).getHeight());
		// Now the bitmap is in memory, so the callback runs at once, before any looper idle, with
		// the same object, and the server still saw one request.
		loader.downloadImage(url, callback);
		assertEquals(2, loaded.size());
		assertSame(loaded.get(0), loaded.get(1));
		assertFalse(loaded.get(1).isRecycled());
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void preloadedImageIsInMemory() throws Exception {
		servePng();
		String url = server.url("/b.png").toString();

		loader.preLoadNextImage(url);
		// preLoadNextImage takes no callback, so the memory cache is polled instead.
		for (int i = 0; i < 500 && loader.getBitmapFromMemory(url) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the cache fills before onPostExecute runs: let that run too, then look again
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertNotNull(loader.getBitmapFromMemory(url));
	}

	@Test
	public void failedDownloadHandsNull() throws Exception {
		// The 404 yields a null bitmap in the callback and leaves nothing in memory.
		server.enqueue(new MockResponse().setResponseCode(404));
		String url = server.url("/missing.png").toString();

		loader.downloadImage(url, callback);
		waitForCallbacks(1);

		assertEquals(1, loaded.size());
		assertNull(loaded.get(0));
		assertNull(loader.getBitmapFromMemory(url));
	}

	@Test
	public void serverThatNeverAnswersTimesOut() throws Exception {
		// NO_RESPONSE keeps the connection open without answering, so only the read timeout can
		// end the download.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		final String url = server.url("/slow.png").toString();

		// the read timeout is 25 s; without it the download waits forever
		assertNull(Executors.newSingleThreadExecutor().submit(new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				// get(40, SECONDS) outlasts the 25 s timeout, so a download that never ends fails
				// the test with a TimeoutException instead of blocking it.
				return loader.impl.getBitmapFromUrl(url, true, 160, 80);
			}
		}).get(40, TimeUnit.SECONDS));
	}

	@Test
	public void decodesAFileStreamSampled() throws Exception {
		// Writing the PNG to a file makes the decoder read a FileInputStream instead of a network
		// stream.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.png");
		Files.write(file.toPath(), png());

		try (InputStream in = new FileInputStream(file)) {
			Bitmap bitmap = loader.impl.decodeSampledBitmapFromResource(in, 160, 80);
			assertEquals(160, bitmap.getWidth());
		}
	}
}
