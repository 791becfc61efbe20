/*
 * Helpers for the deposit screens. One loads a bank logo bitmap from the app's assets by bank
 * code. One sets a ListView's height to the sum of its rows' heights. Two build display labels
 * from a UserInfo's user code, bank card and mobile. The methods share no state and can be called
 * in any order.
 */
package com.quararex.qp.modules.deposit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quararex.qp.modules.commons.UserInfo;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.util.check.LengthChecks;

import java.io.IOException;
import java.io.InputStream;

/**
 * 存款业务辅助工具
 */
public final class BankIconUtils {
	/**
	 * 从assets资源目录读取银行标识图像，读取失败时使用默认图标
	 */
	@SuppressLint("DefaultLocale")
	public static Bitmap loadBankIcon(Context context, String bankCode) {
		Bitmap bitmap = null;
		// A blank code skips the asset lookup and returns null, not the default icon.
		if (!StringHelper.isBlank(bankCode)) {
			String subFolder = "bankicon/";
			// The code is trimmed and lowercased to form the file name, so " ICBC " maps to
			// bankicon/icbc.png.
			String fileName = bankCode.trim().toLowerCase();
			InputStream iconStream = null;
			try {
				AssetManager assetManager = context.getResources().getAssets();
				iconStream = assetManager.open(subFolder + fileName + ".png");
				bitmap = BitmapFactory.decodeStream(iconStream);
				iconStream.close();
			} catch (Exception e) {
				try {
					iconStream = context.getResources().getAssets().open(subFolder + "default.png");
					bitmap = BitmapFactory.decodeStream(iconStream);
				} catch (IOException ie) {
				}
			} finally {
				// Closes whichever stream was assigned last; errors while closing are ignored.
				try {
					if (iconStream != null) {
						iconStream.close();
					}
				} catch (Exception ie) {
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * 按全部子项的高度重新设置ListView控件的高度
	 */
	public static void fitListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if(adapter == null){
			return;
		}
		int totalHeight = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View listItem = adapter.getView(i, null, listView);
			// A MeasureSpec of 0 is UNSPECIFIED with size 0, so each row reports its natural
			// height with no width or height limit.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows: 3 rows of 40 px with a 2 px divider give 120 + 2 × 2 =
		// 124; an empty adapter gives 0.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(count - 1, 0));
		listView.setLayoutParams(params);
	}
	
	/**
	 * 构造银行信息
	 */
	public static String buildBankName(UserInfo userInfo){
		String bankName = userInfo.getUserCode();
        // Full-width brackets are added only when a card or a mobile is present, giving user code
        // + （card + trimmed mobile）; with neither, the label is the bare user code.
        if(StringHelper.isNotBlank(userInfo.getBankCard()) || StringHelper.isNotBlank(userInfo.getMobile())){
            bankName += "（";
            if(StringHelper.isNotBlank(userInfo.getBankCard())){
            	bankName += userInfo.getBankCard();
            }
            if(StringHelper.isNotBlank(userInfo.getMobile())){
            	bankName += LengthChecks.trimToLastFour(userInfo.getMobile(),4);
            }
            bankName += "）";
        }
        return bankName;
	}
	
	/**
	 * Same as buildBankName but without the card or brackets: the user code followed directly by
	 * the mobile as trimmed by trimToLastFour, when one is present.
	 */
	public static String buildBankNameShort(UserInfo userInfo){
		String bankName = userInfo.getUserCode();
        if(StringHelper.isNotBlank(userInfo.getMobile())){
        	bankName += LengthChecks.trimToLastFour(userInfo.getMobile(),4);
        }
        return bankName;
	}
}
