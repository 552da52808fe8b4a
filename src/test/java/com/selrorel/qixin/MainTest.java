/*
 * Robolectric tests of the main screen. Each tab must show only its own fragment and light only
 * its own icon, both as first built and after the activity is recreated. Permissions not yet
 * granted must be requested at launch. One back press must finish the login screen as well as the
 * main one.
 */
package com.selrorel.qixin;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.LoginActivity;
import com.selrorel.qixin.activity.MainActivity;
import com.selrorel.qixin.fragment.MineFragment;
import com.selrorel.qixin.fragment.ServiceFragment;
import com.selrorel.qixin.fragment.StoreFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {
    @Test
    public void tabsShowTheirFragmentAndLightTheirIcon() throws Exception {
        account("13800080011", "pw0811");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // These arrays are parallel with lit and shown below. Index t pairs a tab's clickable row,
        // its icon view, the drawable that icon shows when lit, and the fragment class that must
        // then be visible.
        int[] tabs = {R.id.ll_store, R.id.ll_mine, R.id.ll_device}, icons = {R.id.iv_store, R.id.iv_mine, R.id.iv_device};
        int[] lit = {R.mipmap.icon_store_rad, R.mipmap.icon_mine_select, R.mipmap.icon_equipment_selected};
        Class<?>[] shown = {StoreFragment.class, MineFragment.class, ServiceFragment.class};
        // Round 0 checks the screen as first built. Round 1 repeats every check on a recreated
        // activity, left on the mine tab. The size check below then proves that restored fragments
        // are not added a second time.
        for (int round = 0; round < 2; round++) {
            if (round == 1) { // again on the screen recreated (as after a rotation) with the mine tab open
                click(c.get(), R.id.ll_mine);
                c.recreate();
            }
            // c.get() is read again after recreate because recreation replaces the activity
            // instance, and checks on the old one would prove nothing.
            MainActivity a = c.get();
            for (int t = 0; t < 3; t++) {
                click(a, tabs[t]);
                // The condition holds once executePendingTransactions finds nothing left to run,
                // so visibility is only read after the tab switch has been applied.
                waitFor(() -> !a.getSupportFragmentManager().executePendingTransactions());
                assertEquals(3, a.getSupportFragmentManager().getFragments().size());
                for (Fragment f : a.getSupportFragmentManager().getFragments()) assertEquals(f.getClass() == shown[t], f.isVisible());
                for (int i = 0; i < 3; i++) {
                    // getCreatedFromResId gives the resource the icon's background was loaded
                    // from. For t = 1 (mine), iv_mine must match icon_mine_select and the other
                    // two icons must not match their lit drawables.
                    int res = shadowOf(((ImageView) a.findViewById(icons[i])).getBackground()).getCreatedFromResId();
                    assertEquals(i == t, res == lit[i]);
                }
            }
        }
    }

    @Test
    public void missingPermissionsRequestedAtStart() {
        // Camera is granted up front, so the last request must list exactly the other two
        // permissions, in this order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, r.requestedPermissions);
    }

    @Test
    public void backFinishesEveryActivity() throws Exception {
        account("13800080012", "pw0812");
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A single back key-down on the main screen must finish the earlier login activity too,
        // not just the top one.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(l.isFinishing() && a.isFinishing());
    }
}
