/*
 * Backs a sectioned bank picker: a title row, the debit cards, a second title row, then the credit
 * cards, all addressed by one flat position. getItemViewType separates titles from cards. getView
 * maps a card position back into the right list, draws the last card of each group with the "more"
 * layout, and picks top, middle or bottom backgrounds. Each card row's click handler looks the
 * card up again and passes it to the listener. Every position calculation reads the current sizes
 * of the two lists held by reference, so a change to either list shifts all later positions.
 */
package com.quararex.qp.modules.commons;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.qp.modules.deposit.DepositParams;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.List;

/**
 * 银行列表样式适配器类，记录传入的储蓄卡列表和信用卡列表，并在两组之前各显示一个标题，主逻辑方法为getView，逻辑如下：
 * 1、根据position判断类型：  标题类型（position 0 与 debitCards.size() + 1）
 *                                       储蓄卡银行类型（在储蓄卡位置范围之内）
 *                                       信用卡银行类型（在信用卡位置范围之内）
 * 2、如果是标题类型，生成标题控件，并将标题显示为储蓄卡/信用卡
 * 3、选择当前position归属的储蓄卡/信用卡的params对象
 * 4、获取LayoutInflater，根据view是否为null及复用的样式加载布局
 * 5、根据position判断是否为每组最后的更多项
 * 6、获取view.tag
 * 7、如果tag为null，创建itemHolder，并将子控件绑定到holder
 * 8、如果参数实体类不为空，则为子控件赋值
 * 9、根据position等信息设置背景
 */
