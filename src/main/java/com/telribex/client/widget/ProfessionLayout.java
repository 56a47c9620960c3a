/*
 * Horizontal control bar that inflates its buttons, sends each click to the player service as a
 * numeric message code, and mirrors player state pushed back through the presenter. It registers
 * with the presenter singleton during construction and unregisters on detach, so updates reach it
 * only from creation until it is detached. Picture-quality choices live in a pop-up list whose
 * entries are ordered so each index matches the profile number used by the click codes and by
 * setProfileView.
 */
package com.telribex.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.telribex.client.api.TelriBexConst;
import com.telribex.client.player.AcsPlayerService;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfessionLayout extends LinearLayout implements ControlViewListener {

    private View contentView;
    private Button exitButton;
    private TextView profileButton;
    private ImageView muteButton;
    private ImageView switchButton;
    private TextView pingText;
    private ImageView shareButton;
    private ViewGroup profileList;
    /**
     * Order matters: indices 0 to 3 are auto, speed, normal and high, matching the profile value
     * sent on click and the index that setProfileView highlights.
     */
    private List profileTexts = new ArrayList<TextView>();
    private ImageView controlListButton;


    public ProfessionLayout(Context context) {
        this(context, null);
    }

    public ProfessionLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfessionLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        contentView = View.inflate(context, R.layout.view_profession, this);

        exitButton = contentView.findViewById(R.id.pm_btn_exit);
        profileButton = contentView.findViewById(R.id.pm_btn_profile);
        muteButton = contentView.findViewById(R.id.pm_btn_mute);
        switchButton = contentView.findViewById(R.id.pm_btn_switch);
        pingText = contentView.findViewById(R.id.pm_tv_ping);
        shareButton = contentView.findViewById(R.id.pm_btn_share);
        profileList = contentView.findViewById(R.id.pm_vg_profile_list);
        controlListButton = contentView.findViewById(R.id.pm_btn_control_list);
        controlListButton.setVisibility(GONE);
        profileTexts.clear();
        profileTexts.add(contentView.findViewById(R.id.pm_tv_prof_auto));
        profileTexts.add(contentView.findViewById(R.id.pm_tv_prof_speed));
        profileTexts.add(contentView.findViewById(R.id.pm_tv_prof_normal));
        profileTexts.add(contentView.findViewById(R.id.pm_tv_prof_high));
        setClickListeners();

        // Paired with the removal in onDetachedFromWindow; without it the singleton would keep
        // this view and keep calling it after it leaves the screen. Registration happens only
        // here, so a view that is detached and then attached again no longer receives updates.
        ControlViewPresenter.getInstance().addListener(this);
    }

    private void setClickListeners() {
        exitButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        profileList.setOnClickListener(this);
        Iterator<TextView> iterator = profileTexts.iterator();
        TextView textView;
        while (iterator.hasNext()) {
            textView = iterator.next();
            textView.setOnClickListener(this);
        }
    }

    private void toggleProfileList() {
        // isShown also requires every ancestor to be visible; bringToFront moves the list last
        // among its siblings so it draws over the other buttons.
        if (!profileList.isShown()) {
            profileList.setVisibility(VISIBLE);
            profileList.bringToFront();
        } else {
            profileList.setVisibility(GONE);
        }
    }

    /**
     * Applies to the profile, mute, share and switch buttons only; the exit button is left
     * untouched whatever the controls state.
     */
    private void setControlsEnabled(boolean enabled) {
        PlayerUtils.setViewEnabled(enabled, profileButton);
        PlayerUtils.setViewEnabled(enabled, muteButton);
        PlayerUtils.setViewEnabled(enabled, shareButton);
        PlayerUtils.setViewEnabled(enabled, switchButton);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ControlViewPresenter.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Stays null for the profile, mute and control-list branches and for unknown ids;
        // trackEvent is still called once per click with whatever value remains.
        String trace = null;
        if (id == R.id.pm_btn_profile) {
            toggleProfileList();
        } else if (id == R.id.pm_btn_exit) {
            trace = "player_trace_click_exit";
            AcsPlayerService.getInstance().postMessageCode(5000, null);
        } else if (id == R.id.pm_btn_mute) {
            AcsPlayerService.getInstance().postMessageCode(5001, null);
        } else if (id == R.id.pm_btn_switch) {
            trace = "player_trace_switch_mod_default";
            AcsPlayerService.getInstance().postMessageCode(5002, 0);
        } else if (id == R.id.pm_btn_share) {
            trace = "player_trace_click_share";
            AcsPlayerService.getInstance().postMessageCode(5003, TelriBexConst.CLOUD_PHONE_MENU_SHARE);
        } else if (id == R.id.pm_tv_prof_high) {
            trace = "player_trace_switch_profile_high";
            // The argument of message 5008 equals the index of the tapped entry in profileTexts,
            // from 3 for high down to 0 for auto.
            AcsPlayerService.getInstance().postMessageCode(5008, 3);
        } else if (id == R.id.pm_tv_prof_normal) {
            trace = "player_trace_switch_profile_normal";
            AcsPlayerService.getInstance().postMessageCode(5008, 2);
        } else if (id == R.id.pm_tv_prof_speed) {
            trace = "player_trace_switch_profile_speed";
            AcsPlayerService.getInstance().postMessageCode(5008, 1);
        } else if (id == R.id.pm_tv_prof_auto) {
            trace = "player_trace_switch_profile_auto";
            AcsPlayerService.getInstance().postMessageCode(5008, 0);
        } else if (id == R.id.pm_btn_control_list) {
            AcsPlayerService.getInstance().postMessageCode(5003, TelriBexConst.CLOUD_PHONE_MENU_CONTROL_LIST);
        }
        PlayerUtils.trackEvent(trace);
    }

    /**
     * @param profile 0：自动，1：流畅，2：均衡，3：高清
     */
    public void setProfileView(int profile) {
        // The pop-up list is closed before the range check, so even an out-of-range profile hides
        // it without changing anything else.
        if (profileList.getVisibility() == VISIBLE) {
            profileList.setVisibility(GONE);
        }
        if (profile < 0 || profile > 3) {
            return;
        }
        int count = profileTexts.size();
        TextView textView;
        // Example profile 2: the normal entry at index 2 gets the selected text colour and keeps
        // its background, while indices 0, 1 and 3 are reset to white text and the normal
        // background.
        for (int i = 0; i < count; ++i) {
            textView = (TextView) profileTexts.get(i);
            if (textView == null) {
                continue;
            }
            if (i == profile) {
                textView.setTextColor(getResources().getColor(R.color.color_btn_selected));
                continue;
            }
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundResource(R.drawable.shape_btn_normal);
        }

        // Indexes the profile string array directly, so the array must hold an entry for each
        // value from 0 to 3; the down-sign string is appended to form the button label.
        String profileText = getResources().getStringArray(R.array.profile)[profile];
        profileText = profileText + getResources().getString(R.string.down_sign);
        profileButton.setText(profileText);
    }


    @Override
    public void setMuteView(boolean micMute) {
        // Selected state means not muted: micMute true clears the selection, and false sets it.
        muteButton.setSelected(!micMute);
    }

    /**
     * @param signalStatus 信号状态字符串
     * @param ping         信号延迟值
     * @param isLagging    是否卡顿
     */
    @Override
    public void updateSignal(String signalStatus, String ping, boolean isLagging) {
        // The lag flag picks the left compound drawable, either the bad or the good signal icon,
        // and the ping text replaces the label.
        if (isLagging) {
            pingText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signal_bad, 0, 0, 0);
        } else {
            pingText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.signal_good, 0, 0, 0);
        }
        pingText.setText(ping);
    }

    @Override
    public void onControlsToggled(boolean controlsShown) {
        setControlsEnabled(controlsShown);
    }

    @Override
    public void onOrientationChange(int orientation) {

    }

    @Override
    public void hide() {
        // GONE hides the whole bar and also gives up its layout space.
        setVisibility(View.GONE);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }
}
