package com.screenshot;

import android.content.DialogInterface;

/**
 * "Enable" button of the screenshot permission dialog: asks for what the capture still lacks.
 */
public class ScreenshotPermissionClickListener implements DialogInterface.OnClickListener {

    public final ScreenshotHelper mHelper;

    public ScreenshotPermissionClickListener(ScreenshotHelper helper) {
        mHelper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each tap asks for one missing piece only, so the dialog may need showing again.
        mHelper.requestScreenshotPermissions();
    }
}
