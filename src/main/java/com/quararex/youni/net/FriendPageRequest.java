/*
 * Builds the query for one page of a friend's data. Phone and friend_phone are encoded through
 * ApiRequests.encodeParam, then come a fixed v value and the page number, which is 0 if setPage
 * was never called.
 */
package com.quararex.youni.net;

public final class FriendPageRequest extends ApiMessage {

    /** phone */
    private String phone;
    private String friendPhone;
    private int page;
    private int count;

    /**
     * 构造方法
     * 
     * @param phone
     *            手机号
     */
    public FriendPageRequest(String phone) {
        this.phone = phone;
    }

    public final void setFriendPhone(String friendPhone){
        this.friendPhone = friendPhone;
    }

    public final void setPage(int page){
        this.page = page;
    }

    public final void setCount(int count){
        this.count = count;
    }

    /** {@inheritDoc} */
    @Override
    public final String buildQuery() {
        String params = ApiRequests.getSignedParams();
        String phoneParam = "&phone=" + ApiRequests.encodeParam(phone);
        
        String friendParam = "&friend_phone=" + ApiRequests.encodeParam(friendPhone);
        String pageParam = "&page="+ page;
        String countParam = "&v=" + "1.0.0";
        // The output order is shared params, phone, friend_phone, v, page. For page 2 the query
        // ends with &v=1.0.0&page=2.
        return params + phoneParam + friendParam + countParam + pageParam;
    }

}
