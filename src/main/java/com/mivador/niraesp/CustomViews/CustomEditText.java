/*
 * Text field that can strip input down to ASCII letters, digits and underscores, and that reports
 * when its text reaches a length limit or becomes empty. A single TextWatcher, registered in the
 * constructor, does all the work after each edit: first the optional login filter, then the length
 * check. Two boolean latches make each callback fire once per arrival at a boundary instead of on
 * every keystroke. Setters configure the filter, the limit, the alert icon and the listeners, and
 * they can be called at any time.
 */
package com.mivador.niraesp.CustomViews;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivador.niraesp.R;

public class CustomEditText extends EditText{

    public CustomEditText(Context context,AttributeSet attributeSet)
    {
        super(context,attributeSet);
        // Field initializers have already run at this point, so both watcher and editText are set
        // before the listener is attached.
        this.addTextChangedListener(watcher);
    }

    private OnMaxReach onMaxReach;
    private OnMinReach onMinReach;
    private boolean isLoginFilter=false;
    /**
     * Without a call to setMaxLength this is only the threshold for the alert and callback; no
     * LengthFilter is installed, so longer text can still be entered.
     */
    private int maxLength=256;
    /**
     * Latches that are true while the text sits at the max or the empty boundary, so that each
     * callback fires once per arrival.
     */
    private boolean isReachMax=false;
    private boolean isReachMin=false;
    private View.OnClickListener listener;
    TextWatcher watcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s,int start,int count,int after){

        }
        @Override
        public void onTextChanged(CharSequence s,int start,int before,int count){

        }
        @Override
        public void afterTextChanged(Editable s){
            if (isLoginFilter) {
                String str=LoginFilter(editText.getText().toString());
                if (str!=null) {
                    // setText would trigger afterTextChanged again, so the watcher is detached
                    // while the filtered text is written back.
                    editText.removeTextChangedListener(this);
                    editText.setText(str);
                    // Moves the caret to the end, because setText would otherwise reset it.
                    editText.setSelection(str.length());
                    editText.addTextChangedListener(this);
                }
            }
            // With maxLength 10, typing the 10th character enters this branch; once setMaxLength
            // has installed its LengthFilter, the length can equal the limit but not exceed it.
            if (editText.getText().toString().length()>=maxLength) {

                if (isWarningEnable) {
                    editText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            editText.getResources().getDrawable(R.drawable.image_alert),
                            null);
                }
                // Clearing isReachMin here means that emptying the field later fires onMinReach
                // again.
                if (onMaxReach!=null && !isReachMax) {
                    isReachMax=true;
                    onMaxReach.onMaxReach();
                    isReachMin=false;
                }

            }else {
                // The alert icon is removed here whether or not warnings are enabled.
                if (editText.getText().toString().length()==0)
                {
                    editText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);

                    if (onMinReach!=null && !isReachMin) {
                        isReachMin=true;
                        onMinReach.onMinReach();
                        isReachMax=false;
                    }
                }else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null);
                    // Text between the two bounds re-arms both callbacks.
                    isReachMax=false;
                    isReachMin=false;
                }
            }
        }
    };

    private EditText editText=this;
    private boolean isWarningEnable=true;

    public interface OnMaxReach{
        public void onMaxReach();
    }
    public interface OnMinReach{
        public void onMinReach();
    }

    public void setLoginFilterEnabled(boolean isLoginFilter){
        this.isLoginFilter=isLoginFilter;
    }



    public void setMaxLength(int maxLength){
        this.maxLength=maxLength;
        // setFilters replaces the entire filter array, so any filters set earlier are dropped.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setOnMaxReach(OnMaxReach onMaxReach){
        this.onMaxReach=onMaxReach;
    }

    public void setOnMinReach(OnMinReach onMinReach){
        this.onMinReach=onMinReach;
    }

    public void setWarningEnable(boolean isEnable){
        this.isWarningEnable=isEnable;
    }

    private void setFocus(){
        InputMethodManager inputMethodManager=(InputMethodManager)
                this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(this,InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener){
        this.listener=onClickListener;
        super.setOnClickListener(onClickListener);
    }

    // Keeps only letters, digits and '_'; returns null when nothing was removed
    private static String LoginFilter(String source)
    {
        String back="";
        for (int i=0;i<source.length();i++){
            if (source.charAt(i)>='a' && source.charAt(i)<='z'){
                back+=source.charAt(i);
            }
            if (source.charAt(i)>='A' && source.charAt(i)<='Z'){
                back+=source.charAt(i);
            }
            if (source.charAt(i)>='0' && source.charAt(i)<='9'){
                back+=source.charAt(i);
            }
            if (source.charAt(i)=='_')
            {
                back+=source.charAt(i);
            }
        }
        // For "ab-c" the result is "abc" and the field is rewritten; for "abc" nothing was
        // removed, so null tells the caller to skip the rewrite.
        if (source.equals(back)){
            back=null;
        }

        return back;
    }

    public boolean isWarningEnable() {
        return isWarningEnable;
    }
}
