/*
 * Shows that signIn logs only while an earlier ad answer left DebugMode on. After ctrl.islog 1
 * there is one 'signin' entry under the tag mHandler, and after islog 2 the count stays at one.
 */
package com.prilador.sdk.api;

import static org.junit.Assert.assertEquals;

import com.prilador.sdk.AdParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UniplayAdAPITest {

	@Test
	public void signInLogsOnlyWhileAnAdTurnedDebugOn() {
		new AdParser().parseInBackgroud("{'ad':{'ctrl':{'islog':1}}}");
		UniplayAdAPI.getInstance().signIn(RuntimeEnvironment.getApplication(), "app1", "p.k");
		assertEquals(1, ShadowLog.getLogsForTag("mHandler").size());
		assertEquals("signin", ShadowLog.getLogsForTag("mHandler").get(0).msg);

		// An islog other than 1 turns DebugMode off again.
		new AdParser().parseInBackgroud("{'ad':{'ctrl':{'islog':2}}}");
		UniplayAdAPI.getInstance().signIn(RuntimeEnvironment.getApplication(), "app1", "p.k");
		assertEquals(1, ShadowLog.getLogsForTag("mHandler").size());
	}
}
