/*
 * Records a request's time and URL and reduces its source code to a type: 5 becomes 2, 4 becomes
 * 1, anything else 0.
 */
package com.quararex.youni.news.paper.loader;

public final class RequestInfo
{
    long time;
    int type;
    String url;
    public RequestInfo(long time, String url, int source)
    {
        this.time = time;
        this.type = source;
        this.url = url;
        if(source == 5)
        {
            this.type = 2;
        } else
        if(4 == source)
        {
            this.type = 1;
        } else
        {
            this.type = 0;
        }
    }
}
