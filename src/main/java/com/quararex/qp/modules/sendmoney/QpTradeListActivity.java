/*
 * Shows the account's trade history as a pull-to-refresh list that pages 10 records at a time in
 * descending order. A pull refresh resets the paging state and fetches the first page
 * synchronously in the refresh listener, which hands it to doResponse. Scrolling near the end
 * fetches the next page asynchronously through showManualVerifyFailed, keyed by the id of the last
 * loaded trade. doResponse appends each page, replaces the list for a first page, and tracks
 * through hasMore and the footer whether more pages remain. Tapping a row opens its detail screen.
 */
package com.quararex.qp.modules.sendmoney;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.qp.widget.LoadingFooter;
import com.quararex.qp.widget.PullToRefreshListView;
import com.quararex.qp.widget.RefreshableListView;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 账户明细
 */
public class QpTradeListActivity extends CommonActivity implements View.OnClickListener,
        QpRequest.JsonResponseCallback {
    /**
     * The pending next-page request, kept so onDestroy can cancel it; refreshes use their own
     * client.
     */
    private QpHttpClient tradeRequest;
    /**
     * Shared with the adapter, so appending here and calling notifyDataSetChanged updates the
     * list; set to null in onDestroy.
     */
    private ArrayList<TradeRecord> trades = new ArrayList<TradeRecord>();
    private TradeListAdapter adapter;
    PullToRefreshListView listView;
    private LoadingFooter footer;
    private View emptyView;
    /**
     * Id of the last loaded trade; null means the next response is a first page and replaces the
     * list.
     */
    private String lastTradeId = null;
    /**
     * Last-trade ids whose next page was already requested, so scrolling asks for each page once;
     * cleared on refresh.
     */
    private HashMap<String, Boolean> requestedIds = new HashMap<String, Boolean>();
    /**
     * Becomes false after a short or empty page, which stops scroll-triggered loads; a failed
     * request sets it true again.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qp_activity_trade_list);
        setPageTitle(getString(R.string.qp_trade_list));

        emptyView = findViewById(R.id.empty_view);

        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        adapter = new TradeListAdapter(trades);
        listView.setAdapter(adapter);

        footer = new LoadingFooter(LayoutInflater.from(this), this);
        listView.addFooterView(footer.getView());

        // 默认加载数据
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                listView.stopRefresh();
                listView.setRefreshTime(System.currentTimeMillis());
            }
        }, 50);
        // 下滑刷新
        listView.setRefreshListener(new RefreshableListView.RefreshListener() {
            // Filled by onRefreshStart and read by onRefreshComplete, so the two must run in that
            // order.
            JSONObject response;

            @Override
            public void onRefreshPrepare() {
                footer.setState(LoadingFooter.FooterState.Finish);
            }

            @Override
            public void onRefreshStart() {
                // Resetting first makes the request carry an empty lastTradeId and makes
                // doResponse treat the reply as a first page.
                requestedIds.clear();
                lastTradeId = null;
                hasMore = true;
                QpHttpClient tradeClient = new QpHttpClient(QpTradeListActivity.this);
                response = tradeClient.requestSync(ApiEndpoints.getTradeListPath, null, buildRequestParams());
            }

            @Override
            public void onRefreshComplete() {
                doResponse(response);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            /**
             * 监听滚动状态的改变
             */
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            /**
             * 滚动到列表底部时加载下一页
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A HashMap accepts the null key, so this check also runs before any page has
                // loaded.
                if (!requestedIds.containsKey(lastTradeId)) {
                    // Fires once the visible rows reach the second-last trade: with 10 trades,
                    // first row 3 and 6 visible, 3 + 6 = 9 ≥ 9.
                    if (trades != null && trades.size() > 0 && hasMore
                            && firstVisibleItem + visibleItemCount >= trades.size() - 1) {
                        // The first page comes only from a refresh; scroll paging starts once a
                        // trade id is known.
                        if (lastTradeId != null) {
                            showManualVerifyFailed();
                        }
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> vg, View item, int index, long id) {
                try {
                    // The click position is one above the trade index; any exception, such as from
                    // a position outside trades, is caught.
                    TradeRecord trade = trades.get(index - 1);
                    if (trade != null) {
                        QpTradeDetailActivity.open(QpTradeListActivity.this, trade);
                    }
                } catch (Exception e) {
                    String msg = "tradeItem click exception:" + e.getMessage();
                    DebugLog.e();
                }
            }
        });
    }

    private void showManualVerifyFailed() {
        // 从服务器请求下一页交易记录
        requestedIds.put(lastTradeId, false);
        footer.setState(LoadingFooter.FooterState.Loading);
        tradeRequest = new QpHttpClient(this);
        tradeRequest.requestAsync(ApiEndpoints.getTradeListPath, null, buildRequestParams(), this);
    };

    /**
     * A page size of 10 matches the count doResponse uses to detect the last page; lastTradeId is
     * always sent, empty for a first page.
     */
    private Bundle buildRequestParams() {
        Bundle params = new Bundle();
        params.putString("pageSize", "10");
        params.putString("orderBy", "DESC");
        if (lastTradeId != null)
            params.putString("lastTradeId", lastTradeId);
        else {
            params.putString("lastTradeId", "");
        }
        return params;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {

            case R.id.btn_retry:
                // Requests the page after lastTradeId again.
                showManualVerifyFailed();
                break;
            default:

                break;
        }
    }

    @Override
    public void doResponse(JSONObject response) {
        // Any status other than codeHttpOk shows the server's msg, switches the footer to RETRY
        // and keeps hasMore true; a success without a result object changes nothing.
        if (response.optInt("status") == ResultCodes.codeHttpOk) {
            JSONObject result = response.optJSONObject("result");
            if (result != null) {

                ArrayList<TradeRecord> recordList = TradeRecord.fromJsonArray(result.optJSONArray("tradeList"));
                // A first page replaces the list, so old rows are cleared and the refresh time is
                // updated even when the page is empty.
                if (lastTradeId == null) {
                    trades.clear();
                    adapter.notifyDataSetChanged();
                    listView.setRefreshTime(System.currentTimeMillis());
                }
                if (recordList != null && recordList.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    trades.addAll(recordList);
                    adapter.notifyDataSetChanged();
                    // The last record's id becomes the cursor for the next page.
                    lastTradeId = recordList.get(recordList.size() - 1).tradeId;
                    // A short page ends paging: 7 records set the footer to Finish and hasMore to
                    // false, while exactly 10 leave paging open.
                    if (recordList.size() < 10) {
                        footer.setState(LoadingFooter.FooterState.Finish);
                        hasMore = false;
                    }
                } else {
                    // An empty page also ends paging; the empty view appears only when no trades
                    // are loaded at all.
                    hasMore = false;
                    footer.setState(LoadingFooter.FooterState.Finish);
                    if(trades.size()==0)
                    {
                        emptyView.setVisibility(View.VISIBLE);
                    }else
                    {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            footer.setState(LoadingFooter.FooterState.RETRY);
            Toast.makeText(this, response.optString("msg"), Toast.LENGTH_SHORT).show();
            hasMore = true;
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter keeps its own reference to the same list, which is emptied here.
        if (trades != null) {
            trades.clear();
            trades = null;
        }
        // Cancels a next-page request still in flight; refresh requests are not tracked here.
        if (tradeRequest != null)
            tradeRequest.cancel();
        super.onDestroy();
    }

    /**
     * Static, so it holds no activity reference; it reads the list it was given at construction.
     */
    private static final class TradeListAdapter extends BaseAdapter {
        private ArrayList<TradeRecord> trades;

        public TradeListAdapter(ArrayList<TradeRecord> trades) {
            this.trades = trades;
        }

        @Override
        public final int getCount() {
            return trades == null ? 0 : trades.size();
        }

        @Override
        public final Object getItem(int position) {
            return getTrade(position);
        }

        private TradeRecord getTrade(int position) {
            return trades.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.qp_tradelist_item, parent,
                        false);

                holder = new ViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.qp_trade_item_date);
                holder.labelView = (TextView) convertView.findViewById(R.id.qp_trade_item_label);
                holder.amountView = (TextView) convertView.findViewById(R.id.qp_trade_item_amount);
                holder.timeView = (TextView) convertView.findViewById(R.id.qp_trade_item_time);
                holder.resourceView = (TextView) convertView.findViewById(R.id.qp_trade_item_resource);
                holder.statusView = (TextView) convertView.findViewById(R.id.qp_trade_item_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each row is filled from its trade on every call, so recycled views never keep stale
            // text.
            TradeRecord t = getTrade(position);
            AmountTextHelper.setAmountText(holder.amountView, t.signedAmount);
            holder.labelView.setText(t.operateTypeDesc);
            holder.dateView.setText(t.getDateText());
            holder.timeView.setText(t.getTimeText());
            holder.statusView.setText(t.orderStatusDesc);
            holder.resourceView.setText(t.getSourceText(parent.getContext().getResources()));
            return convertView;
        }

        private static final class ViewHolder {
            TextView dateView;
            TextView labelView;
            TextView amountView;
            TextView timeView;
            TextView resourceView;
            TextView statusView;
        }
    }
}
