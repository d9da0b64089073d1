/*
 * Shows a troubleshooting page inside the layout shared with the permission screen. initViews
 * binds the views and click listeners once in onCreate, and refreshViews rewrites colour, icons
 * and texts on every resume. A click on the action row opens the system app-info screen for the
 * app and closes the page. A click on help starts HelpActivity with a bundle of help strings. The
 * close button only finishes the activity.
 */
package com.belrorio.proximitysensor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.proximitysensor.util.Constants;
import com.belrorio.proximitysensor.util.Globals;

public class TroubleshootingActivity extends Activity implements View.OnClickListener, ActivityDynamics {

    /**
     * Holds this activity so the click handler can pass it as the Context for the Globals helpers.
     */
    private Activity activity;
    Resources res;
    View vWelcome;
    ImageView iWelcomeIndicator;
    TextView tWelcomeTitle, tWelcomeMessage, tWelcomeSuggestion;
    View vWelcomeHelp, vWelcomeAction;
    ImageView iWelcomeActionIndicator;
    TextView tWelcomeAction;
    ImageButton vClose;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        activity = this;
        res = getResources();

        // Must follow setContentView, because findViewById only finds views of the layout already
        // set.
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so the shared layout always shows the troubleshooting texts and
        // icons, whatever state it was left in.
        refreshViews();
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

    private void initViews()
    {
        // permission welcome page
        vWelcome = findViewById(R.id.vWelcome);
        iWelcomeIndicator = findViewById(R.id.iWelcomeIndicator);
        tWelcomeTitle = findViewById(R.id.tWelcomeTitle);
        tWelcomeMessage = findViewById(R.id.tWelcomeMessage);
        tWelcomeSuggestion = findViewById(R.id.tWelcomeSuggestion);

        vWelcomeAction = findViewById(R.id.vWelcomeAction);
        vWelcomeAction.setOnClickListener(this);
        iWelcomeActionIndicator = findViewById(R.id.iWelcomeActionIndicator);
        tWelcomeAction = findViewById(R.id.tWelcomeAction);

        vWelcomeHelp = findViewById(R.id.vWelcomeHelp);
        vWelcomeHelp.setOnClickListener(this);

        // close button
        vClose = findViewById(R.id.vClose);
        vClose.setOnClickListener(this);
    }

    private void refreshViews()
    {
        // permission welcome page
        vWelcome.setBackgroundColor(res.getColor(R.color.blue_500));
        // The icon is looked up by name at runtime. getIdentifier returns 0 when no mipmap has
        // that name.
        iWelcomeIndicator.setImageResource(res.getIdentifier("ic_build_white_48dp", "mipmap", getPackageName()));
        tWelcomeTitle.setText(res.getString(R.string.troubleshooting_title));
        tWelcomeMessage.setText(res.getString(R.string.troubleshooting_message));
        tWelcomeSuggestion.setText(res.getString(R.string.permissions_info));
        tWelcomeAction.setText(res.getString(R.string.check_action));
        iWelcomeActionIndicator.setImageResource(res.getIdentifier("ic_touch_app_black_36dp", "mipmap", getPackageName()));
    }

    @Override
    public void onClick(View view)
    {
        Bundle bundle = new Bundle();

        // Clicks from any other view fall through the switch and do nothing.
        switch (view.getId())
        {
            case R.id.vWelcomeAction:
                // The page finishes right after handing off to the app-info screen, so it is not
                // left open behind it.
                Globals.openAppInfo(activity, Constants.APP_PACKAGE_NAME);
                finish();
                break;

            case R.id.vWelcomeHelp:
                // These keys are the extras HelpActivity is started with: a title, a detail text
                // and two help links.
                bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
                bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
                bundle.putString("HELP_TROUBLESHOOTING_LINK", "https://helpsite.example/p/troubleshooting-general.html");
                bundle.putString("HELP_TUTORIALS_PLAYLIST_LINK", "https://youtube.com/playlist?list=PLAYLIST_ID_PLACEHOLDER");
                // The new-task flag starts HelpActivity in a new task.
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
                break;

            case R.id.vClose:
                finish();
                break;
        }
    }

}
