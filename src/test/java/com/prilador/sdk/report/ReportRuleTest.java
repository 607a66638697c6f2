/*
 * Tests ReportRule's tracking sends. Macros in each URL are filled from the builder's values, and
 * after a successful send the b listener is told the URL as given, with its macros. A failed send
 * only logs an onError line.
 */
package com.prilador.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.joomob.b.b;
import com.prilador.sdk.AdParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportRuleTest {
	final List<String> told = Collections.synchronizedList(new ArrayList<String>());
	final b listener = new b() {
		@Override
		public void a(String url) {
			told.add(url);
		}
	};

	@Test
	public void sendsEachUrlWithItsMacrosReplaced() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody("ok"));
		server.enqueue(new MockResponse().setBody("ok"));
		String click = server.url("/c?d=__DWXY__&u=__UPXY__").toString();
		String imp = server.url("/i?t=__TMS__&p={_PLAYMSEC_}").toString();
		long before = System.currentTimeMillis();

		// ClickXY(0, 120.5, 10, 130): a down x of 0 comes out as -999.0, giving d=-999.0x120.5 and
		// u=10.0x130.0; currentPosition 1500 fills {_PLAYMSEC_}.
		new ReportRule.Builder().sendTypeId(524).ClickXY(0, 120.5f, 10f, 130f).currentPosition(1500)
				.arrayList(new ArrayList<String>(Arrays.asList(click, imp))).setRequestListener(listener)
				.build().sendReportTrack();

		// A set, so the test does not depend on which URL is sent first.
		HashSet<String> paths = new HashSet<String>();
		paths.add(server.takeRequest().getPath());
		paths.add(server.takeRequest().getPath());
		assertTrue(paths.contains("/c?d=-999.0x120.5&u=10.0x130.0"));
		String time = null;
		for (String path : paths) {
			if (path.startsWith("/i?t=")) {
				assertTrue(path.endsWith("&p=1500"));
				// The __TMS__ value runs from index 5, just after '/i?t=', to the first '&', and
				// must be a millisecond time no earlier than before.
				time = path.substring(5, path.indexOf('&'));
			}
		}
		assertTrue(Long.parseLong(time) >= before);
		waitFor(2);
		assertEquals(new HashSet<String>(Arrays.asList(click, imp)), new HashSet<String>(told));
		server.shutdown();
	}

	@Test
	public void aFailedUrlReachesOnErrorAndNotTheListener() throws Exception {
		// ctrl.islog 1 turns DebugMode on so SDKLog writes the line loggedError looks for.
		new AdParser().parseInBackgroud("{'ad':{'ctrl':{'islog':1}}}");
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setResponseCode(404));
		String missing = server.url("/gone").toString();

		// url() sets a single URL instead of a list; 523 shows up in the log as SEND_TYPE_IMP.
		new ReportRule.Builder().sendTypeId(523).url(missing).setRequestListener(listener).build()
				.sendReportTrack();

		// The request only proves the send; the error is logged later, hence the polling.
		server.takeRequest();
		for (int i = 0; i < 500 && !loggedError(); i++) {
			Thread.sleep(10);
		}
		assertTrue(loggedError());
		assertTrue(told.isEmpty());
		server.shutdown();
	}

	private boolean loggedError() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith("Send Track onError :SEND_TYPE_IMP")) {
				return true;
			}
		}
		return false;
	}

	private void waitFor(int count) throws InterruptedException {
		for (int i = 0; i < 500 && told.size() < count; i++) {
			Thread.sleep(10);
		}
	}
}
