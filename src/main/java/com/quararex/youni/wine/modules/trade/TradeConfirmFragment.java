/*
 * Shows one listing, a WineResource passed as "PARAM_FEED", with the seller name, an image, a
 * description and a price, and turns the pay button into an order flow. When no password setup is
 * required, a pay tap builds an OrderItem from the listing. It reuses a cached OrderRecord for the
 * same listing if that record is under five minutes old; otherwise it submits the item through
 * ApiClient and caches the record it builds from the reply. The cached and the fresh path both end
 * in startPasswordAuth, which opens the order authorization screen. The SDK cache entry keyed
 * "tradeOrder"+resourceId is the state shared between taps, and the progress dialog is created
 * lazily and cleared by dismissProgress.
 */
package com.quararex.youni.wine.modules.trade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.v2.model.ContentType;
import com.quararex.qp.v2.model.OrderItem;
import com.quararex.qp.v2.model.OrderRecord;
import com.quararex.qp.v2.activities.QpOrderAuthPasswordActivity;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.qp.v2.identity.ApiClient;
import com.quararex.youni.R;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.storage.SdidNameCache;

import java.util.ArrayList;
import java.util.HashMap;

public class TradeConfirmFragment extends WineBaseFragment implements View.OnClickListener{
    TextView nameText;
    BasicLazyLoadImageView contentImage;
    TextView descriptionText;
    TextView moneyText;
    TextView payButton;
    WineResource feed;
    private View goodsLayout;
    private LoadingDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trade_confirm_white,container,false);

        nameText = (TextView) view.findViewById(R.id.text_name);
        contentImage = (BasicLazyLoadImageView) view.findViewById(R.id.image_content);
        descriptionText = (TextView) view.findViewById(R.id.text_description);
        moneyText = (TextView) view.findViewById(R.id.text_money);
        payButton = (TextView) view.findViewById(R.id.btn_go_pay);
        payButton.setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        goodsLayout = view.findViewById(R.id.layout_goods);
        // Making the goods area clickable lets a tap on it open the listing's detail screen in
        // onClick.
        goodsLayout.setClickable(true);
        goodsLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold a WineResource under "PARAM_FEED"; the lines below dereference
        // feed without a null check.
        feed = (WineResource) getArguments().getSerializable("PARAM_FEED");

        // A name found in SdidNameCache for the creator wins over the name carried in the listing;
        // the map itself may be null.
        HashMap<String, String> names = SdidNameCache.getNames();
        if (names != null && names.containsKey(feed.createrSdid)){
            nameText.setText(names.get(feed.createrSdid));
        }else {
            nameText.setText(feed.getCreaterName());
        }
        // type selects the image: 3 loads thumbnailUrl, 1 hides the image view, and any other
        // value loads contentUrl.
        if (feed.type == 3){
            contentImage.loadUrl(feed.thumbnailUrl);
        }else if(feed.type == 1){
            contentImage.setVisibility(View.GONE);
        }else {
            contentImage.loadUrl(feed.contentUrl);
        }
        // When the signed-in account is the listing's creator, the pay button stops taking clicks
        // and its label changes, so the user cannot start a purchase of their own item here.
        if(AccountUtils.getNumAccount().equals(feed.createrSdid)){
        payButton.setClickable(false);
        payButton.setText("出售中");
        }
        descriptionText.setText(SpanFormatter.buildSnippet(attachedContext,feed.content,0));
        // %10.2f pads the number to ten characters and trim strips the padding: a price of 12.5
        // becomes "     12.50", then "12.50", and is shown as "¥ 12.50".
        moneyText.setText("\u00A5 "+String.format("%10.2f",feed.price).trim());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            getActivity().finish();
        } else if (id == R.id.btn_go_pay) {
            // With the preference set, the user is sent to set a wallet password instead of an
            // order being submitted.
            if (QpPrefs.getBoolean("qp_need_pattern_lock", false, attachedContext)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("QP_INTENT_REFERER", "com.quararex.youni.wine.modules.trade.TradeConfirmActivity");
                intent.putExtra("QP_INTENT_COMMON_PARAMS", feed);
                // putExtras runs after the feed is stored, so an activity extra named
                // "QP_INTENT_COMMON_PARAMS" would replace it; the title set next comes last and
                // overrides any forwarded "title".
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("title", "设置钱包密码");
                intent.setClass(attachedContext, QpSetPasswordActivity.class);
                startActivity(intent);
            } else {
                // The network check runs before the progress dialog is shown, so an offline tap
                // leaves no dialog behind.
                if (!NetworkUtils.isNetworkConnected(getActivity())) {
                    NetworkUtils.showNetworkErrorDialog(getActivity());
                    return;
                }
                // dismissProgress nulls the field, so a new dialog is built for each tap that
                // follows a dismissal.
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(getActivity());
                    progressDialog.setCancelable(true);
                }
                progressDialog.setMessage(getString(R.string.qp_order_submit));
                progressDialog.show();

                final ApiClient apiClient = new ApiClient(getActivity());
                final WineResource res = feed;
                final OrderItem orderItem = new OrderItem();
                // The resource id also forms the cache key "tradeOrder"+id, so repeated taps on
                // one listing map to one cache entry.
                orderItem.setOrderNo(res.resourceId);// 商品id作为订单号
                orderItem.setRating(res.price);// 价格
                // submitOrder multiplies status by rating to get the shown amount; with status 1
                // that amount equals the price.
                orderItem.setStatus(1);
                // 交易渠道
                orderItem.setChannel(res.createrSdid);
                // 生成时间
                orderItem.refreshTimestamp();
                // 摘要
                orderItem.setSummary(res.content);
                // 地点
                orderItem.setLocation(ContentType.ITEM);

                QpSdk sdk = QpSdk.getInstance();
                // A non-null entry is an order record cached under this listing's key, such as one
                // stored by submitOrder.
                Object obj = sdk.getCache().get("tradeOrder" + orderItem.getOrderNo());
                if (obj != null) {
                    OrderRecord record = (OrderRecord) obj;
                    // This check compares the cached order's content field with the device phone
                    // number; on a match it sends a refresh broadcast and returns to the trade
                    // timeline, then returns, so the age check below is skipped.
                    if (record.getContent().equals(DeviceInfo.getPhoneNumber())) {
                       Toast.makeText(attachedContext, "不能购买自己发布的商品", Toast.LENGTH_LONG).show();
                        Intent intent2 = new Intent("action_new_feed_post");
                        LocalBroadcastManager.getInstance(attachedContext).sendBroadcast(intent2);
                        Intent intent = new Intent();
                        intent.setClass(attachedContext,TradeTimelineActivity.class);
                        // No "tag" extra is passed, so a newly created TradeTimelineActivity opens
                        // its default sales tab; CLEAR_TOP instead brings back an existing
                        // instance and closes the activities above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // The dialog shown above must be dismissed before this early return.
                        dismissProgress();
                        return;
                    }
                    long currentTime = System.currentTimeMillis();
                    // Five minutes is 300000 ms: a record stamped at t is reused through t+300000
                    // without a new server request; an older one is removed and a fresh order is
                    // submitted.
                    if ((currentTime - record.getTime()) <= 5 * 60 * 1000) {
                        startPasswordAuth(record);
                        return;
                    }else{
                    QpSdk.getInstance().getCache().remove("tradeOrder" + orderItem.getOrderNo());
                    }
                }
                submitOrder(apiClient, orderItem);
            }
        } else if (id == R.id.layout_goods) {
            // The detail screen takes a list and an index, so the single listing goes in as a
            // one-item list at index 0.
            Intent intent = new Intent(attachedContext, FeedDetailActivity.class);
            ArrayList<WineResource> feeds = new ArrayList<>();
            feeds.add(feed);
            intent.putExtra("PARAM_FEEDS", feeds);
            intent.putExtra("PARAM_INDEX", 0);
            startActivity(intent);
            getActivity().overridePendingTransition(   R.anim.wine_activity_open_enter, R.anim.wine_activity_open_exit);

        }
    }
    /**
     * Shared end of the cached and the fresh path: it closes the progress dialog, marks the record
     * as ITEM and opens the authorization screen, which is kept off the back stack.
     */
    private void startPasswordAuth(OrderRecord orderRecord){
        dismissProgress();
        final Intent intent = new Intent();
        intent.setClass(getActivity(), QpOrderAuthPasswordActivity.class);
        orderRecord.setCategory(ContentType.ITEM);
        intent.putExtra("tradeOrder", orderRecord);
        intent.putExtra("isNeedSendYouniMsg", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
    /**
     * Submits the order item. Only onResult continues to authorization; onSuccess does nothing,
     * and onError just closes the dialog and may show a toast.
     */
    private void submitOrder(ApiClient client,final OrderItem orderItem){
        client.submitRequest(orderItem, new ApiClient.ApiCallback() {
            @Override
            public void onResult(String buyerNo, String title) {
                dismissProgress();
                final OrderRecord tradeOrder = new OrderRecord();
                tradeOrder.setTitle(AccountUtils.getSelfPhoneNumber());
                // The amount is status times rating, formatted like the on-screen price: status 1
                // and rating 12.5 give "12.50".
                tradeOrder.setCover(String.format("%10.2f", orderItem.getStatus() * orderItem.getRating()).trim());
                // The returned title is stored as content, the field that the check in onClick
                // compares with the device phone number.
                tradeOrder.setContent(title);
                tradeOrder.setDescription(buyerNo);
                tradeOrder.setImage(orderItem.getSummary());
                tradeOrder.setOwner(orderItem.getOrderNo());
                tradeOrder.setTag(PersonInfoManager.getNickName(true));
                // Taken from the displayed text, so it is the cached name whenever SdidNameCache
                // had one.
                tradeOrder.setNickname(nameText.getText().toString());
                tradeOrder.setLocation(feed.thumbnailUrl);
                // This timestamp starts the five-minute reuse window checked in onClick.
                tradeOrder.setTime(System.currentTimeMillis());

                QpSdk sdk = QpSdk.getInstance();
                // Caching before authorization lets a second pay tap within five minutes skip the
                // server request.
                sdk.getCache().put("tradeOrder" + orderItem.getOrderNo(), tradeOrder);
                startPasswordAuth(tradeOrder);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ApiError error) {
                dismissProgress();
                // Network errors get no toast, and a null error only closes the dialog.
                if (error != null && !error.getCode().equals(ApiErrorCode.NETWORK_ERROR.getCode())) {
                    Toast.makeText(attachedContext, error.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Does nothing unless a dialog is showing; it nulls the field so the next pay tap builds a new
     * dialog.
     */
    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
