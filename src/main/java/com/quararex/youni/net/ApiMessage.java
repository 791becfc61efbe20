/*
 * Base type for request and response objects. A request overrides buildQuery to return its query
 * string, and a response overrides parseResponse to fill its fields from the reply body.
 */
package com.quararex.youni.net;

import java.io.Serializable;

import com.quararex.youni.exception.GroupChatException;

/**
 * 请求与响应基类
 * 
 */
public class ApiMessage implements Serializable{

    private static final long serialVersionUID = 2570695041370230497L;
    
    /**
     * 根据请求参数构建请求query部分
     * @return query，默认返回null
     */
    public String buildQuery(){
        return null;
    }
    
    /**
     * 根据请求响应构建对象
     * @param response 响应内容
     * @throws GroupChatException 解析出错
     */
    public void parseResponse(String response) throws GroupChatException{  
    }
    
    /**
     * 去除控制字符
     * @param str 原字符串
     * @return 去除控制字符后的字符串
     */
    public static String stripControlChars(String str) {
        // Each pattern is a regex that matches literal control characters, so the order of removal
        // does not change the output.
        str = str.replaceAll("\b", "");
        str = str.replaceAll("\t", "");
        str = str.replaceAll("\n", "");
        str = str.replaceAll("\r\n", ""); 
        str = str.replaceAll("\f", "");
        str = str.replaceAll("\r", "");
        return str;
    }
}
