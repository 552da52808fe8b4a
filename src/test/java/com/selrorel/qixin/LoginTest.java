package com.selrorel.qixin;

import android.content.Intent;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.LoginActivity;
import com.selrorel.qixin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    @Test
    public void rightPasswordOpensMainScreen() throws Exception {
        String userCode = account("13800000001", "pass01");
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().clear().commit();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.et_phone, "13800000001");
        type(a, R.id.et_pwd, "pass01");
        click(a, R.id.bt_login);
        waitFor(() -> shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
        assertEquals(userCode, com.selrorel.qixin.utils.SharedPreferencesUtils.getString(a, "usercode", ""));
    }
}
