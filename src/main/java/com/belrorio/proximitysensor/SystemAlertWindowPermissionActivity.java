package com.belrorio.proximitysensor;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.belrorio.proximitysensor.util.Globals;

/**
 * The troubleshooting screen turned to the overlay permission: its action opens the system
 * overlay settings for this app, and once the permission is granted the main screen comes back.
 */
public class SystemAlertWindowPermissionActivity extends TroubleshootingActivity {

    @Override
    protected void onResume()
    {
        super.onResume();

        if (Globals.canDrawOverlays(this))
        {
            Globals.startGenericActivity(this, null, Intent.FLAG_ACTIVITY_NEW_TASK, MainActivity.class);
            finish();
            return;
        }

        tWelcomeTitle.setText(res.getString(R.string.overlay_permission_title));
        tWelcomeMessage.setText(res.getString(R.string.overlay_permission_message));
        tWelcomeAction.setText(res.getString(R.string.overlay_permission_action));
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.vWelcomeAction)
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        else
            super.onClick(view);
    }

}
