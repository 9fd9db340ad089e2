package com.lemon.faceu.strangervoip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceuoversea.R;

/**
 * Tells the outcome of a coin purchase. Its arguments are the order's seq, the coins bought
 * (mengdou), the pay result (0 paid) and the pay type. Closing it after a paid order answers
 * RESULT_OK with the coins bought, which the pay screen adds to the shown balance.
 */
public class PayResultFragment extends FullScreenFragment {
    int result;
    int mengdou;

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_pay_result;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A missing result defaults to 1, so a page opened without arguments shows the failure
        // text and answers nothing.
        result = args.getInt("result", 1);
        mengdou = args.getInt("mengdou", 0);

        TextView resultText = (TextView) contentView.findViewById(R.id.tv_pay_result);
        if (result == 0) {
            // The coin count is formatted into the success text.
            resultText.setText(getString(R.string.stranger_pay_result_success, mengdou));
        } else {
            resultText.setText(R.string.stranger_pay_result_failed);
        }
        Button okButton = (Button) contentView.findViewById(R.id.btn_pay_result_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed order closes without setting a result, so the pay screen's balance
                // stays as it is.
                if (result == 0) {
                    Bundle data = new Bundle();
                    // Stored as a long although it was read as an int; the receiver must read it
                    // with getLong.
                    data.putLong("mengdou", mengdou);
                    setResultWithData(Activity.RESULT_OK, data);
                }
                finish();
            }
        });
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }
}
