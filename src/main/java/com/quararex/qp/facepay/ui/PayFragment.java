package com.quararex.qp.facepay.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.quararex.qp.facepay.FacePayManager;
import com.quararex.qp.facepay.FacePayUtils;
import com.quararex.qp.facepay.model.Payee;
import com.quararex.qp.facepay.view.SearchResultView;
import com.quararex.qp.modules.f2f.model.ReceiptRecordBuilder;
import com.quararex.qp.modules.f2f.model.ReceiptType;

import java.util.ArrayList;

/**
 * The paying side of face pay: the payees found near the user, kept up to date while the screen
 * shows; the add button pays a contact instead.
 */
public class PayFragment extends Fragment implements FacePayManager.PayDataListener, View.OnClickListener {
    private static final int REQUEST_CONTACT = 1;

    private SearchResultView resultView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setFillViewport(true);
        resultView = new SearchResultView(getActivity(), null);
        resultView.setScrollView(scrollView);
        scrollView.addView(resultView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FacePayManager.getInstance().startPayUpdates(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        FacePayManager.getInstance().stopPayUpdates();
    }

    @Override
    public final void onDataReceived(ArrayList<Payee> payees) {
        if (resultView != null && payees != null) {
            resultView.setResults(payees);
        }
    }

    /** The add button: pick a contact to pay. */
    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CONTACT || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Cursor cursor = getActivity().getContentResolver().query(data.getData(), new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                String phone = cursor.getString(0);
                FacePayUtils.openF2fPay(getActivity(), new ReceiptRecordBuilder()
                        .setNickname(FacePayUtils.resolveDisplayName(cursor.getString(1), phone))
                        .setPhone(phone)
                        .setType(ReceiptType.CONTACT)
                        .build());
            }
        } finally {
            cursor.close();
        }
    }
}
