/*
 * Lists the user's bound bank cards and lets the user enter a delete mode by long-pressing a row.
 * The mode lives in each item's verified flag. A long press sets it on that item, and getView then
 * shows that row's delete button in place of the arrow. A tap on a row whose delete button is
 * showing clears the flag on every item and rebinds. Items are declared as T but cast to UserInfo
 * when bound or clicked, so every element must actually be a UserInfo.
 */
package com.quararex.qp.modules.commons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.youni.R;

import java.util.List;

/**
 * 主页已绑定的银行卡item适配器
 */
public final class BindCardAdapter<T> extends BaseAdapter {

    private Context context;
    List<T> items;
    OnItemActionListener<T> listener;

    public interface OnItemActionListener<T> {
        void onItemDeleted(T item);

        void onItemClicked(T item);
    }

    public BindCardAdapter(Context context, List<T> items, OnItemActionListener<T> listener) {
        super();
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public final int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public final T getItem(int position) {
        T item = null;
        // An empty list or an out-of-range position yields null instead of throwing.
        if (items != null && items.size() > 0 && position >= 0 && position < items.size()) {
            item = items.get(position);
        }

        return item;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        BindCardHolder itemHolder = null;
        if (convertView == null) {
            convertView = createItemView(parent);
        }
        ItemHolder holder = (ItemHolder) convertView.getTag();
        // A recycled view whose holder is not the card kind (viewType 1) is replaced by a newly
        // inflated card view.
        if (holder.viewType != 1) {
            //不是item类型，另创建一个
            convertView = createItemView(parent);
        }
        itemHolder = (BindCardHolder) convertView.getTag();
        final T item = items.get(position);
        // The cast through Object lets the generic T be treated as UserInfo. A non-UserInfo
        // element fails here with ClassCastException.
        UserInfo itemParam = (UserInfo) (Object) item;
        itemHolder.logo.setImageBitmap(BankIconUtils.loadBankIcon(context, itemParam.getUserName()));
        itemHolder.name.setText(BankIconUtils.buildBankName(itemParam));
        itemHolder.type.setVisibility(View.GONE);

        if (itemParam.isVerified()) {
            itemHolder.deleteButton.setVisibility(View.VISIBLE);
            itemHolder.arrow.setVisibility(View.GONE);
            itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The item leaves the shared list before the listener runs, so the listener
                    // sees the list without it. The button is then hidden at once.
                    items.remove(item);
                    if (listener != null) {
                        listener.onItemDeleted(item);
                    }
                    v.setVisibility(View.GONE);
                }
            });
        } else {
            itemHolder.deleteButton.setVisibility(View.INVISIBLE);
            itemHolder.arrow.setVisibility(View.VISIBLE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BindCardHolder vHolder = (BindCardHolder) v.getTag();
                // A visible delete button means the adapter is in delete mode. The tap then leaves
                // that mode for all rows instead of selecting the card.
                if (vHolder.deleteButton != null && vHolder.deleteButton.getVisibility() == View.VISIBLE) {
                    for (int j = 0; j < items.size(); j++) {
                        UserInfo itemParam = (UserInfo) (Object) items.get(j);
                        itemParam.setVerified(false);
                    }
                    notifyDataSetChanged();
                } else {
                    listener.onItemClicked(items.get(position));
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                UserInfo itemParam = (UserInfo) (Object) items.get(position);
                itemParam.setVerified(true);
                notifyDataSetChanged();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // The background follows the row's place in the list. A single item gets the single shape;
        // with 3 items, positions 0, 1 and 2 get top, mid and down.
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
        return convertView;
    }

    private View createItemView(ViewGroup parent) {
        BindCardHolder itemHolder = new BindCardHolder();
        View ret = LayoutInflater.from(context).inflate(R.layout.qp_deposit_main_bindcard_item, parent, false);
        itemHolder.logo = (ImageView) ret.findViewById(R.id.iv_bank_tag);
        itemHolder.name = (TextView) ret.findViewById(R.id.tv_bank_name);
        itemHolder.type = (ImageView) ret.findViewById(R.id.iv_bank_type);
        itemHolder.deleteButton = (Button) ret.findViewById(R.id.iv_bank_del);
        itemHolder.arrow = (ImageView) ret.findViewById(R.id.iv_bank_arrow);
        ret.setTag(itemHolder);
        return ret;
    }

    /**
     * Base holder whose viewType lets getView tell card rows from other row kinds.
     */
    class ItemHolder {
        public int viewType;
    }

    final class BindCardHolder extends ItemHolder {
        public ImageView logo, type, arrow;
        public Button deleteButton;
        public TextView name;

        public BindCardHolder() {
            this.viewType = 1;
        }
    }
}
