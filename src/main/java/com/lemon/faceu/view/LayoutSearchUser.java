/*
 * Search bar for user lookup, built from an inflated layout: an edit field, a clear icon, a cancel
 * label and a tag icon. A single SearchUserListener hears text changes, the keyboard's search
 * action, every focus change and cancel. The cancel label is visible while the field is focused or
 * has text, and the clear icon only while it has text. Cancel moves focus to the tag view, empties
 * and unfocuses the field, hides the keyboard and hides cancel before calling onCancel.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class LayoutSearchUser extends RelativeLayout {
    SearchUserListener searchUserCallBack = null;

    Context mContext;
    EditText etSearch;
    ImageView clearView;
    TextView cancelView;
    ImageView tagView;

    public LayoutSearchUser(Context context) {
        this(context, null);
    }

    public LayoutSearchUser(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.layout_searchuser, this);

        etSearch = (EditText) findViewById(R.id.edittext_layout_searchuser);

        clearView = (ImageView) findViewById(R.id.imageview_layout_searchuser_clear);
        clearView.setOnClickListener(clearClickListener);
        cancelView = (TextView) findViewById(R.id.textview_layout_searchuser_cancel);
        cancelView.setOnClickListener(cancelClickListener);

        tagView = (ImageView) findViewById(R.id.imageview_layout_searchuser_tag);
        // If the tag view can take focus, this keeps the field from starting focused, so the check
        // below leaves cancel hidden.
        tagView.requestFocus();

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
                // The search action sends the current text, possibly empty, to onSearch; both
                // branches return false, so the action is not consumed and default handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = etSearch.getText().toString();
                    if (searchUserCallBack != null) {
                        searchUserCallBack.onSearch(text);
                    }
                    return false;
                }

                return false;
            }
        });

        etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Cancel hides only when the field is both unfocused and empty; the listener
                // receives every focus change either way.
                if (!hasFocus && etSearch.getText().length() <= 0) {
                    cancelView.setVisibility(INVISIBLE);

                    Logger.d("LayoutSearchUser", "onFocusChange, true");
                } else {
                    cancelView.setVisibility(VISIBLE);

                    Logger.d("LayoutSearchUser", "onFocusChange, true");
                }

                if (searchUserCallBack != null) {
                    searchUserCallBack.onFocusChanged(hasFocus);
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
                // Also fires for the "" set by the clear and cancel clicks, so
                // onSearchTextChanged("") follows each reset.
                if (s.length() == 0) {
                    clearView.setVisibility(View.INVISIBLE);
                } else {
                    clearView.setVisibility(View.VISIBLE);
                }

                if (searchUserCallBack != null) {
                    searchUserCallBack.onSearchTextChanged(s.toString());
                }
            }
        });
    }

    /**
     * Opens the keyboard for the field without requesting focus itself.
     */
    public void showKeyboard() {
        KeyboardUtils.showKeyboardDefault(etSearch);
    }

    public void setSearchUserCallBack(SearchUserListener searchUserCallBack) {
        this.searchUserCallBack = searchUserCallBack;
    }

    /**
     * Text set through the returned field still runs through the watcher and reaches the listener.
     */
    public EditText getEtSearch() {
        return etSearch;
    }

    OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click handler brackets its work with NBSEventTraceEngine enter and exit calls.
            NBSEventTraceEngine.onClickEventEnter(v, this);
            etSearch.setText("");
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Moving focus first fires onFocusChange(false) while text may remain; with "bob"
            // typed, that makes cancel visible and calls onFocusChanged(false), then setText sends
            // onSearchTextChanged("").
            tagView.requestFocus();

            etSearch.setText("");
            etSearch.clearFocus();

            CommonUtils.hideKeyboard(mContext);

            // This explicit hide is needed because the focus change above can leave cancel
            // visible.
            cancelView.setVisibility(INVISIBLE);

            if (searchUserCallBack != null) {
                // onCancel comes last, after focus, text, keyboard and cancel are reset.
                searchUserCallBack.onCancel();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    public interface SearchUserListener {
        void onSearchTextChanged(String text);

        void onSearch(String text);

        void onFocusChanged(boolean hasFocus);

        void onCancel();
    }
}
