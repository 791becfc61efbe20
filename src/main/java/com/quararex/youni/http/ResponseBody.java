/*
 * Exposes a body as a readable stream plus its length.
 */
package com.quararex.youni.http;

import java.io.InputStream;

public interface ResponseBody {

    InputStream openStream();

    long getLength();
}
