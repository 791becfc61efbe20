/*
 * Queues analytics events, stores outgoing messages and uploads them in batches to a collection
 * endpoint. logEvent builds custom events and flush builds flush markers; both become JSON
 * messages posted as ReportMessageTask objects to one background handler thread. uploadPendingLogs
 * saves the new message, reads every stored record, groups the valid ones by type under one
 * header, and sends a batch when shouldSend approves. A successful send deletes the batch's stored
 * records, and a failed one raises their try counts. sendLog is the one place that encodes a
 * message, posts it and reads the reply.
 */
package com.quararex.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnalyzeAgent2 {

	/**
	 * Single shared instance; its constructor starts the background thread, so initializing this
	 * class starts that thread.
	 */
	public static final AnalyzeAgent2 instance = new AnalyzeAgent2();

  protected static String uploadUrl = 
          OpenApiConfig.rootPath + "/datacollect/sendBase64.shtm";
  
  protected static String fallbackUrl = 
          OpenApiConfig.rootPath + "/datacollect/sendBase64.shtm";
	
	private static int sendMode = 0;
	private static boolean enabled = true;

	/**
	 * Runs posted tasks one at a time, in posting order, on the thread named SDOAnalyzeAgent.
	 */
	private final Handler handler;

	private AnalyzeAgent2() {
		HandlerThread handlerThread = new HandlerThread("SDOAnalyzeAgent");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
	
	private static AnalyzeAgentImpl headerProvider = new AnalyzeAgentImpl();
	
	public static AnalyzeAgentImpl getHeaderProvider() {
		return headerProvider;
	}

	protected static void flush(Context context) {
		try {
			if (context == null) {
				Logger.error("SDOAnalyzeAgent", "unexpected null context");
			}

			instance.postFlushEvent(context);
		} catch (Exception e) {
			Logger.error("SDOAnalyzeAgent",
					"Exception occurred in SDO.flush(). ");
		}
	}

	protected static void logEvent(Context context, String eventId, String label) {
		if (context == null) {
			Logger.error("SDOAnalyzeAgent", "unexpected null context");
		} else if (eventId == null || eventId.isEmpty()) {
			Logger.error("SDOAnalyzeAgent", "tag is null or empty");
		} else if (label == null || label.isEmpty()) {
			Logger.error("SDOAnalyzeAgent", "label is null or empty");
		} else {
			// Custom events are always posted with a value of 1.
			instance.postEvent(context, eventId, label, 1);
		}
	}

	private synchronized void postEvent(Context context, String eventId,
			String label, int value) {
		// The preferences are only checked for null here; when they are null, no event is posted.
		SharedPreferences sp = context.getSharedPreferences(
				"SDO_agent_state_" + context.getPackageName(), Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put(LogConstants.typeKey, LogConstants.eventCode18);
			json.put(LogConstants.timestampKey, System.currentTimeMillis());
			json.put(LogConstants.eventCode19, eventId);
			json.put(LogConstants.eventCode20, label);
			json.put(LogConstants.eventCode21, value);
		} catch (JSONException e) {
			// A failed put drops the event silently rather than posting a partial message.
			return;
		}
		handler.post(new ReportMessageTask(context, json));
	}

	/**
	 * Returns true only when the server replies with a JSON body whose resultCode is 0. A missing
	 * resultCode reads as -999, and an empty body, a null result or any exception all give false.
	 */
	private synchronized boolean sendLog(Context context, JSONObject logJson, String apiUrl) {

    boolean success = false;
    try {
      String msg = logJson.toString();
      Logger.verbose("SDOAnalyzeAgent", "Log is " + msg);

      // ISO-8859-1 maps each char below 256 to one byte; the bytes are then Base64 encoded and
      // URL-encoded as the msg form parameter.
      byte[] temp = Encoder.encode(msg).getBytes("ISO-8859-1");   
      String msgBase64 = Base64Util.encode(temp, temp.length);

      String params = "msg=" + URLEncoder.encode(msgBase64, "UTF-8");
       
      HttpResult result = NetworkClient.post(context,
          OpenApiConfig.hosts[OpenApiConfig.envBase], apiUrl, params, "");

      Logger.verbose("SDOAnalyzeAgent", "" + result);
      if (result != null) {
        String data = result.getBody();
        if (data != null && data.length() > 0) {
          JSONObject jsResult = new JSONObject(data);
          if (jsResult.optInt("resultCode", -999) == 0) {
            success = true;
          }
        }
      }	    
    } catch (Exception e) {
      Logger.logException("SDOAnalyzeAgent", "", e);
    }    
	  return success;
	}	

	private static boolean shouldSend(String type, Context context,
			int announcement) {

		// Returns false whenever the network is found unavailable; NetworkChecker is consulted
		// only when ACCESS_NETWORK_STATE is granted, and without that permission the check is
		// skipped. For example, a type 4 message of 20 chars is sent when online, while a type 18
		// message of 500 chars is held.
		boolean isSend = false;
		Logger.verbose("SDOAnalyzeAgent", "Log Message Lenth is " + announcement
				+ " event type=" + type);
		if ((context.getPackageManager().checkPermission(
				android.Manifest.permission.ACCESS_NETWORK_STATE,
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
				|| NetworkChecker.isNetworkAvailable(context)) {

			// Short messages of ordinary types are held back; long ones and the types 4, 16, 22 and 15 are sent
			if (announcement < 1000
					&& !LogConstants.eventCode4.equals(type)
					&& !LogConstants.eventCode16.equals(type)
					&& !LogConstants.eventCode22.equals(type)
					&& !LogConstants.eventCode15.equals(type)) {
				if (sendMode == 1 && LogConstants.eventCode12.equals(type) && announcement >= 1000) {
					isSend = true;
				} else if (sendMode == 2 && LogConstants.eventCode17.equals(type) && announcement >= 1000) {
					isSend = true;
				} else if (sendMode == 3 && (LogConstants.eventCode17.equals(type) || LogConstants.eventCode12.equals(type)) && announcement >= 1000) {
					isSend = true;
				} else if (sendMode == 0 && announcement >= 1000) {
					isSend = true;
				}
			} else {
				isSend = true;
			}
		}

		return isSend;
	}	

	/**
	 * The message carries only the type key, set to eventCode15, which uploadPendingLogs treats as
	 * a flush marker.
	 */
	private synchronized void postFlushEvent(Context context) {

		JSONObject json = new JSONObject();
		try {
			json.put(LogConstants.typeKey, LogConstants.eventCode15);
		} catch (JSONException e) {
			return;
		}
		handler.post(new ReportMessageTask(context, json));
	}

	/**
	 * The eventCode4 type is exempt from the size rule in shouldSend, so only the network gate can
	 * stop this send.
	 */
	public final void logJson(Context context, JSONObject logJson) {
		String logType = LogConstants.eventCode4;
		int logSize = logJson.toString().length();
		if (shouldSend(logType, context, logSize)) {
			sendLog(context, logJson, fallbackUrl);
		}
	}

	public final void sendJsonNow(Context context, JSONObject logJson) {
    sendLog(context, logJson, fallbackUrl);
  }
	
  public final void uploadPendingLogs(Context context, JSONObject message) {
    // Saved first, so an early return below still leaves the message among the records that
    // getAllMessageBodies reads on a later call.
    MessageBodyRecordDao.saveMessageBody(context, message.toString());
    
    if (!NetworkChecker.isNetworkAvailable(context)) {
      return;
    }
    
    JSONObject messageHeader = headerProvider.buildJson(context);
    if (messageHeader == null) {
      Logger.error("SDOAnalyzeAgent", "Fail to construct message header");
      return;
    }

    List<RetryState> undeleted = MessageBodyRecordDao.getAllMessageBodies(context);
    if (undeleted == null || undeleted.isEmpty()) {

      return;
    }

    JSONObject data = new JSONObject();
    JSONObject msgBodys = new JSONObject();

    // Holds the ids of records placed in the batch being built. Flush markers are included even
    // though their body is not added, so they are deleted or retried together with the batch.
    List<Integer> sentMsgIdList = new ArrayList<Integer>(0);

    for (Iterator<RetryState> iterator = undeleted.iterator(); iterator.hasNext();) {
      RetryState state = iterator.next();
      if (state == null || StringUtils.isBlank(state.getMessage())) {
        continue;
      }
      if (!state.canRetry()) {
        // Records that may no longer be retried are removed from storage without being sent.
        MessageBodyRecordDao.deleteMessageBody(context, state.getStatus());
        continue;
      }

      String msgbody = state.getMessage();
      String type = "";
      JSONObject json = null;
      try {
        json = new JSONObject(msgbody);
        type = json.getString(LogConstants.typeKey);
      } catch (Exception e) {
        Logger.logException("SDOAnalyzeAgent", "" + msgbody
            + "", e);
      }

      if (json == null || StringUtils.isBlank(type)) {
        // Unparseable or typeless records are deleted so they are not read again on every call.
        MessageBodyRecordDao.deleteMessageBody(context, state.getStatus());
        continue;
      }

      sentMsgIdList.add(state.getStatus());

      try {
        
        // Messages are grouped by their type; flush markers carry no body
        if (!LogConstants.eventCode15.equals(type)) {
          if (msgBodys.isNull(type)) {
            JSONArray array = new JSONArray();
            array.put(json);
            msgBodys.put(type, array);
          } else {
            JSONArray array = msgBodys.getJSONArray(type);
            array.put(json);
            msgBodys.put(type, array);
          }
        }
        // Re-put on every pass, so data always holds the header and the current groups under
        // eventCode27 and eventCode28.
        data.put(LogConstants.eventCode27, messageHeader);
        data.put(LogConstants.eventCode28, msgBodys);        
      } catch (Exception e) {
        Logger.logException("SDOAnalyzeAgent", "", e);
      }
    

      // A flush marker with more records after it is judged as type eventCode18, so the size rule
      // applies; a flush marker that is last is judged as eventCode15 and forces the send.
      // Example: stored A of type 18, then marker B, with a small payload. At A nothing is sent;
      // at B the batch holding A is sent and both ids are removed.
      if (msgBodys.length() > 0 && shouldSend(LogConstants.eventCode15.equals(type) && iterator.hasNext()
				? LogConstants.eventCode18 : type, context, data.toString().length())) {
        if (sendLog(context, data, uploadUrl)) {
          for (Integer id : sentMsgIdList) {
            MessageBodyRecordDao.deleteMessageBody(context, id);
          }
        } else {
          for (Integer id : sentMsgIdList) {
            MessageBodyRecordDao.incrementTrySendTimes(context, id);
           }
        }

        // Batch state is reset after every send attempt; records gathered after the last send stay
        // stored for a later call.
        data = new JSONObject();
        msgBodys = new JSONObject();
        sentMsgIdList.clear();
      }

    }
  
  }
}
