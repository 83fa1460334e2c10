/*
 * Login screen that sends the phone number and password through Requestor as a GsonRequest. On
 * success it stores the returned user_token in the "tv" preferences and opens MainActivity. When a
 * token already exists it goes straight on without building any UI. isRequesting keeps to one
 * request at a time, and an err of "100" is reported as wrong credentials.
 */
package evtaro.wqyt.com.nkjgshow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import evtaro.wqyt.com.nkjgshow.request.GsonRequest;
import evtaro.wqyt.com.nkjgshow.request.Requestor;

public class LoginActivity extends Activity implements TextView.OnEditorActionListener {

    /**
     * Account type values; DetailsActivity compares the stored "type" against them.
     */
    public static final int WEIXIN_SHOPPING = 1;
    public static final int PERSON_SHOPPING = 2;
    private ProgressDialog mLoadingDialog;
    private boolean isRequesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("tv", MODE_PRIVATE);
        // On this path the layout and mLoadingDialog are never created, and toMainActivity
        // finishes the activity.
        if (prefs.getString("token", "").length() > 0) {
            toMainActivity();
        } else {
            setContentView(R.layout.activity_login);
            ((EditText) findViewById(R.id.et_passwd)).setOnEditorActionListener(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setMessage("正在加载。。。");
        }
    }

    public void onLoginClick(View view) {
        String phone = ((EditText) findViewById(R.id.et_phone)).getText().toString();
        String password = ((EditText) findViewById(R.id.et_passwd)).getText().toString();
        // With either field empty, nothing happens and no message is shown.
        if ((phone.length() == 0) || (password.length() == 0)){
            return;
        }
        doLogin(phone,password);
    }

    public void doLogin(String phone, final String passwd) {
        // Cleared again in both the success and the error callbacks.
        if (isRequesting) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("tel", phone);
        param.put("password", passwd);
        String url = "https://api.shop.example/api/factorygoods/tv_login";
        System.out.println("url: " + url);
        System.out.println("phone: " + phone);
        GsonRequest<LoginObject> request = new GsonRequest<>(
                url, LoginObject.class,
                param,
                new Response.Listener<LoginObject>() {
                    @Override
                    public void onResponse(LoginObject response) {
                        mLoadingDialog.dismiss();
                        isRequesting = false;
                        // Only "100" counts as a failure; any other err value, null included,
                        // stores the token.
                        if ("100".equals(response.err)) {
                            Toast.makeText(LoginActivity.this, "用户名或密码错误！",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // commit writes synchronously, so the token is saved before
                            // MainActivity starts.
                            getSharedPreferences("tv", MODE_PRIVATE)
                                    .edit()
                                    .putString("token", response.userToken)
                                    .commit();
                            toMainActivity();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoadingDialog.dismiss();
                isRequesting = false;
                Log.v("LoginActivity", error.toString());
                Toast.makeText(LoginActivity.this, "网络错误！",
                        Toast.LENGTH_SHORT).show();
            }
        }
        );
        // The tag lets onDestroy cancel the request through clearRequest.
        request.setTag("LoginActivity");
        Requestor.getInstance(this).addRequest(request);
        // Dialog and flag are set after queueing; Volley delivers its callbacks later on the main
        // thread, which dismisses and resets them.
        mLoadingDialog.show();
        isRequesting = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Requestor.getInstance(this).clearRequest("LoginActivity");
    }

    public void toMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key on the password field hides the keyboard and logs in, but only while the
        // input method is active. onLoginClick ignores its view, so null is fine.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager)
                    v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(
                        v.getApplicationWindowToken(), 0);
                onLoginClick(null);
            }
            return true;
        }
        return false;
    }

    /**
     * Gson maps the "user_token" field to userToken; err carries the server's error code.
     */
    public static class LoginObject {
        @SerializedName("user_token")
        public String userToken;
        public String err;
    }
}
