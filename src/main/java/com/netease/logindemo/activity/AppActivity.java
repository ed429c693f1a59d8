package com.netease.logindemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.netease.logindemo.R;

/**
 * The screen shown once logged in. From here the user opens password management (and logout).
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
    }

    public void passwdManage(View view) {
        startActivity(new Intent(this, PasswdManageActivity.class));
    }
}