public final class BankListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Both lists are stored as passed in and never copied. Every index computed below depends on
     * debitCards.size(), so the debit list decides where the credit title and all credit rows
     * fall.
     */
    List<DepositParams> debitCards;
    List<DepositParams> creditCards;
    OnItemSelectListener listener;

    public interface OnItemSelectListener {
        void onItemSelected(DepositParams item);
    }

    public BankListAdapter(Context context, List<DepositParams> debitCards, List<DepositParams> creditCards, OnItemSelectListener listener) {
        super();
        this.context = context;
        this.debitCards = debitCards;
        this.creditCards = creditCards;
        this.listener = listener;
    }

    /**
     * 获取列表的正确项数：+2是两个分组标题
     */
    @Override
    public final int getCount() {
        // With 3 debit cards and 2 credit cards this is 7: debit title at 0, debit cards at 1–3,
        // credit title at 4, credit cards at 5–6.
        return debitCards.size() + creditCards.size() + 2;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position itself, not the card. The selected card reaches callers only
        // through OnItemSelectListener.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * 获取总共的View控件种类：2种，文本标签与 图标+银行名+标签
     */
    @Override
    public final int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the list recycles title views only
        // into title positions and card views only into card positions.
        return 2;
    }

    /**
     * 获取当前位置的控件样式，0-标题，1-item
     * position 0 和 储蓄卡列表数目+1 的position，显示为表头0，其他为1
     */
    @Override
    public final int getItemViewType(int position) {
        if (position == 0 || position == debitCards.size() + 1) {
            return 0;
        }
        return 1;
    }

    /**
     * 确认某个列表项是否可用，表头不可用
     */
    @Override
    public final boolean isEnabled(int position) {
        // Title rows report themselves as disabled, so the list does not treat them as clickable
        // or selectable.
        return getItemViewType(position) != 0 ? true : false;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        View ret = null;
        final int itemViewType = getItemViewType(position);
        // Because the view types are kept apart, a recycled convertView here comes from a title
        // position and can be cast straight to TextView.
        if (itemViewType == 0) {// 标题布局
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ret = inflater.inflate(R.layout.qp_support_banklist_title, parent, false);
            } else {
                ret = convertView;
            }

            if (position == 0) {
                ((TextView) ret).setText("储蓄卡");
            } else {
                ((TextView) ret).setText("信用卡");
            }
        } else {
            //先找到对应的params对象
            DepositParams param = null;
            // Positions 1..debitCards.size() are debit cards, offset by the leading title. Later
            // positions subtract both titles and the debit count. With 3 debit cards, position 5
            // maps to creditCards.get(0).
            if (position <= this.debitCards.size()) {
                param = this.debitCards.get(position - 1);
            } else {
                param = this.creditCards.get(position - (this.debitCards.size() + 2));
            }
            //获取view控件布局加载器
            LayoutInflater itemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            BankItemHolder itemHolder = null;
            // A recycled view gets a fresh inflation when its holder has moreText but the card has
            // a user name (normal layout), or when it lacks moreText and the card has no user name
            // (more layout). Otherwise the recycled view is kept.
            if (convertView != null) {
                DebugLog.log();
                itemHolder = (BankItemHolder) convertView.getTag();
                if (itemHolder.moreText != null && param.getUserName() != null) {
                    //银行卡样式+信息 view
                    convertView = itemInflater.inflate(R.layout.qp_deposit_item_banklist, parent, false);
                } else if (itemHolder.moreText == null && param.getUserName() == null) {
                    //更多项视图
                    convertView = itemInflater.inflate(R.layout.qp_deposit_item_banklist_more, parent, false);
                }
            } else {
                DebugLog.log();
                convertView = itemInflater.inflate(R.layout.qp_deposit_item_banklist, parent, false);
            }

            //每组的最后一项显示为更多项
            boolean isMoreItem = false;
            // The last card of each group is always drawn with the more layout, replacing whatever
            // view was chosen above. With 3 debit and 2 credit cards these are positions 3 and 6.
            if (position == this.debitCards.size() || position == (this.debitCards.size() + this.creditCards.size() + 1)) {
                convertView = itemInflater.inflate(R.layout.qp_deposit_item_banklist_more, parent, false);
                isMoreItem = true;
            }

            // A freshly inflated view has no tag, so a holder is built and stored once per view
            // and read back on later binds.
            itemHolder = (BankItemHolder) convertView.getTag();
            if (itemHolder == null) {
                itemHolder = new BankItemHolder();
                itemHolder.logo = (ImageView) convertView.findViewById(R.id.iv_bank_tag);
                itemHolder.name = (TextView) convertView.findViewById(R.id.tv_bank_name);
                itemHolder.type = (ImageView) convertView.findViewById(R.id.iv_bank_type);
                itemHolder.pcSupport = (ImageView) convertView.findViewById(R.id.iv_bank_support_pc);
                itemHolder.mobileSupport = (ImageView) convertView.findViewById(R.id.iv_bank_support_mobile);
                itemHolder.moreText = (TextView) convertView.findViewById(R.id.tv_bank_more);
                itemHolder.arrowLayout = (RelativeLayout) convertView.findViewById(R.id.deposit_main_item_arrow_ll);
                convertView.setTag(itemHolder);
            }
            if (param != null && param instanceof DepositParams) {
                //根据是否为更多项来区分是更多样式还是item样式
                if (isMoreItem) {
                    // A more row shows only the card's user code. The icon and the support flags
                    // are not set on it.
                    itemHolder.moreText.setText(param.getUserCode());
                } else {
                    // The icon is chosen by user name. The user code is parsed as HTML, so it can
                    // carry markup.
                    itemHolder.logo.setImageBitmap(BankIconUtils.loadBankIcon(context, param.getUserName()));
                    itemHolder.name.setText(Html.fromHtml(param.getUserCode()));
                    // INVISIBLE rather than GONE keeps the flag icon's space, so rows keep the
                    // same layout whether or not a flag shows.
                    if (param.getSupportsAmount()) {
                        itemHolder.mobileSupport.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.mobileSupport.setVisibility(View.INVISIBLE);
                    }
                    if (param.getCanPayNow()) {
                        itemHolder.pcSupport.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.pcSupport.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // The first card of each group gets the top background and the last gets the bottom
            // one. With 3 debit and 2 credit cards, positions 1 and 5 are top, 3 and 6 are bottom,
            // and 2 is mid. A group of one card takes the top background because this check runs
            // first.
            if (position == 1 || position == (this.debitCards.size() + 2)) {
                convertView.setBackgroundResource(R.drawable.qp_selector_list_bg_top);
            } else {
                if (position == (getCount() - 1) || position == this.debitCards.size()) {
                    convertView.setBackgroundResource(R.drawable.qp_selector_list_bg_down);
                } else {
                    convertView.setBackgroundResource(R.drawable.qp_selector_list_bg_mid);
                }
            }
            // The handler recomputes the card from the captured position at click time, reading
            // the lists as they are then rather than holding the bound param.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getItemViewType(position) != 0) {
                        DepositParams params = position <= debitCards.size()
                                ? debitCards.get(position - 1) : creditCards.get(position - (debitCards.size() + 2));
                        listener.onItemSelected(params);
                    }
                }
            });
            ret = convertView;
        }

        return ret;
    }

    /**
     * Caches a card row's child views in the view's tag so binding avoids repeated findViewById
     * lookups.
     */
    final static class BankItemHolder {
        public ImageView logo, type, pcSupport, mobileSupport;
        public TextView moreText;
        public TextView name;
        public RelativeLayout arrowLayout;
    }

}
