/*
 * Shows a help title and detail passed as intent extras, and opens one of two links from the same
 * extras in an external activity. A link opens only while the device is online; otherwise the
 * screen shows the not-online toast. The close view finishes the screen at any time. The links are
 * read once in onCreate and kept in fields for the click handler.
 */
package com.belrorio.proximitysensor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrorio.proximitysensor.util.Globals;

/**
 * Shows HELP_TITLE and HELP_DETAIL, with buttons that open HELP_TROUBLESHOOTING_LINK and
 * HELP_TUTORIALS_PLAYLIST_LINK.
 */
public class HelpActivity extends Activity implements View.OnClickListener, ActivityDynamics {

    private Activity activity;
    private String troubleshootingLink, tutorialsPlaylistLink;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        activity = this;
        // Falls back to an empty bundle so a launch without extras still works; every getString
        // below then yields null.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        troubleshootingLink = extras.getString("HELP_TROUBLESHOOTING_LINK");
        tutorialsPlaylistLink = extras.getString("HELP_TUTORIALS_PLAYLIST_LINK");

        ((TextView) findViewById(R.id.tHelpTitle)).setText(extras.getString("HELP_TITLE"));
        ((TextView) findViewById(R.id.tHelpDetail)).setText(extras.getString("HELP_DETAIL"));
        findViewById(R.id.bHelpTroubleshooting).setOnClickListener(this);
        findViewById(R.id.bHelpTutorials).setOnClickListener(this);
        findViewById(R.id.vClose).setOnClickListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void releaseResources()
    {

    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Close is handled before the connectivity check, so it works offline; any other clicked
        // id that is not the troubleshooting button opens the playlist link.
        if (id == R.id.vClose)
            finish();
        else if (!Globals.isConnected(activity))
            Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        else
            Globals.startExternalActivity(id == R.id.bHelpTroubleshooting ? troubleshootingLink : tutorialsPlaylistLink, Intent.ACTION_VIEW, activity);
    }

}
