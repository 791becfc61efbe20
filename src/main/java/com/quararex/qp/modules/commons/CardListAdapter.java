/*
 * Renders a flat list of bank cards, each row showing a bank icon and an HTML-formatted name taken
 * from a UserInfo item. The whiteStyle flag, fixed at construction, hides the arrow on every row
 * and switches row backgrounds to the white set; otherwise the selector backgrounds are used.
 * Count and item lookup are overridden to read the items field directly, treating a null list as
 * empty.
 */
package com.quararex.qp.modules.commons;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.List;

/**
 * 银行卡列表item适配器类，
 * 从外部传入items列表数据，布局固定为R.layout.qp_deposit_main_addcard_item
 */
public final class CardListAdapter<T> extends ArrayAdapter<T> {

    private boolean whiteStyle;
    private int layoutRes;
    private Context context;
    private List<T> items;

    public CardListAdapter(Context context, int itemLayoutResId, List<T> items, boolean whiteStyle) {
        super(context, R.layout.qp_deposit_main_addcard_item, items);
        this.items = items;
        this.context = context;
        this.layoutRes = R.layout.qp_deposit_main_addcard_item;
        this.whiteStyle = whiteStyle;
    }

    @Override
    public final int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public final T getItem(int position) {
        T item = null;
        if (items != null && items.size() > 0 && position >= 0 && position < items.size()) {
            item = items.get(position);
        }
        return item;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * 主要功能是：
     * 1、根据position对应的UserInfo对象设置布局控件的值，convertView为null时加载布局，否则复用
     * 2、设置背景
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        String posStr = "Position:" + position + "---" + String.valueOf(System.currentTimeMillis());
        DebugLog.log();
        // The item is read directly, so the position must lie within items. getItem's bounds check
        // does not apply here.
        T item = items.get(position);
        if (convertView != null) {
            DebugLog.log();
        } else {
            DebugLog.log();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutRes, parent, false);
        }
        // Views inflated here start without a tag, so the holder is built and stored once, then
        // reused whenever the list recycles the view.
        CardItemHolder itemHolder = (CardItemHolder) convertView.getTag();
        if (itemHolder == null) {
            itemHolder = new CardItemHolder();
            itemHolder.logo = (ImageView) convertView.findViewById(R.id.deposit_main_item_image);
            itemHolder.name = (TextView) convertView.findViewById(R.id.deposit_main_item_bankname);
            itemHolder.arrowLayout = (RelativeLayout) convertView.findViewById(R.id.deposit_main_item_arrow_ll);
            convertView.setTag(itemHolder);
        }

        // Only UserInfo items fill in the icon and the name.
        if (item != null && item instanceof UserInfo) {
            UserInfo itemParam = (UserInfo) item;
            itemHolder.logo.setImageBitmap(BankIconUtils.loadBankIcon(context, itemParam.getUserName()));
            itemHolder.name.setText(Html.fromHtml(itemParam.getUserCode()));
            // The arrow is hidden and never shown again. Every row matches because whiteStyle is
            // the same for all rows of one adapter.
            if (whiteStyle) {
                itemHolder.arrowLayout.setVisibility(View.GONE);
            }
        }

        // set background
        if (whiteStyle) {
            // Both styles choose the shape the same way: a lone item gets single; otherwise the
            // first row is top, the last is down, and the rest are mid. For example, 3 items give
            // top, mid, down.
            if (position == 0) {
                if (position == getCount() - 1) {
                    convertView.setBackgroundResource(R.drawable.qp_deposit_list_white_single);
                } else {
                    convertView.setBackgroundResource(R.drawable.qp_deposit_list_white_top);
                }
            } else {// 非首项
                if (position == getCount() - 1) {
                    convertView.setBackgroundResource(R.drawable.qp_deposit_list_white_down);
                } else {
                    convertView.setBackgroundResource(R.drawable.qp_deposit_list_white_mid);
                }
            }
        } else {
            if (position == 0) {
                if (position == getCount() - 1) {
                    convertView.setBackgroundResource(R.drawable.qp_selector_list_bg_single);
                } else {
                    convertView.setBackgroundResource(R.drawable.qp_selector_list_bg_top);
                }
            } else {// 非首项
                if (position == getCount() - 1) {
                    convertView.setBackgroundResource(R.drawable.qp_selector_list_bg_down);
                } else {
                    convertView.setBackgroundResource(R.drawable.qp_selector_list_bg_mid);
                }
            }
        }

        return convertView;
    }

    final static class CardItemHolder {
        public ImageView logo;
        public TextView name;
        public RelativeLayout arrowLayout;
    }
}
