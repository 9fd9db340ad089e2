/*
 * A dialog that shows two lines of contact text, read from an account setting, above an OK button.
 * The OK button and the back key both only notify the close listener, so the listener has to
 * dismiss the dialog.
 */
package com.lemon.faceu.uimodule.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class InformDialog extends Dialog{

	private Context mContext;
	private Button okButton;
	private TextView contentText;
	private TextView contactText;

	public InformDialog(Context context) {
		super(context, R2.StyleResources.confirm_dialog);
		mContext = context;
	}

	@Override
	public void onBackPressed(){

		finish();
	}

	private OnCloseListener closeListener;

	private void finish(){

		if(null != closeListener){
			closeListener.onClose();
		}
	}

	public void setOnCloseListener(OnCloseListener listener){
		closeListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R2.LayoutResources.layout_inform_dialog);

		okButton = (Button) findViewById(R2.IdResources.btn_inform_dialog_ok);
		contentText = (TextView) findViewById(R2.IdResources.tv_inform_dialog_main_content);
		contactText = (TextView) findViewById(R2.IdResources.tv_inform_dialog_contact_content);

		// The setting must hold exactly two lines, e.g. " A \n B " sets "A" and "B" after
		// trimming; with one or three lines, or an empty value, the layout's own texts stay.
		String contactInfo = AppContext.getInstance().getAccount().getSettings().getString(172, null);
		if(!StringUtils.isEmpty(contactInfo)){
			String[] contactInfoLineArr = contactInfo.split("\n");
			if(null != contactInfoLineArr && contactInfoLineArr.length==2 && null != contactInfoLineArr[0] && null != contactInfoLineArr[1]){
				contentText.setText(contactInfoLineArr[0].trim());
				contactText.setText(contactInfoLineArr[1].trim());
			}

		}

		// OK acts the same as the back key.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				finish();
				NBSEventTraceEngine.onClickEventExit();
			}
		});
	}

	public interface OnCloseListener{
		void onClose();
	}
}
