/*
 * Parses two single-quoted JSON answers with AdParser: a full one whose ctrl, adext and videoext
 * blocks land on AdEntity's flat fields, and a sparse one that shows defaults for missing keys.
 */
package com.prilador.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdParserTest {

	@Test
	public void parsesAdWithCtrlAdextAndVideoext() {
		// org.json accepts single quotes; each words item is a JSON object inside a string, with
		// its double quotes escaped.
		String json = "{'res':0,'msg':'ok','ad':{'adt':2,'img':'http://i/a.png','title':'T',"
				+ "'ctrl':{'isbtn':1,'noadnum':7,'vdeltm':60,'ruleurl':['r1'],'flnum':3,'ishn':1,'isblur':2},"
				+ "'click':['c1','c2'],'imp':['i1'],'act':1,'clktype':2,'adw':320,"
				+ "'adext':{'pkg':'p.k','downsucc':['d1'],'rpt':4},"
				+ "'videoext':{'vurl':'http://v','duation':15,'pt':{'25':['q1','q2']},"
				+ "'vt':{'vs':['s1'],'vc':['v1']},"
				+ "'words':['{\"s\":3,\"w\":\"hi\",\"c\":\"#fff\"}','{\"s\":4,\"w\":\"no c\"}']}}}";

		AdEntity ad = (AdEntity) new AdParser().parseInBackgroud(json);

		assertEquals("ok", ad.msg);
		assertEquals(2, ad.adt);
		assertEquals("http://i/a.png", ad.img);
		assertEquals(1, ad.isbtn);
		assertEquals(7, ad.noadnum);
		assertEquals(60L, ad.vdeltm);
		assertEquals(Arrays.asList("r1"), ad.ruleurl);
		assertEquals(3, ad.flnum);
		assertTrue(ad.ishn);
		// A flag value of 2 gives false, while ishn's 1 gives true.
		assertEquals(false, ad.isblur);
		assertEquals(Arrays.asList("c1", "c2"), ad.click);
		assertEquals(Arrays.asList("i1"), ad.imp);
		assertEquals(2, ad.clktype);
		assertEquals(320, ad.adw);
		assertEquals("p.k", ad.pkg);
		assertEquals(Arrays.asList("d1"), ad.downsucc);
		assertEquals(4, ad.rpt);
		assertEquals("http://v", ad.vurl);
		assertEquals(15, ad.duation);
		// The pt key arrives as the string '25' and is read back with the Integer 25.
		assertEquals(Arrays.asList("q1", "q2"), ad.pt.get(25));
		assertEquals(Arrays.asList("s1"), ad.vs);
		assertEquals(Arrays.asList("v1"), ad.vc);
		// the word without "c" is skipped
		assertEquals(1, ad.words.size());
		assertEquals(3, ad.words.get(0).s);
		assertEquals("hi", ad.words.get(0).w);
		assertEquals("#fff", ad.words.get(0).c);
	}

	@Test
	public void missingKeysGiveDefaultsAndABadValueLosesOnlyItself() {
		String json = "{'res':0,'ad':{'ctrl':{'flnum':'many','ishn':1},'act':3}}";

		AdEntity ad = (AdEntity) new AdParser().parseInBackgroud(json);

		// 'many' is not an int, so flnum stays 0, yet ishn in the same ctrl block and act outside
		// it are still read.
		assertEquals(0, ad.flnum);
		assertTrue(ad.ishn);
		assertEquals(3, ad.act);
		assertEquals(0, ad.adw);
		// Missing string keys give the empty string, not null.
		assertEquals("", ad.logo);
		assertEquals("", ad.html);
	}
}
