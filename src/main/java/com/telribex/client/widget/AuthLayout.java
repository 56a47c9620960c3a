/*
 * Shows the users listed in slot payloads as a row of avatar items in this layout and as a
 * matching list in a second LinearLayout, and lets an admin grant or revoke control per user.
 * Payloads arrive through postSlotMessage or postSlotMessageOld, which queue them on a main-looper
 * handler that then calls addUsers or addUsersOld. addUsers reads a "members" array and sends
 * payloads without one to the old path. Each path checks the admin entry's version, and once one
 * path renders it sets a latch that makes the other ignore later payloads. Rendering rebuilds both
 * views and sets local input control for the current user; taps toggle an animation or open
 * confirm dialogs that call TelriBexClient or ExtendHandler.
 */
package com.telribex.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zallevan.client.player.DragTouchListener;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.PlayerDialog;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its children are the avatar items built by addUsers or addUsersOld. All state below is read and
 * written on the main thread, because messageHandler delivers every payload there and the
 * listeners run there too.
 */
public class AuthLayout extends LinearLayout {

    /**
     * Message.what code that makes messageHandler call addUsers with the payload in msg.obj.
     */
    private static final int MESSAGE_SLOT = 65280;

    /**
     * Message.what code that makes messageHandler call addUsersOld. addUsers also uses it to send
     * payloads that have no "members" array to the old path.
     */
    private static final int MESSAGE_SLOT_OLD = 65297;

    /**
     * Value used when no admin entry is found or its version can't be parsed. A true value makes
     * addUsers render and makes addUsersOld return without rendering.
     */
    private static final boolean DEFAULT_ADMIN_NEW_VERSION = true;

    /**
     * Sentinel meaning "version not parsed". A version string that parses to -1 is treated the
     * same way.
     */
    private static final int DEFAULT_VERSION_VALUE = -1;

    /**
     * Threshold that the dot-stripped admin version is compared against. For example "2.3.0"
     * becomes 230, which is below it, so that admin counts as old.
     */
    private static final int VERSION_VALUE = 22115;

    /**
     * authFeature value that addUsersOld needs, together with a version at or above the threshold,
     * to treat the admin as new and skip its own rendering.
     */
    private static final String AUTH_FEATURE = "cloudapp-box";

    private Handler eventHandler;

    /**
     * Second container filled with one list row per user. Set by setup; while it is null, both add
     * methods return at once.
     */
    private LinearLayout userListView;

    /**
     * The one dialog currently shown. Each show method dismisses it before building a new one, so
     * at most one auth dialog is open.
     */
    private PlayerDialog dialog;

    /**
     * Slot of the local user, set by setup. Its uid picks the row that drives AcsInputEx, its
     * token or id picks the row that triggers the tip dialog, and its admin flag decides whether
     * taps open dialogs.
     */
    private Slot currentSlot;

    private ArrayMap extraMap;

    /**
     * Last control state shown to the local user. It starts false, so the first payload that lists
     * the local user with control opens the tip dialog.
     */
    private AtomicBoolean selfAuthorized = new AtomicBoolean(false);

    /**
     * Tokens of users with control in the new path. addUsers clears and rebuilds it from each
     * payload, and the dialogs add or remove one token before calling TelriBexClient.
     */
    private List<String> authTokens = new ArrayList<>();

    /**
     * Ids of users with control in the old path. Refreshes only add to it and never clear it. The
     * dialogs send the whole list to ExtendHandler.grantRoomCtrl, so it must hold every id that
     * should keep control.
     */
    private List<Integer> authIds = new ArrayList<>();

    /**
     * Set once addUsers renders. After that addUsersOld returns at once, so the two formats never
     * overwrite each other's views.
     */
    private AtomicBoolean handledNew = new AtomicBoolean(false);

    /**
     * Counterpart latch set by addUsersOld. Once set, addUsers returns for any payload that has
     * "members".
     */
    private AtomicBoolean handledOld = new AtomicBoolean(false);

