/*
 * Holds a session's identifiers and keys as plain strings behind getters and setters, where each
 * setter just replaces the stored value.
 */
package com.galtanex.model;

public final class Credentials {
	private String sessionId;
	/**
	 * Write-only from outside: setSecret stores it, but no method of this class returns it.
	 */
	private String secret;
	private String userId;
	private String timestamp;
	private String appKey;
	private boolean loaded = false;
	
	public final String getSessionId() {
		return sessionId;
	}
	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public final void setSecret(String secret) {
		this.secret = secret;
	}
	public final String getUserId() {
		return userId;
	}
	public final void setUserId(String userId) {
		this.userId = userId;
	}
	public final String getTimestamp() {
		return timestamp;
	}
	public final void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public final String getAppKey() {
		return appKey;
	}
	public final void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
