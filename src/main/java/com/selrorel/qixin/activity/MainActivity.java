/*
 * Shows three tabs (service, store, mine) as fragments stacked in one content frame and switches
 * between them by hiding and showing, never replacing. onCreate registers the activity with
 * AppManager, binds the views and fragments, wires the tab listeners and commits the first
 * transaction, then requests runtime permissions and sets up push notifications. Later, onClick
 * turns a tab click into an index, swaps the visible fragment and redraws the tab icons. The same
 * index chooses the status bar text color in onResume.
 */
package com.selrorel.qixin.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.fragment.MineFragment;
import com.selrorel.qixin.fragment.ServiceFragment;
import com.selrorel.qixin.fragment.StoreFragment;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.PermissionUtils;
import com.selrorel.qixin.utils.PushUtil;
import com.selrorel.qixin.utils.Utils;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Tab picked by the last click: 0 service, 1 store, 2 mine. It stays 0 until the first click,
     * so onResume treats a fresh start as the service tab.
     */
    private int index;
    // 当前fragment的index
    private int currentTabIndex;
    /**
     * TAB and fragments are parallel arrays indexed by that same 0..2 tab number, so TAB[i] is the
     * button for fragments[i].
     */
    private LinearLayout[] TAB;
    private Fragment[] fragments;
    LinearLayout ll_device;
    LinearLayout ll_store;
    LinearLayout ll_mine;
    ImageView iv_device;
    TextView tv_device;
    ImageView iv_store;
    TextView tv_store;
    ImageView iv_mine;
    TextView tv_mine;
    ServiceFragment serviceFragment;
    MineFragment mineFragment;
    StoreFragment storeFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppManager.getAppManager().addActivity(this);
        initView();
        init();
        showCamera();
        PushUtil pushUtil = new PushUtil(this);
        pushUtil.setNotification();
    }

    private void initView() {
        ll_device = (LinearLayout) findViewById(R.id.ll_device);
        ll_store = (LinearLayout) findViewById(R.id.ll_store);
        ll_mine = (LinearLayout) findViewById(R.id.ll_mine);

        // After a recreation the fragment manager has already restored the fragments added before,
        // so those are taken up again by tag and new ones are made only on a first start.
        serviceFragment = (ServiceFragment) getSupportFragmentManager().findFragmentByTag("service");
        mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag("mine");
        storeFragment = (StoreFragment) getSupportFragmentManager().findFragmentByTag("store");
        // A null service fragment is taken to mean a first start, and then all three fragments are
        // created anew.
        if (serviceFragment == null) {
            serviceFragment = new ServiceFragment();
            mineFragment = new MineFragment();
            storeFragment = new StoreFragment();
        }
        // The array order (service, store, mine) follows the tab numbers, not the order the
        // fragments are added in init().
        fragments = new Fragment[]{serviceFragment, storeFragment, mineFragment};
        TAB = new LinearLayout[3];
        TAB[0] = (LinearLayout) findViewById(R.id.ll_device);
        TAB[1] = (LinearLayout) findViewById(R.id.ll_store);
        TAB[2] = (LinearLayout) findViewById(R.id.ll_mine);
        iv_device = (ImageView) findViewById(R.id.iv_device);
        tv_device = (TextView) findViewById(R.id.tv_device);
        iv_store = (ImageView) findViewById(R.id.iv_store);
        tv_store = (TextView) findViewById(R.id.tv_store);
        iv_mine = (ImageView) findViewById(R.id.iv_mine);
        tv_mine = (TextView) findViewById(R.id.tv_mine);

    }

    private void init() {

        ll_device.setOnClickListener(this);
        ll_store.setOnClickListener(this);
        ll_mine.setOnClickListener(this);

        // The TAB entries are the same views as ll_device, ll_store and ll_mine, so these calls
        // set the same listener a second time.
        TAB[0].setOnClickListener(this);
        TAB[1].setOnClickListener(this);
        TAB[2].setOnClickListener(this);
        // All three fragments are added once here (a recreation finds them already added) and
        // only the service tab is shown. currentTabIndex starts at 0, which matches that shown
        // fragment, so later tab switches only hide and show fragments. The isAdded() check below
        // normally finds the fragment already attached.
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        if (!serviceFragment.isAdded()) {
            trx.add(R.id.content_frame, serviceFragment, "service")
                    .add(R.id.content_frame, mineFragment, "mine")
                    .add(R.id.content_frame, storeFragment, "store");
        }
        trx.hide(mineFragment).hide(storeFragment).show(serviceFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mine tab uses setStatusTextColor(false) and the other tabs use true, as onClick
        // does. Coming back to the activity therefore restores the color for whichever tab is
        // shown.
        if (2 == index) {
            Utils.setStatusTextColor(false, this);
        } else {
            Utils.setStatusTextColor(true, this);
        }
        // The mine fragment is refreshed on every resume, whatever tab is shown. mineFragment is
        // always set by initView before this runs.
        mineFragment.initPersonInfos();
    }

    @Override
    public void onClick(View v) {
        // A click on any other view leaves index unchanged, so no transaction happens below and
        // only the icons are redrawn.
        switch (v.getId()) {
            case R.id.ll_device:
                index = 0;
                Utils.setStatusTextColor(true, this);
                break;
            case R.id.ll_store:
                index = 1;
                Utils.setStatusTextColor(true, this);
                break;
            case R.id.ll_mine:
                index = 2;
                Utils.setStatusTextColor(false, this);
                mineFragment.initPersonInfos();
                break;
            default:
                break;
        }
        // For example, on the service tab (0), a click on store makes index 1: fragments[0] is
        // hidden, fragments[1] is shown and currentTabIndex becomes 1. Clicking the current tab
        // again skips the transaction.
        if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.content_frame, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        currentTabIndex = index;
        setImage(currentTabIndex);

    }

    /**
     * Highlights the chosen tab's icon and label with the selected drawable and text_rad color,
     * and resets the other two to their plain icon and text_h. An index outside 0..2 changes
     * nothing.
     */
    private void setImage(int index) {
        switch (index) {
            case 0:
                iv_device.setBackgroundResource(R.mipmap.icon_equipment_selected);
                tv_device.setTextColor(getResources().getColor(R.color.text_rad));

                iv_store.setBackgroundResource(R.mipmap.icon_store);
                tv_store.setTextColor(getResources().getColor(R.color.text_h));
                iv_mine.setBackgroundResource(R.mipmap.icon_mine);
                tv_mine.setTextColor(getResources().getColor(R.color.text_h));
                break;
            case 1:
                iv_device.setBackgroundResource(R.mipmap.icon_shebei);
                tv_device.setTextColor(getResources().getColor(R.color.text_h));

                iv_store.setBackgroundResource(R.mipmap.icon_store_rad);
                tv_store.setTextColor(getResources().getColor(R.color.text_rad));
                iv_mine.setBackgroundResource(R.mipmap.icon_mine);
                tv_mine.setTextColor(getResources().getColor(R.color.text_h));
                break;
            case 2:
                iv_device.setBackgroundResource(R.mipmap.icon_shebei);
                tv_device.setTextColor(getResources().getColor(R.color.text_h));

                iv_store.setBackgroundResource(R.mipmap.icon_store);
                tv_store.setTextColor(getResources().getColor(R.color.text_h));
                iv_mine.setBackgroundResource(R.mipmap.icon_mine_select);
                tv_mine.setTextColor(getResources().getColor(R.color.text_rad));
                break;
            default:
                break;

        }


    }

    /**
     * Callback for permission grants. It does nothing, but the same instance is passed both when
     * requesting and when handling the result.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }
    };

    public void showCamera() {
        // 进行运行时权限处理
        PermissionUtils.requestMultiPermissions(this, mPermissionGrant);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the system's permission result to PermissionUtils with the same callback used for
        // the request.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back makes AppManager exit with this activity and finishes it, and the event is still
        // passed on to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//点击的是返回键
            AppManager.getAppManager().AppExit(this);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
