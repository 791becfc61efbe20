/*
 * Lets the user pick one of four card types, labelled from a string array, and returns the chosen
 * index 0 to 3 to the caller in the "card_type" extra with RESULT_OK. Leaving any other way
 * returns RESULT_CANCELED with no data.
 */
package com.quararex.qp.modules.withdraw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.R;

public class CardTypeActivity extends Activity implements View.OnClickListener {
    private int selectedType = 0;
    private TextView[] typeViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so that the back key or onBackClick reports a cancel without
        // data.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.qp_validate_cardtype);
        selectedType = getIntent().getIntExtra("card_type", 0);
        typeViews = new TextView[4];
        typeViews[0] = (TextView)findViewById(R.id.qp_card_type1);
        typeViews[1] = (TextView)findViewById(R.id.qp_card_type2);
        typeViews[2] = (TextView)findViewById(R.id.qp_card_type3);
        typeViews[3] = (TextView)findViewById(R.id.qp_card_type4);
        // The array needs at least four entries; with fewer, the loop below throws
        // ArrayIndexOutOfBoundsException at setText.
        String[] types = getResources().getStringArray(R.array.qp_card_type_array);

        for (int i = 0; i < typeViews.length; i++) {
            typeViews[i].setOnClickListener(this);
            typeViews[i].setText(types[i]);
        }
        // The title view is looked up under two ids; if neither exists, the title is simply left
        // unset.
        TextView title = (TextView)findViewById(R.id.title);
        if (title == null) {
            title = (TextView)findViewById(R.id.tv_title);
        }
        if (title != null) {
            title.setText("选择证件类型");
        }
    }

    public void onBackClick(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        int value = 0;
        switch (v.getId()) {
            case R.id.qp_card_type1:
                value = 0;
                break;
            case R.id.qp_card_type2:
                value = 1;
                break;
            case R.id.qp_card_type3:
                value = 2;
                break;
            case R.id.qp_card_type4:
                value = 3;
                break;
            // An unknown view id keeps value at 0, so it reports the first type.
            default:
                break;
        }
        Intent i = new Intent();
        i.putExtra("card_type", value);
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
