/*
 * Tests HttpUtil's queue order and its error path. The listener drops each finished TaskEntity
 * into results or errors, which are polled for up to 5 s, and ClickParser makes the body itself
 * the result.
 */
package com.prilador.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilador.sdk.ClickParser;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	final LinkedBlockingQueue<TaskEntity> results = new LinkedBlockingQueue<TaskEntity>();
	final LinkedBlockingQueue<TaskEntity> errors = new LinkedBlockingQueue<TaskEntity>();
	final TaskEntity.OnResultListener listener = new TaskEntity.OnResultListener() {
		@Override
		public void onResult(Object obj) {
			results.add((TaskEntity) obj);
		}

		@Override
		public void onError(Object obj) {
			errors.add((TaskEntity) obj);
		}
	};

	@Test
	public void aNewRequestGoesBeforeThoseStillWaiting() throws Exception {
		MockWebServer server = new MockWebServer();
		// The 300 ms header delay keeps the single worker busy with /a while /b and /c are added.
		server.enqueue(new MockResponse().setBody("first").setHeadersDelay(300, TimeUnit.MILLISECONDS));
		// MockWebServer answers in enqueue order, not by path: /c, sent second, gets 'c'.
		server.enqueue(new MockResponse().setBody("c"));
		server.enqueue(new MockResponse().setBody("b"));

		HttpUtil.AddTaskToQueueHead(server.url("/a").toString(), 1, new ClickParser(), listener);
		// Waiting until /a reaches the server ensures the worker has taken it before the next two
		// are added.
		assertEquals("/a", server.takeRequest().getPath());
		HttpUtil.AddTaskToQueueHead(server.url("/b").toString(), 2, new ClickParser(), listener);
		HttpUtil.AddTaskToQueueHead(server.url("/c").toString(), 3, new ClickParser(), listener);

		// /c went in last, so it sits at the head and is sent before /b.
		assertEquals("/c", server.takeRequest().getPath());
		assertEquals("/b", server.takeRequest().getPath());
		assertEquals("first", results.poll(5, TimeUnit.SECONDS).result);
		TaskEntity third = results.poll(5, TimeUnit.SECONDS);
		assertEquals(3, third.taskId);
		assertEquals(server.url("/c").toString(), third.baseUrl);
		assertEquals("c", third.result);
		server.shutdown();
	}

	@Test
	public void anErrorStatusOrABadUrlReachesOnError() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setResponseCode(500));

		HttpUtil.AddTaskToQueueHead(server.url("/x").toString(), 7, new ClickParser(), listener);
		TaskEntity failed = errors.poll(5, TimeUnit.SECONDS);
		assertEquals(7, failed.taskId);
		assertTrue(failed.errorMsg.contains("500"));

		// 'no url' has no protocol, so new URL throws before any request and the task goes to
		// onError.
		HttpUtil.AddTaskToQueueHead("no url", 8, new ClickParser(), listener);
		assertEquals(8, errors.poll(5, TimeUnit.SECONDS).taskId);
		assertTrue(results.isEmpty());
		server.shutdown();
	}
}
