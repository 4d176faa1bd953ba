package com.screenshot;

import android.content.DialogInterface;

/**
 * "Enable" button of the storage permission dialog.
 */
public class StoragePermissionClickListener implements DialogInterface.OnClickListener {

    public final ScreenshotHelper mHelper;

    public StoragePermissionClickListener(ScreenshotHelper helper) {
        mHelper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This sets the pending flag, so resumePendingPermission continues after the user answers.
        mHelper.requestStoragePermission();
    }
}