    /**
     * Bound to the main looper so that payloads posted from any thread rebuild the views on the UI
     * thread. Codes other than the two slot codes are only logged.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.info("AuthLayout", "======Message======" + msg.what);
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SLOT:
                    addUsers((JSONObject) msg.obj);
                    break;
                case MESSAGE_SLOT_OLD:
                    addUsersOld((JSONObject) msg.obj);
                    break;
            }
        }
    };

    public AuthLayout(Context context) {
        super(context);
    }

    public AuthLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 给用户列表的每一个View，分别设置对应的属性动画
     */
    private void animateChildren() {

        // With no children there is nothing to toggle.
        if (getChildCount() < 1) {
            return;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        // A zero-change alpha animation on this layout serves as the anchor that the Builder hangs
        // each child animator on.
        AnimatorSet.Builder builder = animatorSet.play(ObjectAnimator.ofFloat(this, "alpha", 1f, 1f));
        // Starts at index 1, so the child at index 0 always stays visible and is never faded.
        for (int i = 1; i < getChildCount(); i++) {
            final View child;
            if ((child = getChildAt(i)) == null) {
                continue;
            }

            // The toggle state lives in a tag on this layout, not on the child. addUsers and
            // addUsersOld reset it to false, so the first tap after a refresh hides the items.
            Boolean isShow = (Boolean) getTag(R.id.key_animation);
            // The null check has to come before isShow is read, because unboxing a null Boolean
            // throws a NullPointerException.
            if (getTag(R.id.key_animation) != null && isShow) {
                ObjectAnimator showAnimator = ObjectAnimator.ofFloat(child, "alpha", 0.3f, 1f).setDuration(300);
                showAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // The child is made visible when the fade-in starts, so the 0.3 to 1 fade
                        // is seen instead of a jump at the end.
                        child.setVisibility(VISIBLE);
                    }
                });
                //收起的Tag设置为false，下次点击触发相反动效
                if (i == getChildCount() - 1) {
                    // The tag is flipped only on the last child, so every child in this pass reads
                    // the same state.
                    setTag(R.id.key_animation, false);
                }
                // Builder.after makes the anchor play after this animator ends, so all child
                // animators in the set start together ahead of the anchor.
                builder.after(showAnimator);
            } else {
                ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(child, "alpha", 1f, 0.3f).setDuration(300);
                hideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The child becomes GONE only after it has faded to 0.3, so it disappears
                        // at the end of the 300 ms animation.
                        child.setVisibility(GONE);
                    }
                });
                //展开的Tag设置为true，下次点击触发相反动效
                if (i == getChildCount() - 1) {
                    setTag(R.id.key_animation, true);
                }
                builder.after(hideAnimator);
            }
            animatorSet.start();
        }
    }

    /**
     * 显示授权对话框
     */
    private void showAuthDialog(final String userId, String userName) {
        // Closes any open dialog first, because the field holds only one reference.
        if (null != dialog) {
            dialog.dismiss();
        }
        dialog = new PlayerDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.auth_label), userName)))
                .setNegativeText(getResources().getString(R.string.dialog_cancel))
                .setPositiveText(getResources().getString(R.string.dialog_auth))
                .setPositiveListener(new PlayerDialog.ConfirmListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        // Updates the local token list first so it matches the grant. The contains
                        // check keeps the list free of duplicates.
                        if (!authTokens.contains(userId)) {
                            authTokens.add(userId);
                        }
                        Log.info("AuthLayout", "authUser = " + userId);
                        // Only this one user is sent, unlike the old path, which sends the full id
                        // list.
                        TelriBexClient.rightsAdd("control", new String[]{userId});
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * 显示取消授权对话框
     */
    private void showUnAuthDialog(final String userId, String userName) {
        // Same single-dialog rule as showAuthDialog.
        if (null != dialog) {
            dialog.dismiss();
        }

        dialog = new PlayerDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.un_auth_label), userName)))
                .setNegativeText(getResources().getString(R.string.dialog_cancel))
                .setPositiveText(getResources().getString(R.string.dialog_un_auth))
                .setPositiveListener(new PlayerDialog.ConfirmListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        // Removes by index. If the token is absent, nothing is removed and the
                        // cancel request is still sent.
                        if (authTokens.contains(userId)) {
                            authTokens.remove(authTokens.indexOf(userId));
                        }
                        Log.info("AuthLayout", "unAuthUser = " + userId);
                        // Revokes "control" for just this token on the server side.
                        TelriBexClient.rightsCancel("control", new String[]{userId});
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * 显示自我授权提示对话框
     */
    private void showTipDialog(String userName) {
        String title = getResources().getString(R.string.dialog_title);
        Spanned span;
        // The message depends on the state that the caller has just stored in selfAuthorized, so
        // the caller must set it before calling this method.
        if (selfAuthorized.get()) {
            span = Html.fromHtml(String.format(getResources().getString(R.string.auth_label_audience), userName));
        } else {
            span = Html.fromHtml(String.format(getResources().getString(R.string.un_auth_label_audience), userName));
        }

        if (null != dialog) {
            dialog.dismiss();
        }
        // Info-only dialog with a single acknowledge button and no listener, so closing it changes
        // no state.
        dialog = new PlayerDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setPositiveText(getResources().getString(R.string.dialog_know))
                .setTitle(title)
                .setMessage(span)
                .build();
        dialog.show();
    }

    /**
     * 显示授权对话框
     */
    private void showAuthDialogOld(final int userId, String userName) {
        // Same single-dialog rule as the other dialogs.
        if (null != dialog) {
            dialog.dismiss();
        }
        dialog = new PlayerDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.auth_label), userName)))
                .setNegativeText(getResources().getString(R.string.dialog_cancel))
                .setPositiveText(getResources().getString(R.string.dialog_auth))
                .setPositiveListener(new PlayerDialog.ConfirmListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        // Adds the id once, so repeated grants for the same user don't repeat it
                        // in the array.
                        if (!authIds.contains(userId)) {
                            authIds.add(userId);
                        }
                        // grantRoomCtrl takes an int array of every user who should hold control,
                        // so the whole list is copied, not just userId.
                        int[] ids = new int[authIds.size()];
                        int size = authIds.size();
                        for (int i = 0; i < size; i++) {
                            ids[i] = authIds.get(i);
                        }
                        Log.info("AuthLayout", "authUserOld" + authIds.toString());
                        // Sends the full set. Users left out of the array are treated by this call
                        // as not controlling.
                        ExtendHandler.grantRoomCtrl(ids);
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * 显示取消授权对话框
     */
    private void showUnAuthDialogOld(final int userId, String userName) {
        // Same single-dialog rule as the other dialogs.
        if (null != dialog) {
            dialog.dismiss();
        }

        dialog = new PlayerDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.un_auth_label), userName)))
                .setNegativeText(getResources().getString(R.string.dialog_cancel))
                .setPositiveText(getResources().getString(R.string.dialog_un_auth))
                .setPositiveListener(new PlayerDialog.ConfirmListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        // indexOf is used so that remove(int) removes by position. Calling
                        // remove(userId) on a List<Integer> would treat the id as an index.
                        if (authIds.contains(userId)) {
                            authIds.remove(authIds.indexOf(userId));
                        }
                        // Sends the remaining ids. For example, with authIds [5, 9], revoking 9
                        // sends [5].
                        int[] ids = new int[authIds.size()];
                        int size = authIds.size();
                        for (int i = 0; i < size; i++) {
                            ids[i] = authIds.get(i);
                        }
                        Log.info("AuthLayout", "unAuthUserOld" + authIds.toString());
                        ExtendHandler.grantRoomCtrl(ids);
                    }
                })
                .build();
        // Nothing changes until the positive button runs the listener above. Cancel leaves authIds
        // as it is.
        dialog.show();
    }

    /**
     * 初始化
     *
     * @param handler      Handler对象
     * @param userListView 用户列表
     * @param currentSlot  自己的slot对象
     * @param extraMap     传递的字段
     */
    public void setup(final Handler handler, final LinearLayout userListView,
                      final Slot currentSlot, ArrayMap extraMap) {
        // Must be called before any payload is handled. Until userListView is set, addUsers and
        // addUsersOld return without doing anything.
        this.eventHandler = handler;
        this.userListView = userListView;
        this.currentSlot = currentSlot;
        this.extraMap = extraMap;
    }

    /**
     * 发送Slot消息
     */
    public void postSlotMessage(JSONObject args) {
        Log.info("AuthLayout", "send MESSAGE_SLOT");
        // Queues the payload instead of handling it here, so the caller's thread never touches
        // views.
        messageHandler.obtainMessage(MESSAGE_SLOT, args).sendToTarget();
    }

    /**
     * 发送旧版Slot消息
     */
    public void postSlotMessageOld(JSONObject args) {
        Log.info("AuthLayout", "send MESSAGE_SLOT_OLD");
        // Same as postSlotMessage but routes to addUsersOld. addUsers also calls it to hand off
        // payloads without "members".
        messageHandler.obtainMessage(MESSAGE_SLOT_OLD, args).sendToTarget();
    }

    /**
     * 根据用户列表信息切换UI
     */
    public void addUsers(JSONObject args) {
        Log.info("AuthLayout", "addUsers");

        // Returns quietly if setup hasn't run or there is no payload.
        if (userListView == null || args == null) {
            return;
        }

        // 旧版本admin
        JSONArray userArray = args.optJSONArray("members");
        // A payload without "members" is taken as the old format and re-queued for addUsersOld,
        // which reads "data" instead.
        if (userArray == null) {
            Log.info("AuthLayout", "add old");
            postSlotMessageOld(args);
            return;
        }

        //如果旧版逻辑已经处理旧版slot这里不再做处理
        if (handledOld.get()) {
            Log.info("AuthLayout", "handle slot old , no handle");
            return;
        }

        boolean isNewVersion = DEFAULT_ADMIN_NEW_VERSION;
        // Only the first admin entry decides the version. If no entry is marked admin,
        // isNewVersion keeps its default of true.
        for (int i = 0, size = userArray.length(); i < size; i++) {
            JSONObject user = userArray.optJSONObject(i);
            boolean isAdmin = user.optBoolean("admin");
            if (!isAdmin) {
                continue;
            }
            int versionCode = DEFAULT_VERSION_VALUE;
            String version = user.optString("version");
            try {
                // Dots are stripped before parsing, so "2.3.0" becomes 230. A missing version
                // gives "", which throws NumberFormatException and leaves versionCode at -1.
                versionCode = Integer.valueOf(version.replace(".", ""));
            } catch (NumberFormatException e) {
                Log.error("AuthLayout", e.toString());
            }
            Log.info("AuthLayout", "admin versionCode is " + versionCode);
            // An unparsed version keeps the default, so only a readable version below the
            // threshold blocks rendering.
            if (DEFAULT_VERSION_VALUE != versionCode) {
                isNewVersion = versionCode >= VERSION_VALUE;
            }
            break;
        }

        // An old admin version makes this path stop without forwarding the payload, so nothing is
        // rendered for it.
        if (!isNewVersion) {
            Log.info("AuthLayout", "=======admin not new version return =======");
            return;
        }

        // The latch is set only when this path really renders.
        handledNew.set(true);

        Log.info("AuthLayout", "reset all views");

        // Full reset: the token list and both containers are rebuilt from scratch, and the
        // animation toggle returns to the hidden state.
        authTokens.clear();
        userListView.removeAllViews();
        removeAllViews();
        setTag(null);
        setTag(R.id.key_animation, false);
        // The layout is hidden when the list is empty, or when the local user is admin and the
        // list holds a single entry.
        if (userArray.length() == 0 || (currentSlot != null && currentSlot.admin && 1 == userArray.length())) {
            Log.info("AuthLayout", "empty handle");
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        Log.info("AuthLayout", "addUsers userArray = " + userArray.toString());
        for (int i = 0, size = userArray.length(); i < size; i++) {
            JSONObject user = userArray.optJSONObject(i);
            if (null == user) {
                continue;
            }
            final String token = user.optString("token");
            final boolean isAdmin = user.optBoolean("admin");
            JSONObject permissions = user.optJSONObject("permissions");
            // An admin always counts as controlling. Other users need a "permissions" object whose
            // "control" value is 1.
            boolean isControl = isAdmin;
            if (!isAdmin) {
                isControl = permissions != null && (1 == permissions.optInt("control", 0));
            }

            int uid = user.optInt("uid");

            // 用户列表视图
            final View userItemView = inflate(getContext(), R.layout.view_circle_item_user, null);
            // Both views for a user are tagged with its uid, so the user can be found in either
            // container.
            userItemView.setTag(uid);
            final TextView userName = userItemView.findViewById(R.id.user_name);
            ImageView userPhoto = userItemView.findViewById(R.id.user_photo);
            userPhoto.setImageResource(PlayerUtils.getDefaultAvatarId(getContext()));
            final TextView userStatus = userItemView.findViewById(R.id.user_status);
            int color = getContext().getResources().getColor(R.color.un_auth_color);
            // Every row starts with the audience label and the unauth color. Rows with control get
            // the authorized label and the auth color below.
            userStatus.setText(isAdmin ? R.string.user_anchor_text : R.string.user_audience_text);
            userStatus.setTextColor(isAdmin ? getResources().getColor(R.color.anchor_color) : Color.WHITE);
            // 是否有控制权，如果是自己更新acsInputEx控制权
            Log.info("AuthLayout", "==========setControllable=======" + isControl);
            // Both sides are turned into strings, so the int uid from JSON matches
            // currentSlot.uid. Only the local user's row changes AcsInputEx.
            if (String.valueOf(currentSlot.uid).equals(String.valueOf(uid))) {
                // The local admin keeps control even if the payload doesn't mark it as
                // controlling.
                AcsInputEx.setControllable(currentSlot.admin || isControl);
            }
            if (isControl) {
                color = getContext().getResources().getColor(R.color.auth_color);
                if (!isAdmin) {
                    userStatus.setText(R.string.user_authorized_text);
                }
                // Only the new path rebuilds authTokens here, from the payload's control flags.
                authTokens.add(token);
            }
            // Admin rows keep their default background. Only non-admin avatars and status labels
            // are tinted.
            if (!isAdmin) {
                // setBackgroundTintList needs API 21, so older devices tint the background
                // drawables through DrawableCompat.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    userPhoto.setBackgroundTintList(ColorStateList.valueOf(color));
                    userStatus.setBackgroundTintList(ColorStateList.valueOf(color));
                } else {
                    DrawableCompat.setTint(userStatus.getBackground(), color);
                    DrawableCompat.setTint(userPhoto.getBackground(), color);
                }
            }

            // Every row gets the same resource label, and the dialogs below format that label as
            // the user name.
            userName.setText(getContext().getString(R.string.user_name_text));

            // Snapshot of the control flag at render time. The click picks the grant or revoke
            // dialog from this value, not from authTokens.
            final boolean finalControl = isControl;

            userItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on an admin row, or any tap by a non-admin viewer, only toggle the fade
                    // animation. Only an admin tapping another user opens a dialog.
                    if (isAdmin || (null != currentSlot && !currentSlot.admin)) {
                        animateChildren();
                        return;
                    }
                    if (!finalControl) {
                        showAuthDialog(token, userName.getText().toString());
                    } else {
                        showUnAuthDialog(token, userName.getText().toString());
                    }
                }
            });

            // Each item also passes this layout to DragTouchListener.
            userItemView.setOnTouchListener(new DragTouchListener(false, this));

            //添加用户
            addView(userItemView);

            // The latest payload is kept as this layout's tag. It is set on each pass of the loop,
            // but with the same object.
            setTag(args);
            Log.info("AuthLayout", "addUsers add = " + token);

            // 用户列表项视图
            final View userListItemView = inflate(getContext(), R.layout.view_item_user, null);
            userListItemView.setTag(uid);
            ImageView listItemPhoto = userListItemView.findViewById(R.id.user_photo);
            final TextView listItemName = userListItemView.findViewById(R.id.user_name);
            TextView listItemAuth = userListItemView.findViewById(R.id.auth_user);
            final TextView listItemUnAuth = userListItemView.findViewById(R.id.un_auth_user);
            // The list row copies the label from the avatar item, so both show the same name.
            listItemName.setText(userName.getText().toString());
            listItemPhoto.setImageResource(PlayerUtils.getDefaultAvatarId(getContext()));
            listItemAuth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAuthDialog(token, listItemName.getText().toString());
                }
            });
            listItemUnAuth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnAuthDialog(token, listItemName.getText().toString());
                }
            });

            //如果是自己授权状态和之前不一致，弹窗提示
            if (isControl != selfAuthorized.get() && token.equals(currentSlot.token) && currentSlot.id != 0) {
                Log.info("AuthLayout", "showTipDialog");
                selfAuthorized.set(isControl);
                showTipDialog(listItemName.getText().toString());
            }

            // Each list row shows exactly one of the grant and revoke buttons, matching the user's
            // current control state.
            if (isControl) {
                listItemUnAuth.setVisibility(VISIBLE);
                listItemAuth.setVisibility(GONE);
            } else {
                listItemUnAuth.setVisibility(GONE);
                listItemAuth.setVisibility(VISIBLE);
            }
            // Admin rows are added to the list but hidden, so an admin can't be granted or revoked
            // from the list.
            if (isAdmin) {
                userListItemView.setVisibility(GONE);
            } else {
                userListItemView.setVisibility(VISIBLE);
            }
            userListView.addView(userListItemView);

            Log.info("AuthLayout", "addUsers add = " + token + "complete");
        }
    }

    /**
     * 设置和显示授权/取消授权
     */
    public void addUsersOld(JSONObject args) {
        Log.info("AuthLayout", "addUsersOld");

        if (userListView == null || args == null) {
            return;
        }

        //如果之前新版逻辑已经处理新版slot这里不再做处理
        if (handledNew.get()) {
            Log.info("AuthLayout", "handle slot new , no handle");
            return;
        }

        // 旧版本admin
        JSONArray userArray = args.optJSONArray("data");

        boolean isNewAdmin = DEFAULT_ADMIN_NEW_VERSION;
        // As in addUsers, only the first admin entry counts. The authFeature is read for every
        // entry but used only for the admin.
        for (int i = 0, size = userArray.length(); i < size; i++) {
            JSONObject user = userArray.optJSONObject(i);
            boolean isAdmin = user.optBoolean("admin");
            String authFeature = user.optString("authFeature");
            if (!isAdmin) {
                continue;
            }
            int versionCode = DEFAULT_VERSION_VALUE;
            String version = user.optString("version");
            try {
                versionCode = Integer.valueOf(version.replace(".", ""));
            } catch (NumberFormatException e) {
                Log.error("AuthLayout", e.toString());
            }
            Log.info("AuthLayout", "admin versionCode is " + versionCode);
            if (DEFAULT_VERSION_VALUE != versionCode) {
                // Unlike addUsers, a new admin here needs both a version at or above the threshold
                // and the exact feature string.
                isNewAdmin = versionCode >= VERSION_VALUE && AUTH_FEATURE.equals(authFeature);
            }
            break;
        }
        // With no admin entry or an unparsed version, the default true makes this path stop. So it
        // renders only when a readable version falls below the threshold or the feature differs.
        if (isNewAdmin) {
            Log.info("AuthLayout", "=======admin is new version return =======");
            return;
        }

        // The latch is set only when this path really renders, which blocks addUsers from then on.
        handledOld.set(true);

        Log.info("AuthLayout", "addUsersOld reset all views");

        // Only authTokens is cleared here. authIds keeps ids from earlier calls and dialogs and
        // only grows from payloads.
        authTokens.clear();
        userListView.removeAllViews();
        removeAllViews();
        setTag(null);
        setTag(R.id.key_animation, false);
        // Same visibility rule as addUsers.
        if (userArray.length() == 0 || (currentSlot != null && currentSlot.admin && 1 == userArray.length())) {
            Log.info("AuthLayout", "empty handle");
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        Log.info("AuthLayout", "addUsersOld userArray = " + userArray.toString());
        for (int i = 0, size = userArray.length(); i < size; i++) {

            JSONObject user = userArray.optJSONObject(i);
            if (null == user) {
                continue;
            }
            // The old format identifies users for grants by the integer "id", which is kept apart
            // from the uid used for tags.
            final int id = user.optInt("id");

            final boolean isAdmin = user.optBoolean("admin");
            // "control" is compared as a string, so both a JSON true and the text "true" count. A
            // missing field falls back to "false".
            final boolean isControl = "true".equals(user.optString("control", "false"));
            int uid = user.optInt("uid");

            // 用户列表视图
            final View userItemView = inflate(getContext(), R.layout.view_circle_item_user, null);
            userItemView.setTag(uid);
            final TextView userName = userItemView.findViewById(R.id.user_name);
            ImageView userPhoto = userItemView.findViewById(R.id.user_photo);
            userPhoto.setImageResource(PlayerUtils.getDefaultAvatarId(getContext()));
            final TextView userStatus = userItemView.findViewById(R.id.user_status);
            int color = getContext().getResources().getColor(R.color.un_auth_color);

            userStatus.setText(isAdmin ? R.string.user_anchor_text : R.string.user_audience_text);
            userStatus.setTextColor(isAdmin ? getResources().getColor(R.color.anchor_color) : Color.WHITE);

            // 是否有控制权，如果是自己更新acsInputEx控制权
            Log.info("AuthLayout", "==========addUsersOld setControllable=======" + isControl);
            // Same local-user match as addUsers: the local user's own row sets AcsInputEx control,
            // and the local admin always keeps it.
            if (String.valueOf(currentSlot.uid).equals(String.valueOf(uid))) {
                AcsInputEx.setControllable(currentSlot.admin || isControl);
            }
            if (isControl) {
                color = getContext().getResources().getColor(R.color.auth_color);
                if (!isAdmin) {
                    userStatus.setText(R.string.user_authorized_text);
                }
                // Adds controlling users to the id list without duplicates, so a later grant or
                // revoke sends them along too.
                if (!authIds.contains(id)) {
                    authIds.add(id);
                }
            }
            if (!isAdmin) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    userPhoto.setBackgroundTintList(ColorStateList.valueOf(color));
                    userStatus.setBackgroundTintList(ColorStateList.valueOf(color));
                } else {
                    DrawableCompat.setTint(userStatus.getBackground(), color);
                    DrawableCompat.setTint(userPhoto.getBackground(), color);
                }
            }

            userName.setText(getContext().getString(R.string.user_name_text));

            // Same tap rule as addUsers. isControl is final here and captured directly.
            userItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdmin || (null != currentSlot && !currentSlot.admin)) {
                        animateChildren();
                        return;
                    }
                    if (!isControl) {
                        showAuthDialogOld(id, userName.getText().toString());
                    } else {
                        showUnAuthDialogOld(id, userName.getText().toString());
                    }
                }
            });

            // Same DragTouchListener wiring as in addUsers.
            userItemView.setOnTouchListener(new DragTouchListener(false, this));

            //添加用户
            addView(userItemView);

            // The latest payload is kept as this layout's tag, as in addUsers.
            setTag(args);
            Log.info("AuthLayout", "addUsersOld add = " + id);
            // 用户列表项视图
            final View userListItemView = inflate(getContext(), R.layout.view_item_user, null);
            userListItemView.setTag(uid);
            ImageView listItemPhoto = userListItemView.findViewById(R.id.user_photo);
            final TextView listItemName = userListItemView.findViewById(R.id.user_name);
            TextView listItemAuth = userListItemView.findViewById(R.id.auth_user);
            final TextView listItemUnAuth = userListItemView.findViewById(R.id.un_auth_user);

            // The list row copies the avatar item's label, as in addUsers.
            listItemName.setText(userName.getText().toString());
            listItemPhoto.setImageResource(PlayerUtils.getDefaultAvatarId(getContext()));
            listItemAuth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAuthDialogOld(id, listItemName.getText().toString());
                }
            });
            listItemUnAuth.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnAuthDialogOld(id, listItemName.getText().toString());
                }
            });
            //如果是自己授权状态和之前不一致，弹窗提示
            if (isControl != selfAuthorized.get() && id == currentSlot.id && currentSlot.id != 0) {
                Log.info("AuthLayout", "showTipDialog");
                selfAuthorized.set(isControl);
                showTipDialog(listItemName.getText().toString());
            }

            // Each list row shows one of the grant and revoke buttons for its current state.
            if (isControl) {
                listItemUnAuth.setVisibility(VISIBLE);
                listItemAuth.setVisibility(GONE);
            } else {
                listItemUnAuth.setVisibility(GONE);
                listItemAuth.setVisibility(VISIBLE);
            }
            // Admin rows are hidden in the list, as in addUsers.
            if (isAdmin) {
                userListItemView.setVisibility(GONE);
            } else {
                userListItemView.setVisibility(VISIBLE);
            }
            userListView.addView(userListItemView);

            Log.info("AuthLayout", "addUsersOld add = " + id + "complete");
        }
    }
}
