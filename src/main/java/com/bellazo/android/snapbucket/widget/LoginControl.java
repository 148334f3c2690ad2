package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bellazo.android.commons.Host;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.LoginActivity;

/**
 * A notice control whose button opens the login screen, with its default button text taken from a
 * string resource.
 */
public class LoginControl extends NoticeControl implements View.OnClickListener {
    public LoginControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LoginControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginControl(Context context) {
        super(context);
    }

    public void onClick(View view) {
        LoginActivity.startActivity(this.getContext());
    }

    @Override
    protected String getDefaultButtonText() {
        return Host.getString(R.string.login_control_login_b_text);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        this.getNoticeButton().setOnClickListener(this);
    }
}
