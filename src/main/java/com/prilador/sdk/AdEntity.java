/*
 * Holds one parsed ad answer in public mutable fields that are read and written directly. Fields
 * under the ctrl, adext and videoext markers mirror the JSON blocks of those names; res and msg
 * come from the answer's top level and the rest from its ad object. Every list and the pt map
 * start empty rather than null.
 */
package com.prilador.sdk;

import com.prilador.sdk.entity.WordsEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One ad answer, as AdParser fills it.
 */
public class AdEntity {
	public int res;
	public String msg;
	public int gotomi;

	public int adt;
	public String img;
	public String img2;
	public String img3;
	public String title;
	public String desc;
	public String txt;

	// ctrl
	public int isbtn;
	public int btnid;
	public int logoid;
	public int btnsz;
	public int dtimes;
	public int waitsec;
	public int hidedtip;
	public String denypkg;
	public String havepkg;
	public int noxy;
	public int noadnum;
	public int noadwait;
	public int ismute;
	public int issuona;
	public long vdeltm;
	public ArrayList<String> ruleurl = new ArrayList<String>();
	public int flnum;
	/**
	 * Per AdParserTest, a JSON ishn of 1 gives true and an isblur of 2 gives false.
	 */
	public boolean ishn;
	public boolean isblur;

	public ArrayList<String> click = new ArrayList<String>();
	public ArrayList<String> imp = new ArrayList<String>();
	public String adlogo;
	public int act;
	public String lpg;
	public int clktype;
	public int adw;
	public int adh;
	public String logo;
	public String html;
	public String icon;
	public String dplink;

	// adext
	public int st;
	public String pkg;
	public ArrayList<String> downsucc = new ArrayList<String>();
	public ArrayList<String> installsucc = new ArrayList<String>();
	public ArrayList<String> kt = new ArrayList<String>();
	public ArrayList<String> appactive = new ArrayList<String>();
	public int sin;
	public String md5;
	public int rpt;
	public ArrayList<String> cname = new ArrayList<String>();
	public String iaction;
	public String appname;
	public String appicon;

	// videoext
	public String vurl;
	public String vmd5;
	public int duation;
	public int keep;
	public String lurl;
	public String lpic;
	/**
	 * Integer keys made from the JSON object's string keys: '25' in the answer is read back with
	 * get(25).
	 */
	public HashMap<Integer, ArrayList<String>> pt = new HashMap<Integer, ArrayList<String>>();
	public String vhtml;
	public int hidelogo;
	public int istouch;
	/**
	 * vs and vc are read from the vt object nested in videoext, not from videoext itself.
	 */
	public ArrayList<String> vs = new ArrayList<String>();
	public ArrayList<String> vc = new ArrayList<String>();
	public ArrayList<String> vi = new ArrayList<String>();
	public ArrayList<String> lpgclick = new ArrayList<String>();
	public ArrayList<String> lpgclose = new ArrayList<String>();
	/**
	 * One entry per words string that parses to an object with a c key; an item without c is
	 * skipped.
	 */
	public ArrayList<WordsEntity> words = new ArrayList<WordsEntity>();
}
