/*
 * Robolectric tests for the permission screens. They cover how ScreenService diverts to
 * MissingPermissionActivity when something is missing, how that activity's overlay and
 * other-permission fragments drive the Dexter request flow, rationale dialog and denial snackbar,
 * and how GrantPermissionActivity forwards the screen-capture result to the service. Each test
 * starts from Host.ready, then denies or revokes only what it needs. When a Dexter request is
 * started, the tests build the DexterActivity themselves through the dexter helper and answer it
 * with onRequestPermissionsResult in place of the system.
 */
package com.syrafen.ezscreencorder.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.syrafen.ezscreencorder.Host;
import com.syrafen.ezscreencorder.UI.PermissionFragment;
import com.syrafen.ezscreencorder.UI.PermissionOverlayFragment;
import com.syrafen.ezscreencorder.screenrecorder.ScreenService;
import com.tealite.ezscreencorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
    /**
     * Short aliases for the two permissions the denial tests deny.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;

    private Application app;

    @Before
    public void setUp() {
        // Every test starts with all permissions granted and overlays allowed, then takes away
        // only what it is testing.
        app = Host.ready(4096);
    }

    /** The permission library keeps its request in a static; a failed test must not leave it open. */
    @After
    public void forgetPermissionRequest() throws ReflectiveOperationException {
        // set(null, null) works without an instance because the field is static, so the next
        // test's first request starts from no stored request.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void serviceWithoutPermissionsOpensPermissionScreenAndStops() {
        // First half: only CAMERA is missing, and overlays are still allowed.
        shadowOf(app).denyPermissions(CAMERA);
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class,
                new Intent("com.example.app.screenrecorder.action.startforeground")).create();

        // The permission screen is opened during create(), before any start command reaches the
        // service.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MissingPermissionActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("OVERLAY_PERMISSION_MISSING", false));
        assertEquals(app.getString(R.string.snack_grant_permissions), ShadowToast.getTextOfLatestToast());
        // The start command that follows must stop the service without it ever going to the
        // foreground, so no notification is left behind.
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());

        // Second half: every runtime permission is granted but overlays are refused, and that
        // alone is enough to open the permission screen again, here for a service built with no
        // intent.
        shadowOf(app).grantPermissions(CAMERA);
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(ScreenService.class).create();
        assertEquals(MissingPermissionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantingAllPermissionsShowsConfirmation() {
        // Denying all four permissions makes the activity host both fragments, with the
        // confirmation text hidden until a grant succeeds.
        shadowOf(app).denyPermissions(Host.PERMISSIONS);
        MissingPermissionActivity activity = Robolectric.buildActivity(MissingPermissionActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.permission_overlay_container)
                instanceof PermissionOverlayFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.permission_other_container)
                instanceof PermissionFragment);
        View other = activity.findViewById(R.id.permission_other_container);
        TextView confirm = other.findViewById(R.id.confirm_text);
        View grant = other.findViewById(R.id.permission_btn);
        assertEquals(View.INVISIBLE, confirm.getVisibility());

        grant.performClick();
        DexterActivity dexter = dexter(activity);
        // The request is compared as sets, so the order in which the fragment lists the
        // permissions does not matter.
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        assertEquals(new HashSet<>(Arrays.asList(Host.PERMISSIONS)), new HashSet<>(Arrays.asList(asked)));
        shadowOf(app).grantPermissions(Host.PERMISSIONS);
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every permission is
        // answered as granted; the grants are also set on the app first, so later checks agree.
        dexter.onRequestPermissionsResult(42, asked, new int[asked.length]);

        assertTrue(dexter.isFinishing());
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("Permission granted", confirm.getText().toString());
        assertEquals(View.INVISIBLE, grant.getVisibility());
    }

    @Test
    public void deniedPermissionsDialogListsMissingGroupsAndContinuesOrCancels() {
        // READ_EXTERNAL_STORAGE and CAMERA are denied, so the dialog is expected to name two
        // groups, the storage one and then the camera one.
        shadowOf(app).denyPermissions(READ, CAMERA);
        MissingPermissionActivity activity = Robolectric.buildActivity(MissingPermissionActivity.class).setup().get();
        View other = activity.findViewById(R.id.permission_other_container);
        View grant = other.findViewById(R.id.permission_btn);

        grant.performClick();
        // Passing READ and CAMERA marks both as needing a rationale, so Dexter calls back for a
        // rationale and the app shows its dialog instead of requesting straight away.
        DexterActivity dexter = dexter(activity, READ, CAMERA);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.show_permission_other_detail_sto) + "\n"
                        + activity.getString(R.string.show_permission_other_detail_cam) + "\n",
                dialog.getContentView().getText().toString());
        // While the rationale dialog is open, no system request has been made yet; only the
        // positive button continues it.
        assertNull(shadowOf(dexter).getLastRequestedPermission());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        assertEquals(new HashSet<>(Arrays.asList(READ, CAMERA)), new HashSet<>(Arrays.asList(asked)));
        // Two DENIED entries match the two permissions asked; after the denial the grant button
        // must stay visible, so the user can try again.
        dexter.onRequestPermissionsResult(42, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(dexter.isFinishing());
        assertEquals(View.VISIBLE, grant.getVisibility());

        // A second round takes the negative button: the request is cancelled without asking,
        // Dexter's screen finishes and a snackbar is shown instead.
        grant.performClick();
        dexter = dexter(activity, READ, CAMERA);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(dexter).getLastRequestedPermission());
        assertTrue(dexter.isFinishing());
        assertEquals(View.VISIBLE, grant.getVisibility());
        // Idling the main looper runs queued main-thread work, so the snackbar is in the view
        // hierarchy before its text and action are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.show_permission_other_msg), snackbar.getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The snackbar's action opens the app's details page in system settings, where denied
        // permissions can be changed by hand.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void leavingWhileDenialDialogIsOpenCancelsRequestSoGrantAsksAgain() {
        shadowOf(app).denyPermissions(CAMERA);
        ActivityController<MissingPermissionActivity> controller =
                Robolectric.buildActivity(MissingPermissionActivity.class).setup();
        View grant = controller.get().findViewById(R.id.permission_other_container).findViewById(R.id.permission_btn);

        grant.performClick();
        DexterActivity dexter = dexter(controller.get(), CAMERA);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        controller.pause().stop();
        assertFalse(dialog.isShowing());
        assertTrue(dexter.isFinishing());

        controller.restart().resume();
        grant.performClick();
        assertEquals(DexterActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overlayButtonOpensOverlaySettingsOnlyWhenNotAllowed() {
        ShadowSettings.setCanDrawOverlays(false);
        MissingPermissionActivity activity = Robolectric.buildActivity(MissingPermissionActivity.class).setup().get();
        View grant = activity.findViewById(R.id.permission_overlay_container).findViewById(R.id.permission_btn);

        grant.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:com.tealite.ezscreencorder"), settings.getData());

        ShadowSettings.setCanDrawOverlays(true);
        grant.performClick();
        // The earlier call already consumed the first started intent, so null here means the
        // second click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startToUseDialogAppearsOnceEverythingIsGrantedAndOkFinishes() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MissingPermissionActivity> controller =
                Robolectric.buildActivity(MissingPermissionActivity.class).setup();
        // Robolectric resets its dialog record between tests, so null means setup showed no dialog
        // while overlays were still refused.
        assertNull(ShadowDialog.getLatestDialog());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.snack_start_to_use_title), dialog.getContentView().getText().toString());
        controller.pause().resume();
        // The latest dialog is still the same object, so no second dialog was created by the extra
        // pause and resume.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void grantPermissionActivityHandsCaptureTokenToService() {
        // Both goals follow the same path; only the service action differs, with RECORD mapped to
        // startrecord and SCREENSHOT to screenshot.
        for (String goal : new String[]{"RECORD", "SCREENSHOT"}) {
            Activity activity = Robolectric.buildActivity(GrantPermissionActivity.class,
                    new Intent(app, GrantPermissionActivity.class).putExtra("goal", goal)).setup().get();
            Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The fake capture result carries the goal as a marker, so the assertion on the token
            // extra proves the service got this very result intent.
            Intent data = new Intent().putExtra("projection", goal);
            shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, data);

            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(ScreenService.class.getName(), start.getComponent().getClassName());
            assertEquals(goal.equals("RECORD") ? "com.example.app.screenrecorder.action.startrecord"
                    : "com.example.app.screenrecorder.action.screenshot", start.getAction());
            assertEquals(goal, ((Intent) start.getParcelableExtra("token")).getStringExtra("projection"));
            assertTrue(activity.isFinishing());
        }

        // Built without a goal extra and answered with RESULT_CANCELED and no data, the activity
        // must start no service and just finish.
        Activity refused = Robolectric.buildActivity(GrantPermissionActivity.class).setup().get();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(refused.isFinishing());
    }

    /** Opens the permission library's screen the activity started, with rationale for the given permissions. */
    private DexterActivity dexter(Activity activity, String... rationale) {
        // Takes the intent the activity started for Dexter, marks the rationale flags before
        // building, so they are in place when DexterActivity's setup runs, and returns the running
        // DexterActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        for (String permission : rationale) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        return Robolectric.buildActivity(DexterActivity.class, started).setup().get();
    }
}
