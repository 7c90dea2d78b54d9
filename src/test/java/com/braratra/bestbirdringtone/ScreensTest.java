package com.braratra.bestbirdringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void probe() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, AudioService.class),
                audioService.onBind(new android.content.Intent("com.braratra.bestbirdringtone.audio.action.START", null, app, AudioService.class)));
        Activity a = Robolectric.buildActivity(Audio614459.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
        ViewGroup rows = (ViewGroup) r.getChildAt(0);
        System.out.println("rows " + rows.getChildCount() + " title " + a.getTitle() + " ab " + a.getActionBar());
        View row = rows.getChildAt(1);
        System.out.println("long " + row.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d);
        System.out.println("appname " + AppInfo.getName(a, AppInfo.getNameId(a)) + " id " + AppInfo.getNameId(a));
        System.out.println("res " + ThemeUtils.getResourceId(a, R.attr.toolbar_theme) + " " + R.style.ToolbarTheme
            + " fg " + Integer.toHexString(ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(a, R.style.ToolbarTheme)))
            + " in " + Integer.toHexString(ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(a, R.style.ToolbarTheme), -1))
            + " cp " + Integer.toHexString(ThemeUtils.getColor(a, R.attr.colorPrimary)));
    }
}
