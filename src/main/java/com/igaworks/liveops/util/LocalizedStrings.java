/*
 * Supplies button and label texts in Korean, Japanese, Chinese or English through one shared
 * instance whose map is filled from the default locale's language when it is first created.
 * Unknown keys return an empty string.
 */
package com.igaworks.liveops.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocalizedStrings {
	private static LocalizedStrings instance;
	
	private Map<String, String> strings;
	
	/**
	 * The context is not used; the language comes from Locale.getDefault().
	 */
	private LocalizedStrings(Context context){
		strings = new HashMap<String, String>();
		
		loadStrings();
	}
	
	public static LocalizedStrings getInstance(Context context){
		if(instance == null)
			instance = new LocalizedStrings(context);
		
		return instance;
	}
	
	public void loadStrings(){
		String langNickName = Locale.getDefault().getLanguage();	
		// Matching uses contains on the language code, and any language not matched falls back to
		// English. Calling loadStrings again overwrites the same three keys with the current
		// locale's texts.
		if(langNickName.contains("ko")){
			// 한국어
			strings.put("not_show_today_anymore", "오늘 하루 그만보기");
			strings.put("close_btn_text", "닫기");
			strings.put("Land_btn_text", "바로가기");
		}else if(langNickName.contains("ja")){
			// 일본어
			strings.put("not_show_today_anymore", "今日は表示しない");
			strings.put("close_btn_text", "閉じる");
			strings.put("Land_btn_text", "Go");
		}else if(langNickName.contains("zh")){
			// 중국어
			strings.put("not_show_today_anymore", "今日内不再显示");
			strings.put("close_btn_text", "关闭");
			strings.put("Land_btn_text", "Go");
		}else{
			// 영어
			strings.put("not_show_today_anymore", "Don't show me today");
			strings.put("close_btn_text", "Close");
			strings.put("Land_btn_text", "Go");
		}
	}
	
	public String getString(String key){
		if(strings.containsKey(key)){
			return strings.get(key);
		}
		return "";
	}
	
}
