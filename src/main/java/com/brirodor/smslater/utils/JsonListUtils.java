/*
 * Converts lists and maps of the app's domain objects to and from JSON with one shared Gson
 * instance. Each list or map shape has a Type built once from a TypeToken, because a plain Class
 * would lose the element type and Gson would return generic maps instead of domain objects. The to
 * and from methods come in pairs that pass null straight through, so a stored null reads back as
 * null.
 */
package com.brirodor.smslater.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirodor.base.domain.TimeRange;
import com.brirodor.smslater.domain.ISMS;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.domain.MonthFwdRankInfo;
import com.brirodor.smslater.domain.ReplaceRule;
import com.brirodor.smslater.domain.ReplyTimeRange;
import com.brirodor.smslater.domain.Rule;
import com.brirodor.smslater.domain.SMSForwardLog;
import com.brirodor.smslater.domain.SendMailRequest;
import com.brirodor.smslater.domain.SendWebRequest;
import com.brirodor.smslater.domain.Tag;
import com.brirodor.smslater.domain.TagedMessage;
import com.brirodor.smslater.domain.TimingRule;
import com.zhaocw.wozhuan3.common.domain.SendNetRequest;
import com.zhaocw.wozhuan3.common.domain.WzBotTasks;
import com.zhaocw.wozhuan3.common.domain.wx.SendWxRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonListUtils {
	/**
	 * The anonymous TypeToken subclass keeps the full generic type after erasure. getType reads it
	 * once at class load, and every call reuses it.
	 */
	private static final Type replyTimeRangesType= new TypeToken<ArrayList<ReplyTimeRange>>(){}.getType();
	private static final Type forwardLogListType= new TypeToken<ArrayList<SMSForwardLog>>(){}.getType();
	private static final Type messageInListType= new TypeToken<ArrayList<MessageIn>>(){}.getType();
	private static final Type smsListType= new TypeToken<ArrayList<ISMS>>(){}.getType();
	private static final Type timeRangeListType = new TypeToken<ArrayList<TimeRange>>(){}.getType();
	private static final Type replaceRuleListType= new TypeToken<ArrayList<ReplaceRule>>(){}.getType();
	private static final Type taggedMessageListType= new TypeToken<ArrayList<TagedMessage>>(){}.getType();
	/**
	 * Same shape as stringListType below, which is the one the String list methods use.
	 */
	private static final Type plainStringListType= new TypeToken<ArrayList<String>>(){}.getType();
	private static final Type tagListType= new TypeToken<ArrayList<Tag>>(){}.getType();
	private static final Type ruleListType= new TypeToken<ArrayList<Rule>>(){}.getType();
	private static final Type timingRuleListType= new TypeToken<ArrayList<TimingRule>>(){}.getType();
	private static final Type stringListMapType= new TypeToken<Map<String, List<String>>>(){}.getType();
	private static final Type booleanMapType= new TypeToken<Map<String, Boolean>>(){}.getType();
	private static final Type stringMapType= new TypeToken<Map<String, String>>(){}.getType();
	/**
	 * Default settings: fields that are null in an object are left out of the JSON output.
	 */
	private static final Gson gson = new Gson();
	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private JsonListUtils(){
	}
	private static HttpRequester holder = new HttpRequester();
	private static Type sendMailRequestListType= new TypeToken<ArrayList<SendMailRequest>>(){}.getType();
	private static Type sendWebRequestListType= new TypeToken<ArrayList<SendWebRequest>>(){}.getType();
	private static Type sendWxRequestListType = new TypeToken<ArrayList<SendWxRequest>>(){}.getType();
	private static Type botTaskListType = new TypeToken<ArrayList<WzBotTasks>>(){}.getType();
	private static Type stringListType = new TypeToken<ArrayList<String>>(){}.getType();
	private static Type monthFwdRankListType = new TypeToken<ArrayList<MonthFwdRankInfo>>(){}.getType();
	private static Type sendNetRequestListType = new TypeToken<ArrayList<SendNetRequest>>(){}.getType();

	/**
	 * Null gives null; an empty list gives "[]".
	 */
	public static String toSendMailJson(List<SendMailRequest> requestList) {
		if (requestList == null) {
			return null;
		}
		String jsonStr = gson.toJson(requestList, sendMailRequestListType);
		return jsonStr;
	}

	/**
	 * Malformed JSON makes Gson throw JsonSyntaxException to the caller, and an empty string gives
	 * null.
	 */
	public static List<SendMailRequest> fromSendMailJson(String listJson) {
		if (listJson == null) {
			return null;
		}
		List<SendMailRequest> dataList = gson.fromJson(listJson, sendMailRequestListType);
		return dataList;
	}


	public static String toReplaceRuleJson(List<ReplaceRule> replaceRuleList) {
		if (replaceRuleList == null) {
			return null;
		}
		String replaceRuleJson = gson.toJson(replaceRuleList, replaceRuleListType);
		return replaceRuleJson;
	}


	/**
	 * Elements are built as ReplaceRule objects because the declared type carries the element
	 * class.
	 */
	public static List<ReplaceRule> fromReplaceRuleJson(String json) {
		if (json == null) {
			return null;
		}
		List<ReplaceRule> replaceRuleList = gson.fromJson(json, replaceRuleListType);
		return replaceRuleList;
	}

	/**
	 * Only the reading direction exists here for reply time ranges.
	 */
	public static List<ReplyTimeRange> fromReplyTimeRangeJson(String json) {
		if (json == null) {
			return null;
		}
		List<ReplyTimeRange> replyTimeRangeList= gson.fromJson(json, replyTimeRangesType);
		return replyTimeRangeList;
	}



	/**
	 * Values must be JSON booleans or null; for example {"a":true} gives a map with a -> true.
	 */
	public static Map<String, Boolean> fromBooleanMapJson(String mapJson) {
		if (mapJson == null) {
			return null;
		}
		Map<String, Boolean> map = gson.fromJson(mapJson, booleanMapType);
		return map;
	}

	public static String toBooleanMapJson(Map<String, Boolean> map){
		if (map == null) {
			return null;
		}
		String mapJson = gson.toJson(map, booleanMapType);
		return  mapJson;
	}

	/**
	 * Parses a JSON array of strings; for example ["x","y"] gives a two-element list.
	 */
	public static List<String> fromStringListJson(String listJson) {
		if (listJson == null) {
			return null;
		}
		List<String> stringList = gson.fromJson(listJson, stringListType);
		return stringList;
	}

	/**
	 * Unlike the other writers, an empty list also returns null. Saving an empty list and reading
	 * it back therefore gives null, not an empty list.
	 */
	public static String toStringListJson(List<String> list){
		if (list == null||list.size()==0) {
			return null;
		}
		String listJson = gson.toJson(list, stringListType);
		return  listJson;
	}

	public static Map<String, String> fromStringMapJson(String mapJson) {
		if (mapJson == null) {
			return null;
		}
		Map<String, String> map = gson.fromJson(mapJson, stringMapType);
		return map;
	}

	/**
	 * Keys and values are written as JSON strings in the map's iteration order.
	 */
	public static String toStringMapJson(Map<String, String> map){
		if (map == null) {
			return null;
		}
		String mapJson = gson.toJson(map, stringMapType);
		return  mapJson;
	}

	/**
	 * Serialized with the declared list type, so every element is written as a TimeRange.
	 */
	public static String toTimeRangeJson(List<TimeRange> timeRangeList){
		if (timeRangeList == null) {
			return null;
		}
		String jsonStr = gson.toJson(timeRangeList, timeRangeListType);
		return jsonStr;
	}

	public static List<TimeRange> fromTimeRangeJson(String listJson){
		if (listJson == null) {
			return null;
		}
		List<TimeRange> timeRangeList = gson.fromJson(listJson, timeRangeListType);
		return timeRangeList;
	}

	public static String toTimingRuleJson(List<TimingRule> timingRuleList){
		if (timingRuleList == null) {
			return null;
		}
		String jsonStr = gson.toJson(timingRuleList, timingRuleListType);
		return jsonStr;
	}

	public static List<TimingRule> fromTimingRuleJson(String listJson){
		if (listJson == null) {
			return null;
		}
		List<TimingRule> timingRuleList = gson.fromJson(listJson, timingRuleListType);
		return timingRuleList;
	}

	/**
	 * Request lists for the Wx channel follow the same null-passing pattern as the mail requests.
	 */
	public static String toSendWxJson(List<SendWxRequest> requestList) {
		if (requestList == null) {
			return null;
		}
		String jsonStr = gson.toJson(requestList, sendWxRequestListType);
		return jsonStr;
	}

	public static List<SendWxRequest> fromSendWxJson(String listJson) {
		if (listJson == null) {
			return null;
		}
		List<SendWxRequest> dataList = gson.fromJson(listJson, sendWxRequestListType);
		return dataList;
	}

	/**
	 * Bot task lists use botTaskListType and follow the same null rule.
	 */
	public static String toBotTaskJson(List<WzBotTasks> taskList) {
		if (taskList == null) {
			return null;
		}
		String jsonStr = gson.toJson(taskList,botTaskListType);
		return jsonStr;
	}

	public static List<WzBotTasks> fromBotTaskJson(String listJson) {
		if (listJson == null) {
			return null;
		}
		List<WzBotTasks> dataList = gson.fromJson(listJson, botTaskListType);
		return dataList;
	}

}
