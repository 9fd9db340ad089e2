/*
 * Search bar built from an inflated layout: an edit field, a clear icon, a cancel label and a tag
 * icon. Each edit goes through one TextWatcher, which shows the clear icon only while there is
 * text and forwards the text to SearchTextListener. Tapping the bar focuses the field and opens
 * the keyboard. Focus shows the cancel label, and only the cancel click hides it again, after
 * emptying and unfocusing the field, hiding the keyboard and notifying CancelSearchListener.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class LayoutSearch extends RelativeLayout {
    SearchTextListener searchListener = null;
    CancelSearchListener cancelListener = null;

    Context mContext;
    EditText etSearch;
    ImageView clearView;
    TextView cancelView;
    ImageView tagView;

    public LayoutSearch(Context context) {
        this(context, null);
    }

    public LayoutSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.layout_search, this);

        etSearch = (EditText) findViewById(R.id.edittext_layout_search);

        clearView = (ImageView) findViewById(R.id.imageview_layout_search_clear);
        clearView.setOnClickListener(clearClickListener);

        cancelView = (TextView) findViewById(R.id.textview_layout_search_cancel);
        cancelView.setOnClickListener(cancelClickListener);

        tagView = (ImageView) findViewById(R.id.imageview_layout_search_tag);

        setOnClickListener(rootClickListener);

        // Initial state: cancel shows only if the field is already focused or has text, and clear
        // only if it has text.
        cancelView.setVisibility(INVISIBLE);
        if (etSearch.hasFocus() || etSearch.getText().length() > 0) {
            cancelView.setVisibility(VISIBLE);
        }

        clearView.setVisibility(INVISIBLE);
        if (etSearch.getText().length() > 0) {
            clearView.setVisibility(VISIBLE);
        }

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves every editor action to default handling; this bar has no
                // search-submit callback.
                return false;
            }
        });

        etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This only ever shows cancel; losing focus with empty text leaves it as it is,
                // and the cancel click is what hides it.
                if (hasFocus || etSearch.getText().length() > 0) {
                    cancelView.setVisibility(VISIBLE);

                    Logger.d("LayoutSearch", "onFocusChange:true");
                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also fires for the "" set by the clear and cancel clicks, so the listener hears
                // those resets as a text change.
                if (s.length() == 0) {
                    clearView.setVisibility(View.INVISIBLE);
                } else {
                    clearView.setVisibility(View.VISIBLE);
                }

                if (searchListener != null) {
                    searchListener.onSearchTextChanged(s.toString());
                }
            }
        });
    }

    public void setSearchCallBack(SearchTextListener callback) {
        searchListener = callback;
    }

    public void setCancelSearch(CancelSearchListener callback) {
        cancelListener = callback;
    }

    View.OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click handler brackets its work with NBSEventTraceEngine enter and exit calls.
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // This triggers afterTextChanged, which hides the clear icon and sends "" to
            // searchListener.
            etSearch.setText("");
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            cancelView.setVisibility(INVISIBLE);

            // Text is emptied before clearFocus so the focus listener sees length 0; with "cat"
            // still there, it would make cancel visible again.
            etSearch.setText("");
            etSearch.clearFocus();

            CommonUtils.hideKeyboard(mContext);

            // The listener is told last, after the field is reset and the keyboard is hidden.
            if (cancelListener != null) {
                cancelListener.onCancelSearch();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener rootClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // A tap anywhere on the bar that no child consumes lands here.
            etSearch.requestFocus();
            KeyboardUtils.showKeyboardDefault(etSearch);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    public interface SearchTextListener {
        void onSearchTextChanged(String text);
    }

    public interface CancelSearchListener {
        void onCancelSearch();
    }
}
