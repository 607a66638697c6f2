/*
 * Walks the library's public path against a loopback server: signIn, then parsing an ad answer
 * whose image and tracking URLs point at that server, then sending the impression and click
 * through ReportRule, then downloading the image with AsyncImageLoader and reading it back from
 * the memory cache. Each step prints what it saw, and the waits poll in 10 ms steps because
 * replies arrive on other threads.
 */
package com.prilador.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.joomob.b.b;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.entity.WordsEntity;
import com.prilador.sdk.imagecache.AsyncImageLoader;
import com.prilador.sdk.report.ReportRule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app would: run with `mvn -q test -Dtest=Example`. Robolectric is the
 * Android host and MockWebServer, on loopback, the ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 600x300 PNG, so the image step decodes actual bytes.
		Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final Buffer image = new Buffer().write(png.toByteArray());
		MockWebServer server = new MockWebServer();
		// Paths ending in .png get a clone of the image buffer, since reading an okio Buffer
		// drains it; the tracking hits get 'ok'.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (request.getPath().endsWith(".png")) {
					return new MockResponse().setBody(image.clone());
				}
				return new MockResponse().setBody("ok");
			}
		});
		server.start();

		// 1. sign in
		UniplayAdAPI.getInstance().signIn(context, "demo-app", "com.example.promo");
		System.out.println("1. signed in as demo-app");

		// 2. parse an ad answer
		String json = "{'res':0,'msg':'ok','ad':{'adt':1,'title':'Summer sale','img':'" + server.url("/ad.png")
				+ "','imp':['" + server.url("/imp?t=__TMS__") + "'],'click':['"
				+ server.url("/click?down=__DWXY__&up=__UPXY__") + "'],'ctrl':{'waitsec':5,'ishn':1},"
				+ "'videoext':{'words':['{\"s\":2,\"w\":\"Buy now\",\"c\":\"#ff0000\"}']}}}";
		AdEntity ad = (AdEntity) new AdParser().parseInBackgroud(json);
		System.out.println("2. parsed: res=" + ad.res + " adt=" + ad.adt + " title=" + ad.title + " waitsec="
				+ ad.waitsec + " ishn=" + ad.ishn + "\n   img=" + ad.img + "\n   imp=" + ad.imp + "\n   click="
				+ ad.click);
		for (WordsEntity word : ad.words) {
			System.out.println("   word: s=" + word.s + " w=" + word.w + " c=" + word.c);
		}

		// 3. report the impression and the click
		final List<String> told = Collections.synchronizedList(new ArrayList<String>());
		b listener = new b() {
			@Override
			public void a(String url) {
				told.add(url);
			}
		};
		// 523 is logged as SEND_TYPE_IMP in ReportRuleTest. ClickXY's down point (100, 200) and up
		// point (105, 210) reach the server as 100.0x200.0 and 105.0x210.0.
		new ReportRule.Builder().sendTypeId(523).arrayList(ad.imp).setRequestListener(listener).build().sendReportTrack();
		new ReportRule.Builder().sendTypeId(524).arrayList(ad.click).ClickXY(100, 200, 105, 210)
				.setRequestListener(listener).build().sendReportTrack();
		System.out.println("3. the ad server received:");
		for (int i = 0; i < 2; i++) {
			System.out.println("   GET " + server.takeRequest(10, TimeUnit.SECONDS).getPath());
		}
		// Waits up to 500 × 10 ms = 5 s, since the listener is told only after each answer, on
		// another thread; hence the synchronized list.
		for (int i = 0; i < 500 && told.size() < 2; i++) {
			Thread.sleep(10);
		}
		System.out.println("   the report listener was told: " + told);

		// 4. download the ad's image
		final List<Bitmap> loaded = new ArrayList<Bitmap>();
		AsyncImageLoader loader = AsyncImageLoader.getInstance().init(context);
		loader.downloadImage(ad.img, new AsyncImageLoader.ImageCallback() {
			@Override
			public void onImageLoaded(Bitmap bitmap, String imageUrl) {
				loaded.add(bitmap);
			}
		});
		// Idles the main looper each round so the loader's result, delivered there, reaches the
		// callback.
		for (int i = 0; i < 500 && loaded.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The size may be below 600x300, as the loader samples images down to a target taken from
		// the display (see AsyncImageLoaderTest).
		Bitmap bitmap = loaded.get(0);
		System.out.println("4. downloaded " + ad.img + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
		// The download also stored the bitmap in memory; the printout tells whether this is the
		// same object.
		Bitmap cached = loader.getBitmapFromMemory(ad.img);
		System.out.println("   from memory: " + cached.getWidth() + "x" + cached.getHeight()
				+ (cached == bitmap ? ", the same bitmap" : ", another bitmap"));
		server.shutdown();
	}
}
