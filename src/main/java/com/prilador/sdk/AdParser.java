/*
 * Turns an ad-server JSON reply into an AdEntity by reading top-level status fields, then an
 * optional "ad" object with its "ctrl", "adext" and "videoext" sub-objects and their tracking-URL
 * arrays. Parsing fills the entity step by step, so any early return or caught exception still
 * hands back an entity holding whatever was read up to that point. Most nested blocks have their
 * own catch, so a bad sub-block drops only its own fields. Two "ctrl" keys write static fields in
 * Constants rather than the entity, so they change state shared beyond this call.
 */
package com.prilador.sdk;

import android.util.Log;

import com.prilador.sdk.entity.WordsEntity;
import com.prilador.sdk.utils.SDKLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdParser extends JsonParser<AdEntity> {
	@Override
	public Object parseInBackgroud(Object json) {
		SDKLog.e("AdParser", json.toString());
		AdEntity entity = new AdEntity();
		JSONObject adItemObj = null;
		try {
			JSONObject jsonObj = new JSONObject(json + "");
			entity.res = getIntegerValue(jsonObj, "res");
			entity.msg = getStringValue(jsonObj, "msg");
			if (jsonObj.has("gotomi")) {
				// getInt is called directly here, so a non-numeric "gotomi" throws into the outer
				// catch and the returned entity carries only res and msg.
				entity.gotomi = jsonObj.getInt("gotomi");
			}
			// A reply without "ad" is still returned as a valid entity carrying just the top-level
			// fields.
			if (!jsonObj.has("ad")) {
				return entity;
			}

			// If "ad" is present but not an object, this throws into the outer catch and nothing
			// from the ad is filled.
			adItemObj = jsonObj.getJSONObject("ad");
			entity.adt = getIntegerValue(adItemObj, "adt");
			entity.img = getStringValue(adItemObj, "img");
			if (adItemObj.has(ParserTags.img2)) {
				entity.img2 = getStringValue(adItemObj, ParserTags.img2);
			}
			if (adItemObj.has(ParserTags.img3)) {
				entity.img3 = getStringValue(adItemObj, ParserTags.img3);
			}

			entity.title = getStringValue(adItemObj, "title");
			entity.desc = getStringValue(adItemObj, "desc");
			entity.txt = getStringValue(adItemObj, "txt");
			// Errors in the control block are ignored; parsing goes on with the rest of the ad
			try {
				if (adItemObj.has("ctrl")) {
					JSONObject ctrlObj = adItemObj.getJSONObject("ctrl");
					if (ctrlObj.has("isbtn")) {
						entity.isbtn = getIntegerValue(ctrlObj, "isbtn");
					}

					if (ctrlObj.has("btnid")) {
						entity.btnid = getIntegerValue(ctrlObj, "btnid");
					}

					if (ctrlObj.has("logoid")) {
						entity.logoid = getIntegerValue(ctrlObj, "logoid");
					}

					if (ctrlObj.has("btnsz")) {
						entity.btnsz = getIntegerValue(ctrlObj, "btnsz");
					}

					if (ctrlObj.has("dtimes")) {
						entity.dtimes = getIntegerValue(ctrlObj, "dtimes");
					}

					if (ctrlObj.has("waitsec")) {
						entity.waitsec = getIntegerValue(ctrlObj, "waitsec");
					}

					if (ctrlObj.has("hidedtip")) {
						entity.hidedtip = getIntegerValue(ctrlObj, "hidedtip");
					}

					if (ctrlObj.has("denypkg")) {
						entity.denypkg = getStringValue(ctrlObj, "denypkg");
					}

					if (ctrlObj.has("havepkg")) {
						entity.havepkg = getStringValue(ctrlObj, "havepkg");
					}

					if (ctrlObj.has("noxy")) {
						entity.noxy = getIntegerValue(ctrlObj, "noxy");
					}

					if (ctrlObj.has("noadnum")) {
						// These two keys go through the three-argument helper with 5 and 1 as the
						// extra argument, unlike the other integer keys in this block.
						entity.noadnum = getIntegerValue(ctrlObj, "noadnum", 5);
					}

					if (ctrlObj.has("noadwait")) {
						entity.noadwait = getIntegerValue(ctrlObj, "noadwait", 1);
					}

					if (ctrlObj.has("video_interstitia_full")) {
						// This writes a static field, not the entity, so the value outlives this
						// parse; a later reply without the key leaves the earlier value in place.
						Constants.video_interstitia_full = getIntegerValue(ctrlObj, "video_interstitia_full");
					}
					if (ctrlObj.has(ParserTags.ismute)) {
						entity.ismute = getIntegerValue(ctrlObj, ParserTags.ismute);
					}
					if (ctrlObj.has(ParserTags.issuona)) {
						entity.issuona = getIntegerValue(ctrlObj, ParserTags.issuona);
					}
					if (ctrlObj.has(ParserTags.vdeltm)) {
						// vdeltm is the only long in the block and goes through getLongValue with
						// 3600 as the extra argument.
						entity.vdeltm = getLongValue(ctrlObj, ParserTags.vdeltm, 3600L);
					}
					try {
						if (ctrlObj.has("ruleurl")) {
							// A non-array "ruleurl" or a bad element ends only this loop; URLs
							// already added stay in the list, and the remaining ctrl keys are
							// still read.
							JSONArray ruleurlArray = ctrlObj.getJSONArray("ruleurl");
							for (int i = 0; i < ruleurlArray.length(); i++) {
								String ruleurl = ruleurlArray.getString(i);
								entity.ruleurl.add(ruleurl);
							}

						}
					} catch (JSONException e) {
					}

					try {
						if (ctrlObj.has(ParserTags.islog)) {
							// Like video_interstitia_full this sets shared static state: DebugMode
							// becomes true only for a value of exactly 1, so 0, 2 or -1 all give
							// false.
							Constants.DebugMode = getIntegerValue(ctrlObj, ParserTags.islog, 0) == 1;
						}
					} catch (Throwable e) {
					}
					// flnum, ishn and isblur each get their own catch of Throwable, so a failure
					// in one is logged and the next key is still tried.
					try {
						if (ctrlObj.has(ParserTags.flnum)) {
							entity.flnum = getIntegerValue(ctrlObj, ParserTags.flnum);
						}
					} catch (Throwable e) {
						Log.d("JsonParser", "parseInFlnum err", e);
					}
					try {
						if (ctrlObj.has(ParserTags.ishn)) {
							// Only a value of exactly 1 yields true; for example 2 becomes false.
							entity.ishn = getIntegerValue(ctrlObj, ParserTags.ishn) == 1;
						}
					} catch (Throwable e) {
						Log.d("JsonParser", "parseishn err", e);
					}
					try {
						if (ctrlObj.has(ParserTags.isblur)) {
							entity.isblur = getIntegerValue(ctrlObj, ParserTags.isblur) == 1;
						}
					} catch (Throwable e) {
						Log.d("JsonParser", "parseishn err", e);
					}
				}
			} catch (Exception e) {
			}

			// The click and imp arrays have no inner catch, so a malformed one throws into the
			// outer catch and skips everything after it, including adext and videoext.
			if (adItemObj.has("click")) {
				JSONArray clickArray = adItemObj.getJSONArray("click");
				for (int i = 0; i < clickArray.length(); i++) {
					String click = clickArray.getString(i);
					entity.click.add(click);
				}
			}

			if (adItemObj.has("imp")) {
				JSONArray impArray = adItemObj.getJSONArray("imp");
				for (int i = 0; i < impArray.length(); i++) {
					String imp = impArray.getString(i);
					entity.imp.add(imp);
				}
			}
			if (adItemObj.has("adlogo")) {
				entity.adlogo = getStringValue(adItemObj, "adlogo");
			}

			entity.act = getIntegerValue(adItemObj, "act");
			entity.lpg = getStringValue(adItemObj, "lpg");
			if (adItemObj.has(ParserTags.clktype)) {
				entity.clktype = getIntegerValue(adItemObj, ParserTags.clktype);
			}
			SDKLog.e("info", "AdParser------clktype:"+entity.clktype);
			// adw, adh, logo, html, icon and dplink are read without a has check, so whatever the
			// helpers give for missing keys lands in the entity.
			entity.adw = getIntegerValue(adItemObj, "adw");
			entity.adh = getIntegerValue(adItemObj, "adh");
			entity.logo = getStringValue(adItemObj, "logo");
			entity.html = getStringValue(adItemObj, "html");
			entity.icon = getStringValue(adItemObj, "icon");
			entity.dplink = getStringValue(adItemObj, "dplink");
			if (adItemObj.has("adext")) {
				// A non-object "adext" throws into the outer catch here; inside the block, st,
				// pkg, sin, md5, rpt, iaction, appname and appicon are read unconditionally, while
				// each URL array has its own catch.
				JSONObject extObj = adItemObj.getJSONObject("adext");
				entity.st = getIntegerValue(extObj, "st");
				entity.pkg = getStringValue(extObj, "pkg");

				try {
					if (extObj.has("downsucc")) {
						JSONArray downsuccArray = extObj.getJSONArray("downsucc");
						for (int i = 0; i < downsuccArray.length(); i++) {
							String downsucc = downsuccArray.getString(i);
							entity.downsucc.add(downsucc);
						}
					}
				} catch (JSONException e) {
				}
				if (extObj.has("installsucc")) {
					try {
						JSONArray installsuccArray = extObj.getJSONArray("installsucc");
						for (int i = 0; i < installsuccArray.length(); i++) {
							String installsucc = installsuccArray.getString(i);
							entity.installsucc.add(installsucc);
						}
					} catch (JSONException e) {
					}
				}

				if (extObj.has("kt")) {
					try {
						JSONArray ktArray = extObj.getJSONArray("kt");
						for (int i = 0; i < ktArray.length(); i++) {
							String kt = ktArray.getString(i);
							entity.kt.add(kt);
						}
					} catch (JSONException e) {
					}
				}

				if (extObj.has("appactive")) {
					try {
						JSONArray appactiveArray = extObj.getJSONArray("appactive");
						for (int i = 0; i < appactiveArray.length(); i++) {
							String appactive = appactiveArray.getString(i);
							entity.appactive.add(appactive);
						}
					} catch (JSONException e) {
					}
				}
				// These reads come after the array blocks, so a failing array leaves them still
				// read, since those catches swallow the error.
				entity.sin = getIntegerValue(extObj, "sin");
				entity.md5 = getStringValue(extObj, "md5");
				entity.rpt = getIntegerValue(extObj, "rpt");

				if (extObj.has("cname")) {
					try {
						JSONArray cnameArray = extObj.getJSONArray("cname");
						for (int i = 0; i < cnameArray.length(); i++) {
							String cname = cnameArray.getString(i);
							entity.cname.add(cname);
						}
					} catch (JSONException e) {
					}
				}
				entity.iaction = getStringValue(extObj, "iaction");
				entity.appname = getStringValue(extObj, "appname");
				entity.appicon = getStringValue(extObj, "appicon");
			}
			// An ad without "videoext" is finished after adext.
			if (!adItemObj.has("videoext")) {
				return entity;
			}
			// This extObj is a new local; the adext object went out of scope with its block.
			JSONObject extObj = adItemObj.getJSONObject("videoext");
			if (extObj.has("vurl")) {
				entity.vurl = getStringValue(extObj, "vurl");
			}
			if (extObj.has("vmd5")) {
				entity.vmd5 = getStringValue(extObj, "vmd5");
			}
			if (extObj.has("duation")) {
				entity.duation = getIntegerValue(extObj, "duation");
			}
			if (extObj.has("keep")) {
				entity.keep = getIntegerValue(extObj, "keep");
			}
			entity.lurl = getStringValue(extObj, "lurl");
			entity.lpic = getStringValue(extObj, "lpic");
			if (extObj.has("pt")) {
				try {
					JSONObject ptObj = extObj.getJSONObject("pt");
					// Each key must parse as an integer: a key such as "abc" throws
					// NumberFormatException into the catch below, which ends the loop while keys
					// handled before it stay in the map.
					Iterator<?> it = ptObj.keys();
					while (it.hasNext()) {
						String key = String.valueOf(it.next());
						ArrayList<String> values = new ArrayList<String>();
						try {
							// A value that is not an array still gets an entry: "25": "x" maps 25
							// to an empty list, and an array that fails midway keeps the elements
							// read before the failure.
							JSONArray ptArry = ptObj.getJSONArray(key);
							for (int i = 0; i < ptArry.length(); i++) {
								String pt = ptArry.getString(i);
								values.add(pt);
							}
						} catch (JSONException e) {
						}
						entity.pt.put(Integer.parseInt(key), values);
					}
				} catch (Exception e) {
				}
			}
			if (extObj.has("vhtml")) {
				entity.vhtml = getStringValue(extObj, "vhtml");
			}
			
			if (extObj.has("hidelogo")) {
				entity.hidelogo = getIntegerValue(extObj, "hidelogo");
			}
			if (extObj.has("istouch")) {
				entity.istouch = getIntegerValue(extObj, "istouch");
			}
			if (extObj.has("vt")) {
				// A non-object "vt" throws into the outer catch, which also skips the words block
				// below; each of the five vt arrays otherwise fails on its own.
				JSONObject vtObj = extObj.getJSONObject("vt");
				if (vtObj.has("vs")) {
					try {
						JSONArray vsArry = vtObj.getJSONArray("vs");
						for (int i = 0; i < vsArry.length(); i++) {
							String vs = vsArry.getString(i);
							entity.vs.add(vs);
						}
					} catch (JSONException e) {
					}
				}
				if (vtObj.has("vc")) {
					try {
						JSONArray vcArry = vtObj.getJSONArray("vc");
						for (int i = 0; i < vcArry.length(); i++) {
							String vc = vcArry.getString(i);
							entity.vc.add(vc);
						}
					} catch (JSONException e) {
					}
				}

				if (vtObj.has("vi")) {
					try {
						JSONArray viArry = vtObj.getJSONArray("vi");
						for (int i = 0; i < viArry.length(); i++) {
							String vi = viArry.getString(i);
							entity.vi.add(vi);
						}
					} catch (JSONException e) {
					}
				}

				if (vtObj.has("lpgclick")) {
					try {
						JSONArray lpgclickArry = vtObj.getJSONArray("lpgclick");
						for (int i = 0; i < lpgclickArry.length(); i++) {
							String lpgclick = lpgclickArry.getString(i);
							entity.lpgclick.add(lpgclick);
						}
					} catch (JSONException e) {
					}
				}

				if (vtObj.has("lpgclose")) {
					try {
						JSONArray lpgcloseArry = vtObj.getJSONArray("lpgclose");
						for (int i = 0; i < lpgcloseArry.length(); i++) {
							String lpgclose = lpgcloseArry.getString(i);
							entity.lpgclose.add(lpgclose);
						}
					} catch (JSONException e) {
					}
				}
			}
			// Each word is a JSON string holding "s", "w" and "c"; incomplete entries are skipped
			try {
				if (extObj.has(ParserTags.words)) {
					JSONArray wordsArray = extObj.getJSONArray(ParserTags.words);
					for (int i = 0; i < wordsArray.length(); i++) {
						// Every element is itself a string that is parsed as JSON; a malformed one
						// throws and ends the loop, keeping the words added before it, and "s"
						// must be an integer.
						String content = wordsArray.getString(i);
						JSONObject wObj=new JSONObject(content);
						if(!wObj.has("s"))
							continue;
						if(!wObj.has("w"))
							continue;
						if(!wObj.has("c"))
							continue;
						WordsEntity wordEntity = new WordsEntity(wObj.getInt("s"), wObj.getString("w"), wObj.getString("c"));
						entity.words.add(wordEntity);
					}
				}
			} catch (JSONException e) {
			}
			
			return entity;
		} catch (JSONException e) {
		}

		// Reached only after the outer catch, so the caller always gets a non-null entity,
		// possibly half filled, and has to judge it by its fields.
		return entity;

	}
}
