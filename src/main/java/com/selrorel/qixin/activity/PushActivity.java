/*
 * Hosts two tabs, an AlarmFragment and an OnOffFragment, in one container for the device whose
 * code arrives in the deviceCode intent extra. Both fragments are added at start with only the
 * alarm one shown. Tapping a tab header hides the current fragment, shows the chosen one and
 * restyles both headers.
 */
package com.selrorel.qixin.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.fragment.AlarmFragment;
import com.selrorel.qixin.fragment.OnOffFragment;
import com.selrorel.qixin.utils.AppManager;

public class PushActivity extends FragmentActivity implements View.OnClickListener{

    private Context context;

    ImageView iv_back;
    TextView tv_bj;
    TextView tv_jl;
    RelativeLayout fragment_container;
    AlarmFragment alarmFragment;
   OnOffFragment onoffFragment;
    /**
     * Indexed by tab: 0 is alarmFragment for tv_bj, 1 is onoffFragment for tv_jl; onClick relies
     * on this order.
     */
    private Fragment[] fragments;
    private int index;
    /**
     * Starts at 0, matching the alarm fragment that init() shows.
     */
    private int currentTabIndex;
    private String deviceCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init() adds both fragments afresh, so the saved ones are not restored on top of them
        super.onCreate(null);
        setContentView(R.layout.activity_push);
        AppManager.getAppManager().addActivity(this);
        context = this;
        // May be null if the starting intent carried no extra; getDeviceCode() returns it as is.
        deviceCode = getIntent().getStringExtra("deviceCode");
        initView();
        init();
    }

    private void initView() {

        iv_back=(ImageView)findViewById(R.id.iv_back);
        tv_bj=(TextView)findViewById(R.id.tv_bj);
        tv_jl=(TextView)findViewById(R.id.tv_jl);
        fragment_container=(RelativeLayout)findViewById(R.id.fragment_container);


        alarmFragment=new AlarmFragment();
        onoffFragment=new OnOffFragment();
        fragments=new Fragment[]{alarmFragment,onoffFragment};
    }

    private void init() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        tv_bj.setOnClickListener(this);
        tv_jl.setOnClickListener(this);

        // The hidden fragment is added now too, so later tab switches only toggle visibility.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container,alarmFragment)
                .add(R.id.fragment_container,onoffFragment)
                .hide(onoffFragment)
                .show(alarmFragment).commit();
    }

    public String getDeviceCode(){ return deviceCode;}

    @Override
    public void onClick(View v) {
        // A click from any other view leaves index unchanged, so nothing switches.
        switch (v.getId()) {
            case R.id.tv_bj:
                index = 0;
             break;
            case R.id.tv_jl:
                index = 1;
                break;
        }

        // swap the visible fragment only when the tab actually changes
        if(currentTabIndex != index){
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            // Both fragments are added in init(), so this add only runs for a fragment that is not
            // already attached.
            if(!fragments[index].isAdded()){
                trx.add(R.id.fragment_container,fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        // Restyling runs even when the tab did not change, so repeated taps on one tab are
        // harmless.
        currentTabIndex = index;
        setImage(currentTabIndex);

}

    /**
     * The selected header gets btn_bg3 with white text and the other btn_bg4 with text_rad; any
     * index other than 0 or 1 changes nothing.
     */
    private void setImage(int index) {
        switch (index){
            case 0:
                tv_bj.setBackgroundResource(R.drawable.btn_bg3);
                tv_bj.setTextColor(getResources().getColor(R.color.white));
                tv_jl.setBackgroundResource(R.drawable.btn_bg4);
                tv_jl.setTextColor(getResources().getColor(R.color.text_rad));
                break;
            case 1:
                tv_bj.setBackgroundResource(R.drawable.btn_bg4);
                tv_bj.setTextColor(getResources().getColor(R.color.text_rad));
                tv_jl.setBackgroundResource(R.drawable.btn_bg3);
                tv_jl.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }
}
