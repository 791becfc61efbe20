/*
 * Declares what a store of messages and their extension data must offer: checks and counts by key,
 * type, flag or section, message and cursor queries against a base Uri, lookups by key, deletes
 * and updates by id, Uri or message, subject building, message encoding, and calls that take a
 * ServiceProxy or a NetworkManager. Only the signatures are fixed, so what each key, type, flag
 * and section means depends on the implementing class.
 */
package com.quararex.youni.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.youni.modules.contact3.MessageCounters;
import com.quararex.youni.modules.contact3.MessageObject;
import com.quararex.youni.network.NetworkManager;
import com.quararex.youni.network.ServiceProxy;

import java.util.List;

/**
 * Store for messages and their extension data.
 */
public interface MessageExtensionStore {
  boolean hasEntry(int type, String key);

  int countByKey(String key);

  boolean containsMessage(MessageObject message);
  
  void dispatch(ServiceProxy proxy, MessageObject message);

  List<MessageObject> queryMessages(Uri base, String[] projection,
      String selection, String[] args, String sort);

  MessageObject findMessage(String key);

  List<MessageCounters> listByType(int type);

  List<MessageCounters> listByFlag(boolean inbox);
  
  int countByFlag(boolean inbox, int section);
  
  String encodeMessage(MessageObject message);

  String resolveKey(String key);

  void removeById(long messageID);
  
  int deleteByUri(Uri uriWithIdSegment, String proj);
  int deleteWhere(MessageObject m, String proj);
  int deleteByIds(String id);
  int updateById(long id, ContentValues vals);
  Cursor queryCursor(Uri base, String[] projection, String selection,
      String[] args, String sort);
  String buildSubject(String encodedSubject, MessageObject message);
  boolean isPending(MessageObject message);
  void submit(NetworkManager networkManager);
  int sizeOf(MessageObject message);
}
