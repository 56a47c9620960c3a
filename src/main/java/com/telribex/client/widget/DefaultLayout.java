/*
 * Player control overlay made of two parts: a root layer that dims and catches taps while the menu
 * is open, and a menu inflated into menuContainer for the current orientation. Menu taps become
 * numbered messages posted to AcsPlayerService, plus a trace event passed to
 * PlayerUtils.trackEvent. The view registers with the shared ControlViewPresenter when
 * constructed, unregisters on detach, and receives the ControlViewListener callbacks for mute,
 * signal, orientation and show/hide. Each orientation change rebuilds the menu views, so every
 * field bound to them is replaced and their state is restored from saved values.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telribex.client.api.TelriBexConst;
import com.telribex.client.player.AcsPlayerService;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放器控制层
 */
public class DefaultLayout extends RelativeLayout implements ControlViewListener {

    /**
     * These menu fields, like menuRoot, point into menuView. bindViews rebinds them each time
     * onOrientationChange inflates a new menu, so references to the old views go stale.
     */
    private TextView pingView;
    private TextView muteView;
    private TextView switchView;
    private TextView systemView;
    private TextView navigationView;
    private TextView authView;
    private TextView audienceView;
    private TextView shareView;
    private TextView uploadView;
    private Button exitButton;

    private ViewGroup menuRoot;
    private LinearLayout menuContainer;
    private ViewGroup rootView;

    private View menuView;
    private TextView debugTrigger;

    private int menuLayoutId = R.layout.view_default_menu_port;
    /**
     * 分辨率
     */
    private List<TextView> profileViews = new ArrayList<>();
    /**
     * Index into profileViews, -1 until a profile is set. It is kept across menu rebuilds so the
     * highlight can be restored.
     */
    private int selectedProfile = -1;


    public DefaultLayout(Context context) {
        this(context, null);
    }

    public DefaultLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 初始化视图.
     */
    private void initView(Context context) {
        // inflate attaches view_default under this layout and returns this view itself, so the
        // lookups search the new children.
        View root = inflate(context, R.layout.view_default, this);
        rootView = root.findViewById(R.id.dm_root);
        menuContainer = root.findViewById(R.id.menu_container);

        applyOrientation();

        ControlViewPresenter.getInstance().addListener(this);
    }


    /**
     * Builds the first menu, always treating the orientation as portrait whatever the actual
     * configuration.
     */
    private void applyOrientation() {
        onOrientationChange(Configuration.ORIENTATION_PORTRAIT);
    }


    /**
     * Requires menuView to be inflated, since findMenuView reads from it. The menu's open or
     * closed state survives a rebuild because setMenuVisible leaves rootView clickable only while
     * the menu is shown.
     */
    private void bindViews() {

        menuRoot = (ViewGroup) findMenuView(R.id.dm_menu_root);
        pingView = (TextView) findMenuView(R.id.dm_tv_ping);
        switchView = (TextView) findMenuView(R.id.dm_tv_switch);
        muteView = (TextView) findMenuView(R.id.dm_tv_mute);
        systemView = (TextView) findMenuView(R.id.dm_tv_sys);
        navigationView = (TextView) findMenuView(R.id.dm_tv_navigation);
        authView = (TextView) findMenuView(R.id.dm_tv_auth);
        audienceView = (TextView) findMenuView(R.id.dm_tv_audience);
        exitButton = (Button) findMenuView(R.id.dm_btn_exit);
        shareView = (TextView) findMenuView(R.id.dm_tv_share);
        uploadView = (TextView) findMenuView(R.id.dm_tv_upload);

        profileViews.clear();
        // Added in index order 0 auto, 1 speed, 2 normal, 3 high. This matches the values onClick
        // posts with 5008 and the indexes setProfileView highlights.
        profileViews.add((TextView) findMenuView(R.id.dm_tv_prof_auto));
        profileViews.add((TextView) findMenuView(R.id.dm_tv_prof_speed));
        profileViews.add((TextView) findMenuView(R.id.dm_tv_prof_normal));
        profileViews.add((TextView) findMenuView(R.id.dm_tv_prof_high));

        // setOnClickListener makes rootView clickable and setMenuVisible(false) clears that, so
        // clickable here means the menu was open.
        menuRoot.setVisibility(rootView.isClickable() ? View.VISIBLE : View.GONE);

        navigationView.setSelected(PlayerUtils.isNavigationEnabled(getContext()));

        menuRoot.setOnClickListener(this);
        switchView.setOnClickListener(this);
        muteView.setOnClickListener(this);
        systemView.setOnClickListener(this);
        navigationView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        uploadView.setOnClickListener(this);
        authView.setOnClickListener(this);
        audienceView.setOnClickListener(this);

        for (TextView v : profileViews) v.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ControlViewPresenter.getInstance().removeListener(this);
    }

    /**
     * Searches only the current menu, so it returns null for ids that layout lacks.
     */
    public View findMenuView(int id) {
        return menuView.findViewById(id);
    }

    public TextView getDebugTrigger() {
        return debugTrigger;
    }

    @Override
    public void setMuteView(boolean isMute) {
        // The mute view is selected when sound is on, that is when isMute is false.
        muteView.setSelected(!isMute);
    }

    @Override
    public void onControlsToggled(boolean sos) {
    }

