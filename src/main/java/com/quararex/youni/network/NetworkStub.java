package com.quararex.youni.network;

public class NetworkStub {
}
