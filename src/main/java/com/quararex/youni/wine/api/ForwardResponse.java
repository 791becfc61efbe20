/*
 * Parses a forward reply. resultCode is read first, and only a 0 goes on to read the forward
 * count, the reward receipt and the failure detail. Any JSON error, including a missing key, is
 * rethrown as HttpException. Getters expose the parsed values, but failResultCode has none.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

public class ForwardResponse extends BaseResponse {
    
    /**
     * Stays -1 until a reply is parsed. A nonzero reply leaves every other field at its default.
     */
    private int resultCode = -1;
    
    private int forwardCount;
    
    private int lackMutualFriendCount;
    
    private int minMutualFriendCount = 5; //默认微友数量为5
    
    private float rewards;
    
    private int receiptResultCode;
    
    private int failResultCode;

    public final int getResultCode() {
        return resultCode;
    }

    public final int getForwardCount() {
        return forwardCount;
    }
    
    public final int getLackMutualFriendCount() {
        return lackMutualFriendCount;
    }
    
    public final int getMinMutualFriendCount() {
        return minMutualFriendCount;
    }
    
    public final float getRewards() {
        return rewards;
    }
    
    public final int getReceiptResultCode() {
        return receiptResultCode;
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(final String entity) 
    throws HttpException {
        try {
            final String cutEntity = stripControlChars(entity);
            JSONObject json = new JSONObject(cutEntity);
            resultCode = json.getInt("resultCode");
            if (resultCode == 0)  {
                forwardCount = json.getInt("forwardCount");
                
                // getJSONObject throws if the key is missing, so the null checks never skip
                // anything. Both objects must be present or the whole parse fails with
                // HttpException.
                JSONObject receiptObj = json.getJSONObject("forwardRewardReceipt");
                if (receiptObj != null) {
                    // The reward arrives as a double and is narrowed to float, so 0.1, for
                    // example, is stored as the nearest float.
                    rewards = (float) receiptObj.getDouble("rewards");
                    receiptResultCode = receiptObj.getInt("resultCode");
                }
                
                JSONObject failObj = json.getJSONObject("forwardRewardFailDetail");
                if (failObj != null) {
                    failResultCode = failObj.getInt("resultCode");
                    // Only for this fail code are the lacking and minimum mutual friend counts
                    // read. The minimum falls back to 5 when it is absent.
                    if (failResultCode == -20000011) {
                        // lackMutualFriendCount is required for this code. If it is missing,
                        // getInt throws and the whole parse fails.
                        lackMutualFriendCount = failObj.getInt("lackMutualFriendCount");
                        
                        if (failObj.has("minMutualFriendCount")) {
                            minMutualFriendCount = failObj.getInt("minMutualFriendCount");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Wrapping the JSONException lets it leave parseBody through the HttpException that
            // parseBody declares.
            throw new HttpException(e);
        }
    }
}
