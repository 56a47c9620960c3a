/*
 * Drives TelriBexPlayerActivity in Robolectric through clicks, touches and long presses on its
 * views and dialogs. Engine status is injected with ShadowAcsPlayer.status, and screen messages
 * are posted through Eventbus or handleMessage. What went back is read from the shadow call logs
 * (nativeExtend2, nativeLaunch, nativeRoomChatText) and the key samples of ShadowAcsInputEx.
 * open() fills the shared controller, activity and recorder fields. Delayed behaviour such as the
 * idle timer, volume hiding and scrolling lines is reached by advancing the main looper's clock.
 * The teardown waits for the shadow session to end so that static session state does not carry
 * into the next test.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cylara.acsdk.adapter.ShadowAcsConfigEx;
import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.widget.PlayerFragment;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;
import com.telribex.client.eventbus.EventMessage;
import com.telribex.client.eventbus.Eventbus;
import com.telribex.client.utils.PlayerUtils;
import com.telribex.client.widget.ControlViewPresenter;
import com.telribex.client.widget.RotationLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's player screen, driven by clicks on its views and by what the session reports. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Set by open(), or by the tests that build the screen themselves; the controller drives the
     * activity's lifecycle steps.
     */
    private ActivityController<TelriBexPlayerActivity> controller;
    private TelriBexPlayerActivity activity;
    /**
     * Records the session callbacks by name, checked through events, has and hasPrefix.
     */
    private TestSession.Recorder recorder;

    /**
     * Runs after every test, including those that never open the screen; waiting for the shadow
     * session to clear keeps one test's session out of the next.
     */
    @After
    public void stopSession() {
        TelriBexClient.stop();
        TestSession.await(() -> ShadowAcsPlayer.session() == null);
        TestSession.idlePlayer();
    }

    /**
     * Order matters: init gives the recorder that start reports to, and the screen is opened only
     * after the session is started with no fragment of its own.
     */
    private void open(Bundle bundle) {
        recorder = TestSession.init();
        TestSession.start(null, bundle, recorder);
        controller = TestSession.openActivity();
        activity = controller.get();
    }

    private void open() throws Exception {
        open(TestSession.bundle(9000));
    }

    /**
     * The result is an unchecked generic, so asking for the wrong view type fails with
     * ClassCastException where the result is assigned.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Idles after the click so that any work the click posts has run before the test asserts.
     */
    private void click(int id) {
        view(id).performClick();
        TestSession.idle();
    }

    /**
     * Casts to the androidx AlertDialog; tests that expect a platform android.app.AlertDialog cast
     * the latest dialog themselves.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Throws NullPointerException for a dialog without a message view; shownWith checks for that
     * case instead.
     */
    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestSession.idle();
    }

    /** What reached the cloud over the extend channel since the given count. */
    private static List<String> extendSince(int from) {
        // Callers take the call count before acting, so with from = 5 and 7 calls recorded only
        // the sixth and seventh are returned; a from at or past the end gives an empty list.
        List<String> out = new ArrayList<>();
        List<Object[]> calls = ShadowAcsPlayer.calls("nativeExtend2");
        for (int i = from; i < calls.size(); i++) {
            out.add((String) calls.get(i)[0]);
        }
        return out;
    }

    /**
     * A plain substring test; callers pass "\"reboot\"" with its quotes, so only a quoted reboot
     * word matches.
     */
    private static boolean anyContains(List<String> list, String part) {
        for (String s : list) {
            if (s.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the main looper's clock, running everything posted with a delay up to that time.
     */
    private static void later(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void adminGetsTheDefaultMenuItsProfilesAndTheProBar() throws Exception {
        open();
        // For an admin, the default menu's signal button shows and the pro top bar does not.
        assertEquals(View.VISIBLE, view(R.id.dm_imgbtn_signal).getVisibility());
        assertEquals(View.GONE, view(R.id.pm_top).getVisibility());

        click(R.id.dm_imgbtn_signal);
        assertTrue(view(R.id.dm_menu_root).isShown());

        // The high profile item sets profile 3, and the pro bar's profile button then starts with
        // entry 3 of the profile name array.
        click(R.id.dm_tv_prof_high);
        assertEquals(3, PlayerUtils.getProfile(activity));
        assertTrue(((TextView) view(R.id.pm_btn_profile)).getText().toString()
                .startsWith(activity.getResources().getStringArray(R.array.profile)[3]));

        // The switch item trades the default menu for both pro bars; pm_btn_switch trades them
        // back.
        click(R.id.dm_tv_switch);
        assertEquals(View.VISIBLE, view(R.id.pm_top).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pm_bottom).getVisibility());
        assertEquals(View.GONE, view(R.id.dm_imgbtn_signal).getVisibility());

        click(R.id.pm_btn_switch);
        assertEquals(View.GONE, view(R.id.pm_top).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.dm_imgbtn_signal).getVisibility());
    }

    @Test
    public void aClosedScreensSignalIconNoLongerFollowsTheStatus() throws Exception {
        open();
        // The drawable is taken while the screen is alive; after destroy, the first status keeps
        // the lag at 50 so that the second one is a change, and assertSame shows the view was not
        // touched.
        ImageView signal = view(R.id.dm_imgbtn_signal);
        Drawable icon = signal.getDrawable();
        controller.pause().stop().destroy();
        // A lag that crosses 100 turns a live icon to the bad signal.
        ControlViewPresenter.getInstance().dispatchStatus("a, b, ping:35ms, lag:1,2,50");
        ControlViewPresenter.getInstance().dispatchStatus("a, b, ping:35ms, lag:1,2,120");
        assertSame(icon, signal.getDrawable());
    }

    @Test
    public void theNavigationItemTurnsTheNavigationBarOnAndOff() throws Exception {
        open();
        click(R.id.dm_imgbtn_signal);
        View bar = view(R.id.pm_bottom);
        // Each click on the navigation item flips its selected state and the navigation bar's
        // visibility together.
        click(R.id.dm_tv_navigation);
        assertTrue(view(R.id.dm_tv_navigation).isSelected());
        assertEquals(View.VISIBLE, bar.getVisibility());
        click(R.id.dm_tv_navigation);
        assertFalse(view(R.id.dm_tv_navigation).isSelected());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void muteShowsTheVolumeBarAndDraggingItSetsTheVolume() throws Exception {
        open();
        // Muting also brings up the system volume bar.
        click(R.id.dm_tv_mute);
        assertTrue(PlayerUtils.getMute(activity));
        View bar = view(R.id.sys_progressbar);
        assertTrue(bar.isShown());

        long t = SystemClock.uptimeMillis();
        // Touch down at y 200, then move and lift at y 100 on the bar; the resulting system volume
        // is 100.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 100, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 100, 0));
        TestSession.idle();
        assertEquals(100, PlayerUtils.getSysVol(activity));

        // Three seconds without a touch are enough for the volume container to hide.
        later(Duration.ofSeconds(3));
        assertEquals(View.GONE, view(R.id.sys_vol_container_portrait).getVisibility());
    }

    @Test
    public void rebootConfirmedSendsRebootAndClosesTheScreen() throws Exception {
        open();
        // The system item first asks with the reboot title; the reboot message goes out only after
        // the positive button.
        click(R.id.dm_tv_sys);
        assertEquals(string(R.string.title_reboot), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        int before = ShadowAcsPlayer.calls("nativeExtend2").size();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(anyContains(extendSince(before), "\"reboot\""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cloudBackAsksBeforeLeavingAndOkClosesTheSession() throws Exception {
        open();
        // Status 2008 with lastKeycode 4, Android's back key, is the cloud's back press; the
        // screen answers with the exit_confirm dialog.
        ShadowAcsPlayer.status(2008, 0, "{\"lastKeycode\":4}");
        TestSession.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && string(R.string.exit_confirm).equals(text(ShadowDialog.getLatestDialog())));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // OK finishes the screen and also ends the engine session.
        TestSession.await(() -> ShadowAcsPlayer.session() == null);
    }

    @Test
    public void anEngineErrorShowsTheTerminateDialogWithItsMessage() throws Exception {
        open();
        // Status 1016 is expected to show the invalid_license text, and its positive button
        // finishes the screen.
        ShadowAcsPlayer.status(1016, 0, null);
        TestSession.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.invalid_license), text(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void terminateDialogRules() throws Exception {
        open();
        // Retryable codes are left to RetryHelper; connection loss (-999, 2) shows nothing to the admin.
        for (int code : new int[]{1006, -999, 2}) {
            // Message 1201 carries the code in arg1 and the text in obj; none of these three codes
            // may show a dialog.
            activity.handleMessage(Message.obtain(null, 1201, code, 0, "m" + code));
            TestSession.idle();
            assertEquals(null, ShadowDialog.getLatestDialog());
        }
        // A dismissed dialog does not keep the next one away.
        Eventbus.getDefault().post(new EventMessage(2, string(R.string.connect_show_hint)));
        TestSession.idle();
        // Event type 2 posted on the Eventbus shows its string as the dialog's message.
        AlertDialog first = dialog();
        assertEquals(string(R.string.connect_show_hint), text(first));
        first.dismiss();
        // After the dismiss, a new 1201 message still shows, as a fresh dialog whose text is the
        // message's obj, "second".
        activity.handleMessage(Message.obtain(null, 1201, 1016, 0, "second"));
        TestSession.idle();
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
        assertEquals("second", text(dialog()));
    }

    @Test
    public void aBarrageLineIsSentToTheRoomAndABlankOneIsNot() throws Exception {
        open();
        click(R.id.btn_barrage);
        AlertDialog input = dialog();
        EditText edit = input.findViewById(R.id.barrage);
        // Whitespace only: nothing reaches nativeRoomChatText and the input dialog stays open.
        edit.setText("  ");
        input.findViewById(R.id.send_barrage).performClick();
        assertTrue(ShadowAcsPlayer.calls("nativeRoomChatText").isEmpty());
        assertTrue(input.isShowing());
        edit.setText("hello room");
        input.findViewById(R.id.send_barrage).performClick();
        TestSession.idle();
        // The line is sent as UTF-8 in Base64 without line breaks, here "aGVsbG8gcm9vbQ==", and
        // the dialog then closes.
        assertEquals(Base64.encodeToString("hello room".getBytes("UTF-8"), Base64.NO_WRAP),
                ShadowAcsPlayer.calls("nativeRoomChatText").get(0)[0]);
        assertFalse(input.isShowing());
    }

    /**
     * Builds a roomUpdateInfo message in which the admin is the session's own user and viewer "2"
     * has token "t-1" and control permission 1 or 0.
     */
    private static String members(boolean viewerControl) throws Exception {
        JSONArray members = new JSONArray()
                .put(new JSONObject().put("uid", TestSession.USER).put("admin", true).put("token", "t-admin"))
                .put(new JSONObject().put("uid", "2").put("admin", false).put("token", "t-1")
                        .put("permissions", new JSONObject().put("control", viewerControl ? 1 : 0)));
        return new JSONObject().put("action", "roomUpdateInfo").put("members", members).toString();
    }

    @Test
    public void adminSeesTheAudienceAndGrantsControl() throws Exception {
        open();
        click(R.id.dm_tv_auth);
        // With no members yet, the dialog shows the empty_audiences text, whose <br/> tags appear
        // as line breaks.
        assertEquals(string(R.string.empty_audiences).replace("<br/>", "\n"), text(dialog()));

        // Status 11 carries the member list; the strip ends up with one child per member, the
        // admin included.
        ShadowAcsPlayer.status(11, 0, members(false));
        com.telribex.client.widget.AuthLayout strip = view(R.id.user_list_portrait);
        TestSession.await(() -> strip.getChildCount() == 2);
        assertEquals(View.VISIBLE, strip.getVisibility());

        click(R.id.dm_tv_auth);
        AlertDialog list = dialog();
        // The admin's own row stays hidden in the list; the viewer's is the second.
        android.view.ViewGroup rows = list.findViewById(R.id.user_list);
        // Selects the viewer's row; the positive button then sends a rightsAdd request naming the
        // viewer's token t-1.
        rows.getChildAt(1).findViewById(R.id.auth_user).performClick();
        int before = ShadowAcsPlayer.calls("nativeExtend2").size();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        List<String> sent = extendSince(before);
        assertTrue(sent.toString(), anyContains(sent, "rightsAdd") && anyContains(sent, "t-1"));
    }

    @Test
    public void theOrientationTheCloudReportsTurnsTheScreen() throws Exception {
        open();
        RotationLayout rotation = view(R.id.decor_view);
        // Status 10 turns the screen to sensor portrait and leaves the rotation layout at angle 0.
        ShadowAcsPlayer.status(10, 0, null);
        TestSession.await(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        assertEquals(0, rotation.getAngle());
    }

    @Test
    public void inTheBackgroundTheServiceKeepsTheStreamAndTheIdleTimerClosesIt() throws Exception {
        open();
        // Stopping the screen starts the foreground service; the loop drains every service start
        // recorded so far.
        controller.pause().stop();
        TestSession.idle();
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(AcsPlayerForegroundService.class.getName()));

        // Eight minutes in the background end the session and leave a connect_show_hint dialog
        // showing.
        later(Duration.ofMinutes(8));
        TestSession.await(() -> ShadowAcsPlayer.session() == null);
        assertTrue(shownWith(string(R.string.connect_show_hint)));
    }

    /**
     * Searches every shown dialog, not only the latest, and skips dialogs that have no message
     * view.
     */
    private static boolean shownWith(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.R.id.message);
            if (d.isShowing() && t != null && message.equals(t.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The grant results passed to onRequestPermissionsResult follow this order.
     */
    private static final String[] STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Joining with no fragment first opens PermissionActivity, and READ_EXTERNAL_STORAGE is the
     * first permission it asks for.
     */
    private static com.cylara.acsdk.widget.PermissionActivity joinAsking(TestSession.Recorder recorder) throws Exception {
        TelriBexClient.joinCloudApp(null, TestSession.bundle(9000));
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.cylara.acsdk.widget.PermissionActivity.class.getName(), ask.getComponent().getClassName());
        com.cylara.acsdk.widget.PermissionActivity asker =
                org.robolectric.Robolectric.buildActivity(com.cylara.acsdk.widget.PermissionActivity.class, ask).setup().get();
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(asker).getLastRequestedPermission().requestedPermissions[0]);
        return asker;
    }

    @Test
    public void refusedStorageShowsTheTipAndLaunchesNothing() throws Exception {
        TestSession.Recorder recorder = TestSession.init();
        com.cylara.acsdk.widget.PermissionActivity asker = joinAsking(recorder);
        // Request code 64 with both results -1, Android's PERMISSION_DENIED; this brings up the
        // storage tip.
        asker.onRequestPermissionsResult(64, STORAGE, new int[]{-1, -1});
        TestSession.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSession.idle();
        // The tip's negative button closes the asker, and the engine is never launched.
        assertTrue(asker.isFinishing());
        assertTrue(ShadowAcsPlayer.calls("nativeLaunch").isEmpty());
    }

    @Test
    public void foregroundServiceShowsItsNotification() {
        // setupService creates the service, which then reports itself running and posts exactly
        // one notification.
        org.robolectric.Robolectric.setupService(AcsPlayerForegroundService.class);
        assertTrue(AcsPlayerForegroundService.isRunning());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void debugPanelOpensFromTheMenuAndVirtualRebootAsksFirst() throws Exception {
        open();
        PlayerFragment fragment = (PlayerFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_player);
        View panel = fragment.getView().findViewById(R.id.layout_debug_panel);
        assertEquals(View.GONE, panel.getVisibility());
        // A long press on the trigger is what shows the debug panel.
        view(R.id.debugTrigger).performLongClick();
        TestSession.idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The title shows the launch's network; the spinner lists the profile groups and picks one.
        assertEquals("127.0.0.1,9000(0),0(6),0", ((TextView) fragment.getView().findViewById(R.id.tvTitle)).getText().toString());
        // Four profile groups are listed; picking position 2 sets config group 2.
        Spinner profiles = fragment.getView().findViewById(R.id.spinnerProfiles);
        assertEquals(4, profiles.getCount());
        profiles.setSelection(2);
        TestSession.idle();
        assertEquals(2, ShadowAcsConfigEx.group());

        int before = ShadowAcsPlayer.calls("nativeExtend2").size();
        // The panel's reboot button also asks first with reboot_or_not, and sends reboot only on
        // the positive button.
        fragment.getView().findViewById(R.id.btnReboot).performClick();
        TestSession.idle();
        assertEquals(activity.getString(R.string.reboot_or_not), text(ShadowDialog.getLatestDialog()));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();
        assertTrue(anyContains(extendSince(before), "\"reboot\""));
    }

    /**
     * Each poll first advances the main looper by 100 ms, so conditions that wait on delayed
     * posts, such as relaunches, can become true.
     */
    private static void awaitLater(java.util.function.BooleanSupplier condition) {
        TestSession.await(() -> {
            later(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void whenTheConnectionBreaksTheAdminRelaunchesTheSession() throws Exception {
        open();
        // The engine loses the connection; then Android reports the network gone.
        ShadowAcsPlayer.status(2, 0, null);
        TestSession.await(() -> ShadowAcsPlayer.session() == null);
        // Event 6 reports the network error after the engine has lost the session; a second
        // nativeLaunch, counting the first, is then expected.
        Eventbus.getDefault().post(new EventMessage(6, string(R.string.net_error)));
        awaitLater(() -> ShadowAcsPlayer.calls("nativeLaunch").size() == 2);
        // The relaunch's first frame reaches the app as the first launch's did.
        TestSession.await(() -> java.util.Collections.frequency(recorder.events, "onFirstFrame") == 2);
    }

    @Test
    public void aBusyServiceIsRetriedOnceTheEngineHasTerminated() throws Exception {
        open();
        // 1014 (service busy) is a retryable code: the engine ends the session and reports it terminated.
        ShadowAcsPlayer.status(6, 1014, "busy");
        TestSession.await(() -> ShadowAcsPlayer.session() == null);
        // Status 14 reports the engine terminated; only after it is the second launch expected,
        // and no onFailure event may have been recorded.
        ShadowAcsPlayer.status(14, 0, null);
        awaitLater(() -> ShadowAcsPlayer.calls("nativeLaunch").size() == 2);
        assertFalse(recorder.events.toString(), recorder.hasPrefix("onFailure"));
    }

    @Test
    public void afterTheBackgroundTimeoutRestartRelaunchesTheSession() throws Exception {
        open();
        controller.pause().stop();
        // After the background timeout, coming back leaves connect_show_hint dialogs; pressing
        // positive on each of them starts the relaunch.
        later(Duration.ofMinutes(8));
        TestSession.await(() -> ShadowAcsPlayer.session() == null);
        controller.start().resume();
        TestSession.idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && string(R.string.connect_show_hint).equals(text(d))) {
                press((AlertDialog) d, DialogInterface.BUTTON_POSITIVE);
            }
        }
        awaitLater(() -> ShadowAcsPlayer.calls("nativeLaunch").size() == 2);
    }

    @Test
    public void aViewerJoinsTheRoomAndGetsTheViewersBar() throws Exception {
        TestSession.Recorder recorder = TestSession.init();
        Bundle join = TestSession.bundle(9000);
        join.putString("s", "room-key");
        join.putString("t", "room-session");
        join.putString("a", "access-token");
        TelriBexClient.joinCloudApp(null, join);
        com.cylara.acsdk.widget.PermissionActivity asker = org.robolectric.Robolectric.buildActivity(
                com.cylara.acsdk.widget.PermissionActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The permissions are granted in the shadow app and result 0 is PERMISSION_GRANTED, so the
        // join goes ahead and reports onSuccess.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        asker.onRequestPermissionsResult(64, STORAGE, new int[]{0, 0});
        TestSession.await(() -> recorder.has("onSuccess"));
        controller = TestSession.openActivity();
        activity = controller.get();
        // A viewer gets the pro top bar and never the admin's signal button.
        TestSession.await(() -> view(R.id.pm_top).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.dm_imgbtn_signal).getVisibility());
    }

    /** The lines the barrage view has shown, as they are added to it. */
    private static List<String> shownLines(android.view.ViewGroup barrage) {
        // Records each line as its view is added, and removed lines stay in the list; setting this
        // listener replaces any the barrage view already had.
        List<String> shown = new ArrayList<>();
        barrage.setOnHierarchyChangeListener(new android.view.ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                shown.add(((TextView) child.findViewById(R.id.tv_barrage_item)).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return shown;
    }

    /** The engine's text message (status 2102) from user "2", its text in Base64. */
    private static void chatLine(String line) throws Exception {
        // For example, "hi all" is sent as "aGkgYWxs".
        String text = Base64.encodeToString(line.getBytes("UTF-8"), Base64.NO_WRAP);
        ShadowAcsPlayer.status(2102, 0, new JSONObject().put("data",
                new JSONObject().put("id", 1).put("uid", "2").put("text", text)).toString());
    }

    @Test
    public void aChatLineFromTheCloudScrollsAcrossTheScreen() throws Exception {
        open();
        android.view.ViewGroup barrage = view(R.id.barrage_layout);
        List<String> shown = shownLines(barrage);
        chatLine("hi all");
        TestSession.await(() -> shown.contains("hi all"));
        // Eleven seconds later, the line has scrolled away and its view has been removed.
        later(Duration.ofSeconds(11));
        assertEquals(0, barrage.getChildCount());
    }

    @Test
    public void aChatLineArrivingBeforeTheFirstLayoutIsShown() throws Exception {
        recorder = TestSession.init();
        TestSession.start(null, TestSession.bundle(9000), recorder);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The audio service is made bindable before the activity is built.
        TestSession.bindableAudioService();
        // Created, not yet laid out: the barrage view's height is still 0.
        activity = org.robolectric.Robolectric.buildActivity(TelriBexPlayerActivity.class, intent).create().get();
        List<String> shown = shownLines(view(R.id.barrage_layout));
        chatLine("early");
        // The line still shows, although the view has not yet been measured.
        TestSession.await(() -> shown.contains("early"));
    }

    @Test
    public void anEmptyProfileLineFromTheEngineIsSkipped() throws Exception {
        open();
        // Engine status 20 reaches the screen as 1206; the empty one comes first.
        ShadowAcsPlayer.status(20, 0, "");
        ShadowAcsPlayer.status(20, 0, "fps:30");
        TextView info = view(R.id.profile_info);
        // The non-empty line reaches the profile info as JSON, with "fps:30" shown as "fps":"30".
        TestSession.await(() -> info.getText().toString().contains("\"fps\":\"30\""));
    }

    /**
     * Formats each recorded key sample from index from on as "action:keyCode".
     */
    private static List<String> keysSince(int from) {
        List<String> out = new ArrayList<>();
        List<com.cylara.acsdk.core.AcsInput.KeySample> keys = com.cylara.acsdk.adapter.ShadowAcsInputEx.keys();
        for (int i = from; i < keys.size(); i++) {
            out.add(keys.get(i).action + ":" + keys.get(i).keyCode);
        }
        return out;
    }

    @Test
    public void theNavigationBarSendsMenuHomeAndBackToTheCloud() throws Exception {
        open();
        int before = com.cylara.acsdk.adapter.ShadowAcsInputEx.keys().size();
        click(R.id.dm_img_menu);
        click(R.id.dm_img_home);
        click(R.id.dm_img_back);
        view(R.id.dm_img_back).performLongClick();
        // Each click sends a down (0) then an up (1): menu 187, home 3, back 304, and the long
        // press on back 302.
        assertEquals(java.util.Arrays.asList("0:187", "1:187", "0:3", "1:3", "0:304", "1:304", "0:302", "1:302"),
                keysSince(before));
    }

    @Test
    public void thePlayersVirtualKeysSendHomeAndBack() throws Exception {
        open();
        PlayerFragment fragment = (PlayerFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_player);
        int before = com.cylara.acsdk.adapter.ShadowAcsInputEx.keys().size();
        // Shows the virtual key layout, so its buttons are shown and checkedPerformClick accepts
        // them.
        fragment.triggerVirkeyLayout();
        // checkedPerformClick refuses a view that is not shown.
        shadowOf((View) fragment.getView().findViewById(R.id.btnHome)).checkedPerformClick();
        shadowOf((View) fragment.getView().findViewById(R.id.btnBack)).checkedPerformClick();
        // Home sends 3 and back sends 4, each as down then up.
        assertEquals(java.util.Arrays.asList("0:3", "1:3", "0:4", "1:4"), keysSince(before));
    }
}
