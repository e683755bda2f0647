/*
 * Shows a full-screen grid of the apps that accept plain text, limited to the default SMS app and
 * the packages in the app_names resource, and passes the "message" extra to the app the user taps.
 * onCreate reads the text first, then builds explicit intents from it, then gives them to
 * LLSharingGridAdapter, which reaches the PackageManager through the static instance. A tap
 * launches the target with request code 5201, and its return sets this activity's result and
 * closes it.
 */
package com.beldavel.LLSharingManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LLSharingActivity extends AppCompatActivity {

    public static LLSharingActivity instance;
    /**
     * LLSharingManager sets this to false before each launch, and a grid tap sets it to true; it
     * decides whether this activity reports RESULT_OK or RESULT_CANCELED.
     */
    public static boolean _isAppSelected;
    GridView _gridView;
    Intent[] _intents;
    String _textToShare;
    public final String TAG = LLSharingActivity.class.getSimpleName();

    /**
     * Reads _textToShare, so it must run after onCreate copies the extra. Each matching activity,
     * in query order, yields one explicit ACTION_SEND intent, so a package with two share
     * activities gives two cells and no match gives an empty grid.
     */
    public Intent[] GetSharingIntents(){
        List<String> appPackageNames = new ArrayList<String>();
        final PackageManager packageManager = getPackageManager();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, _textToShare);
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(i, 0);
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        appPackageNames.add(Telephony.Sms.getDefaultSmsPackage(this));
        appPackageNames.addAll(Arrays.asList(getResources().getStringArray(R.array.app_names)));
        for (int index = 0; index < resInfoList.size(); index++) {
            ResolveInfo resInfo = resInfoList.get(index);
            String packageName = resInfo.activityInfo.packageName;

            if (appPackageNames.contains(packageName)) {
                Intent targetIntent = new Intent();
                // Setting the component makes the intent explicit, so the launch skips the system
                // chooser and the adapter can resolve that exact activity.
                targetIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));

                targetIntent.setType("text/plain");
                targetIntent.setAction(android.content.Intent.ACTION_SEND);
                targetIntent.putExtra(Intent.EXTRA_TEXT, _textToShare);
                targetShareIntents.add(targetIntent);
            }
        }
        return targetShareIntents.toArray(new Intent[targetShareIntents.size()]);
    }

    // Logs the call and skips a null intent.
    public static void safeStartActivityForResult(LLSharingActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/beldavel/LLSharingManager/LLSharingActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The target app's own resultCode is ignored, so any return after a tap reports RESULT_OK
        // to the caller that waits on request code 5200.
        if(requestCode == 5201){
            if(_isAppSelected){
                setResult(Activity.RESULT_OK);
            }else{
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.llsharingactivity_layout);
        instance = this;
        _gridView = findViewById(R.id.gridView);
        _textToShare = getIntent().getStringExtra("message");
        _intents = GetSharingIntents();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LLSharingGridAdapter gridAdapter = new LLSharingGridAdapter(LLSharingActivity.this, _intents);
        _gridView.setAdapter(gridAdapter);

        _gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                        _isAppSelected = true;
                        safeStartActivityForResult(LLSharingActivity.this, _intents[position], 5201);
                    }
                }
        );

        final RelativeLayout thisBackground = findViewById(R.id.sharingBackground);

        thisBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // No setResult is called here, so the caller gets RESULT_CANCELED, which
                // LLSharingManager turns into the dismiss callback.
                finish();
            }
        });
    }
}