    @Override
    public void updateSignal(String signalLevel, String signalText,boolean sos) {
        // sos picks the bad-signal icon and otherwise the good one; the text is shown as given.
        if(sos){
            pingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signal_bad, 0, 0, 0);
        }else{
            pingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signal_good, 0, 0, 0);
        }

        pingView.setText(signalText);
    }

    @Override
    public void onOrientationChange(int orientation) {
        // Any orientation other than portrait uses the landscape menu. If the layout has a
        // rotation container, it is set to 270 degrees for every defined orientation, portrait
        // included.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            menuLayoutId = R.layout.view_default_menu_port;
        } else {
            menuLayoutId = R.layout.view_default_menu_land;
        }

        // The old menu is removed before inflating, so only one menu sits in the container.
        menuContainer.removeAllViews();
        menuView = View.inflate(getContext(), menuLayoutId, null);

        RotationLayout rotationLayout = menuView.findViewById(R.id.rotation_container);
        if (rotationLayout != null) {
            if (orientation != Configuration.ORIENTATION_UNDEFINED) {
                rotationLayout.setAngle(270);
            }
        }

        menuContainer.addView(menuView);
        debugTrigger = menuView.findViewById(R.id.debugTrigger);

        // Rebinding comes before restoring state, because setProfileView and setMuteView act on
        // the freshly bound views.
        bindViews();
        setProfileView(selectedProfile);
        setMuteView(PlayerUtils.getMute(getContext()));
    }

    @Override
    public void hide() {
        // hide makes the root layer visible and collapses the menu; show, below, removes the root
        // layer with GONE.
        rootView.setVisibility(VISIBLE);
        setMenuVisible(false);
    }

    @Override
    public void show() {
        rootView.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // event stays null for root and mute taps and is still passed to trackEvent at the end.
        int id = v.getId();
        String event = null;

        if (id == R.id.dm_root) {
            // The root is clickable only while the menu is open, so a tap on it closes the menu.
            if (menuRoot.isShown()) setMenuVisible(false);
        } else if (id == R.id.dm_tv_switch) {
            event = "player_trace_switch_mode_professional";
            AcsPlayerService.getInstance().postMessageCode(5002, 1);
            AcsPlayerService.getInstance().postMessageCode(5003, TelriBexConst.CLOUD_PHONE_MENU_SWITCH_MOD_PRO);
        } else if (id == R.id.dm_tv_mute) {
            AcsPlayerService.getInstance().postMessageCode(5001, null);
        }

        else if (id == R.id.dm_tv_sys) {
            event = "player_trace_click_reboot";
            setMenuVisible(false);
            AcsPlayerService.getInstance().postMessageCode(5005, null);
        }

        else if (id == R.id.dm_tv_navigation) {
            // Shows the inverse of the stored setting and posts it with 5014.
            boolean navigation = !PlayerUtils.isNavigationEnabled(getContext());
            navigationView.setSelected(navigation);
            AcsPlayerService.getInstance().postMessageCode(5014, navigation);
            event = "player_trace_click_navigation";
        }
        else if (id == R.id.dm_tv_auth) {
            event = "player_trace_click_show_auth";
            AcsPlayerService.getInstance().postMessageCode(5006, null);
        }
        else if (id == R.id.dm_tv_audience) {
            event = "player_trace_click_show_audience";
            AcsPlayerService.getInstance().postMessageCode(5007, null);
        }

        else if (id == R.id.dm_btn_exit) {
            event = "player_trace_click_exit";
            AcsPlayerService.getInstance().postMessageCode(5000, null);
        }

        else if (id == R.id.dm_tv_share) {
            event = "player_trace_click_share";
            AcsPlayerService.getInstance().postMessageCode(5003, TelriBexConst.CLOUD_PHONE_MENU_SHARE);
        }

        else if (id == R.id.dm_tv_upload) {
            event = "player_trace_click_upload";
            AcsPlayerService.getInstance().postMessageCode(5003, TelriBexConst.CLOUD_PHONE_MENU_UPLOAD);
        }

        else if (id == R.id.dm_tv_prof_high) {
            event = "player_trace_switch_profile_high";
            AcsPlayerService.getInstance().postMessageCode(5008, 3);
        } else if (id == R.id.dm_tv_prof_normal) {
            event = "player_trace_switch_profile_normal";
            AcsPlayerService.getInstance().postMessageCode(5008, 2);
        } else if (id == R.id.dm_tv_prof_speed) {
            event = "player_trace_switch_profile_speed";
            AcsPlayerService.getInstance().postMessageCode(5008, 1);
        } else if (id == R.id.dm_tv_prof_auto) {
            event = "player_trace_switch_profile_auto";
            AcsPlayerService.getInstance().postMessageCode(5008, 0);
        }
        PlayerUtils.trackEvent(event);
    }


    /**
     * Opening gives the root a translucent grey background and makes it listen for taps, so a tap
     * outside the menu reaches onClick and closes it. Closing makes the background transparent and
     * the root unclickable.
     */
    public void setMenuVisible(boolean visible) {
        if (visible) {
            menuRoot.setVisibility(VISIBLE);
            rootView.setBackgroundColor(Color.parseColor("#bfc7c7c7"));
            rootView.setOnClickListener(this);

        } else {
            menuRoot.setVisibility(GONE);
            rootView.setBackgroundColor(getResources().getColor(R.color.transparent));
            rootView.setClickable(false);
        }
    }

    public void setProfileView(int profile) {
        // Values outside 0 to 3 are ignored and change neither the stored selection nor any
        // background, so the initial -1 leaves the layout's own backgrounds. Entries missing from
        // the menu layout are null and skipped.
        if (profile < 0 || profile > 3) return;
        selectedProfile = profile;
        int size = profileViews.size();
        for (int i = 0; i < size; i++) {
            TextView v = profileViews.get(i);
            if(v!=null) {
                if (i == profile) {
                    v.setBackgroundResource(R.drawable.shape_btn_mute);
                } else {
                    v.setBackgroundResource(R.drawable.shape_btn_normal);
                }
            }
        }
    }

}
