/*
 * First step of SMS login. It reads the phone number, checks it with TypeValidateUtil, and passes
 * it to MobileLoginStepTwoActivity under the "phoneNum" extra. On failure it shows a toast that
 * separates empty input from a malformed number.
 */
package com.netease.logindemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.logindemo.R;
import com.netease.logindemo.util.TypeValidateUtil;

public class MobileLoginStepOneActivity extends Activity {
    EditText tx_phoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_login_step_one);
        initVies();
    }

    private void initVies(){
        tx_phoneNum= (EditText) findViewById(R.id.phone_num);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void startStepTwo(View view){
        String phoneNum=tx_phoneNum.getText().toString();
        if(TypeValidateUtil.isMobileNum(phoneNum)){
            Intent intent=new Intent(this, MobileLoginStepTwoActivity.class);
            Bundle bundle=new Bundle();
            // Step two reads this exact key from the extras in onCreate, so the two keys must
            // match.
            bundle.putString("phoneNum",phoneNum);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if(phoneNum.length()==0){
            Toast.makeText(this,R.string.tip_type_phone_num_null_err,Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,R.string.tip_type_phone_num_err,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The up arrow enabled in initVies simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
