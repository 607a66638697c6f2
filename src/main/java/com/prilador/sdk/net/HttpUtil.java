/*
 * A single lazily started daemon thread sends the queued GETs. AddTaskToQueueHead fills a
 * TaskEntity, pushes it to the deque's head and starts the worker if there is none. The worker
 * takes from the head, reads the body as UTF-8, passes it to the task's parser and reports through
 * the listener. Since new tasks go to the head, the newest waiting request is sent first.
 */
package com.prilador.sdk.net;

import com.prilador.sdk.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * One queue of GET requests, worked through in order by one background thread. The listener is
 * called on that thread.
 */
public class HttpUtil {
	private static final LinkedBlockingDeque<TaskEntity> queue = new LinkedBlockingDeque<TaskEntity>();
	private static Thread worker;

	/**
	 * Puts the request before those still waiting, and returns at once.
	 */
	public static void AddTaskToQueueHead(String url, int taskId, JsonParser parser,
			TaskEntity.OnResultListener listener) {
		TaskEntity task = new TaskEntity();
		task.baseUrl = url;
		task.taskId = taskId;
		task.parser = parser;
		task.listener = listener;
		queue.addFirst(task);
		startWorker();
	}

	/**
	 * Synchronized so concurrent first calls start one thread; worker is never reset, so every
	 * later call returns here.
	 */
	private static synchronized void startWorker() {
		if (worker != null) {
			return;
		}
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						execute(queue.takeFirst());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "HttpUtil");
		worker.setDaemon(true);
		worker.start();
	}

	private static void execute(TaskEntity task) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(task.baseUrl).openConnection();
			conn.setConnectTimeout(25 * 1000);
			conn.setReadTimeout(25 * 1000);
			int code = conn.getResponseCode();
			// A status outside 200–299 becomes an IOException and so reaches onError, like
			// connection and parser failures.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int c;
			while ((c = in.read(buffer)) != -1) {
				body.write(buffer, 0, c);
			}
			in.close();
			task.result = task.parser.parseInBackgroud(body.toString("UTF-8"));
		} catch (Exception e) {
			task.errorMsg = e.toString();
			task.listener.onError(task);
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		task.listener.onResult(task);
	}
}
