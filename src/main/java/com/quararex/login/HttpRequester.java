package com.quararex.login;

public final class HttpRequester {
	public static String encoding = "UTF-8";
}
