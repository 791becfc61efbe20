/*
 * Adapts a list of cash styles to a ViewPager page by page. In loop mode it adds a copy page at
 * each end when there is data, and wrapPosition maps those copies back to the last and first
 * items. position holds the current page and getCurrentIndex turns it into a list index.
 * instantiateItem inflates and binds one CashView per page and tags it "cash" plus the page
 * number. getItemPosition and updateAmount find live pages again through that tag.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quararex.qp.QpEventReporter;
import com.quararex.youni.R;
import com.quararex.youni.modules.PersonInfoManager;

import java.util.ArrayList;

public class CashAdapter extends PagerAdapter {

    Context context;

    /**
     * clickable, showGuide and loop are read when pages are built, so a change only reaches pages
     * created afterwards.
     */
    private boolean clickable = false;
    private boolean showGuide = false;
    private boolean loop = true;
    private String amount;
    private CashStyle pendingItem;

    private int position = 1;
    private ArrayList<CashStyle> items = null;

    public CashAdapter(Context context) {
        this.context = context;
    }

    public final void setItems(ArrayList<CashStyle> items) {
        // The pending item is appended to the list passed in, not to a copy, and only when that
        // list has data.
        if (pendingItem != null && items != null && !items.isEmpty()) {
            items.add(pendingItem);
        }
        this.items = items;
        // An out-of-range position falls back to the first data page: page 1 in loop mode, where
        // page 0 is the wrap copy, or page 0 otherwise.
        if (position < getCount()) {
            // current position is still valid
        } else if (loop){
            position = 1;
        } else {
            position = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = getDataCount();
        // The two wrap pages are added only when there is data, so an empty or null list gives 0
        // pages, not 2.
        if (loop && count > 0) {
            count += 2;
        }
        return count;
    }

    public final int getDataCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * With 3 items in loop mode, page 0 maps to 3 and page 4 maps to 1, while pages 1 to 3 stay as
     * they are. The result is 1-based in loop mode, so callers subtract 1 to get a list index.
     */
    public final int wrapPosition(int position) {
        if (loop) {
            if (position == 0) {
                /* if loop and first item, set toLAST position*/
                position = getDataCount();
            }
            if (position == getDataCount() + 1) {
                /* if loop and LAST + 1, set to FIRST position*/
                position = 1;
            }
        }
        return position;
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int pos) {
        position = pos;
    }

    public final int getCurrentIndex() {
        // Loop mode shifts the index by one because page 0 is the wrap copy. Example: page 1 gives
        // index 0.
        return loop ? position - 1 : position;
    }

    public final CashStyle getCurrentItem() {
        // Expects setItems to have run with data and position to be on a data page. Otherwise
        // items.get fails on a null list or an out-of-range index.
        int idx = getCurrentIndex();
        return items.get(idx);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null && (object instanceof View)) {
            container.removeView((View)object);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View child = LayoutInflater.from(context).inflate(R.layout.qp_item_cash, null);
        CashView cashView = (CashView) child.findViewById(R.id.cash_view);
        // getItemPosition strips this "cash" prefix with substring(4), and updateAmount looks
        // pages up by this same tag.
        cashView.setTag("cash" + position);
        int dataIndex = position;
        if (loop) {
            // Example with 3 items: page 0 becomes index 2 and page 4 becomes index 0.
            dataIndex = wrapPosition(position) - 1;
        }
        CashStyle item = items.get(dataIndex);
        // Entries with cashId -1 get no shadow, no amount, no badge, no click guide and no click
        // handler, and their no-fee hint is dismissed.
        if (item.cashId == -1) {
            cashView.hideShadow();
            cashView.bind(item, null);
            cashView.setNoFeeHintDismissed();
        } else {
            if (item.hasAvatar()) {
                Bitmap photo = PersonInfoManager.getSpritePhoto(true);
                cashView.setBadge(photo);
            }
            cashView.showShadow();
            cashView.bind(item, amount);
            if (showGuide) {
                cashView.setShowClickGuide(true);
            }
            if (clickable) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        QpEventReporter.report(context, "qp_into_send_money", "from_home");
                        Intent intent = new Intent(context, QpSendMoneyActivity.class);
                        // The extra carries the page position, not the data index, so in loop mode
                        // it is one higher than the list index.
                        intent.putExtra("style_index", position);
                        context.startActivity(intent);
                    }
                });
            }
        }
        container.addView(child);
        return child;
    }

    @Override
    public int getItemPosition(Object object) {
        // Any page whose CashView tag parses as a number reports POSITION_NONE, so
        // notifyDataSetChanged makes the ViewPager rebuild every such page. A missing or malformed
        // tag falls through to the default.
        if (object instanceof ViewGroup) {
            View view = ((ViewGroup)object).findViewById(R.id.cash_view);
            if (view != null) {
                try {
                    /* the tag like : "cashPosition" */
                    String tag = ((String)view.getTag()).substring(4);
                    int i = Integer.parseInt(tag);
                    return POSITION_NONE;
                } catch (Exception ex) {
                }
            }
        }
        return super.getItemPosition(object);
    }

    final public void updateAmount(ViewGroup container, String amount) {
        // The stored amount is used by pages built later. The loop below updates pages that
        // already exist, wrap copies included.
        this.amount = amount;
        int size = getCount();
        for (int i = 0; i < size; i++) {
            View view = container.findViewWithTag("cash" + i);
            if (view instanceof CashView) {
                CashView cashView = (CashView) view;
                cashView.setAmount(amount);
            }
        }
    }
}
