/*
 * Account input that switches the inner EditText between number and text input and reformats
 * digits while the user types in number mode. The input type is the shared state. setAccount, the
 * two setSupport methods and the text watcher write it. getAccount and NumericLengthFilter read it
 * to decide whether to strip formatting and whether to cap input at 13 characters. With email
 * support on, the watcher neither switches types nor formats.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.StringUtils;

public class AccountEditText extends CheckEditText {
    boolean supportTextAccount = false;
    boolean supportEmailAccount = false;


    public AccountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        editText.addTextChangedListener(accountTextWatcher);
        // setFilters replaces any filters already on the EditText, such as a length set in the
        // layout.
        editText.setFilters(new NumericLengthFilter[]{
                new NumericLengthFilter(13)
        });
    }

    public AccountEditText(Context context) {
        this(context, null);
    }

    public AccountEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setSupportTextAccount(boolean enable) {
        if (enable) {
            supportTextAccount = true;
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }else{
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            supportTextAccount = false;
        }
    }

    public void setSupportEmailAccount(boolean enable) {
        if (enable) {
            // Turning email support off leaves the current input type unchanged.
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        supportEmailAccount = enable;
    }

    public void setAccount(String account) {
        account = StringUtils.nullToEmpty(account);  // no stored or passed account leaves the field empty
        // Type 2 is formatted, and switched to number input only if the result starts with a
        // digit; type 1 forces text input; any other type keeps the current input type.
        if(LoginHelper.getAccountType(account) == 2){
            account = CharUtils.formatDigitsWithSpaces(StringUtils.nullToEmpty(account));
            if (account.length() > 0 && Character.isDigit(account.charAt(0))) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }else if(LoginHelper.getAccountType(account) == 1){
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        editText.setText(account);
        // This must follow setText, because the base text watcher makes the clear button visible
        // for any non-empty text.
        clearButton.setVisibility(View.INVISIBLE);

    }


    public String getAccount() {
        // Only an exact number input type passes the shown text through extractDigits; any other
        // type returns it as typed.
        return InputType.TYPE_CLASS_NUMBER == editText.getInputType() ? CharUtils.extractDigits(editText.getText().toString()) : editText.getText().toString();
    }


    TextWatcher accountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {

            if(!supportEmailAccount){

                final String text = s.toString();
                // In text-account mode the first character picks the type: typing '7' into an
                // empty field gives number input, 'a' gives text input, and emptying the field
                // returns to text.
                if (supportTextAccount) {
                    if (text.length() == 0) {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    if (1 == text.length()) {
                        if (Character.isDigit(text.charAt(0))) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                }

                if (InputType.TYPE_CLASS_NUMBER == editText.getInputType()) {
                    // Lengths count every character, including separators already inserted.
                    // Posting defers setText until the current edit and its watchers finish, and
                    // the caret then goes to the end.
                    if (text.length() == 4 || text.length() == 9) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                editText.setText(CharUtils.formatDigitsWithSpaces(text));
                                editText.setSelection(editText.getText().toString().length());
                            }
                        });
                    }
                }

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    class NumericLengthFilter extends InputFilter.LengthFilter {

        public NumericLengthFilter(int max) {
            super(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (InputType.TYPE_CLASS_NUMBER == editText.getInputType()) {
                return super.filter(source, start, end, dest, dstart, dend);
            }
            // A null result accepts the edit unchanged, so text input has no length cap.
            return null;
        }
    }

}
