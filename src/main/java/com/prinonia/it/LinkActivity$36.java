package com.prinonia.it;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.File;

import unnamed.DownloadListener;

/**
 * Download callbacks for LinkActivity; every callback hops to the UI thread because the dialog and
 * the activity's views are touched there.
 */
class LinkActivity$36 implements DownloadListener {
        final LinkActivity activity;
        final boolean checkBackup;

        final String name;

        LinkActivity$36(final LinkActivity activity, final boolean checkBackup, final String name) {
            this.activity = activity;
            this.checkBackup = checkBackup;
            this.name = name;
        }

        /**
         * Does nothing if the dialog was cancelled or never shown, so late progress events are
         * dropped.
         */
        private void updateProgress(int progress) {
            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.setMax(100);
                activity.progressDialog.setProgress(progress);
            }
        }

        private void showProgressDialog() {
            // Replaces any previous dialog reference on the activity; later callbacks act on this
            // newest one.
            activity.progressDialog = new ProgressDialog(activity, R.style.AppCompatAlertDialogStyle);
            activity.progressDialog.setMessage("Please wait...");
            activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            activity.progressDialog.setIndeterminate(false);
            // Tapping outside cancels the dialog but not the download, so onComplete may still
            // arrive after it is gone.
            activity.progressDialog.setCanceledOnTouchOutside(true);
            activity.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            activity.progressDialog.show();
        }

        @Override
    public void onComplete(final File file) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()){
                        activity.progressDialog.dismiss();
                    }
                    activity.handleDownloadedFile(file);
                }
            });
        }

        @Override
    public void onStart() {
            activity.runOnUiThread(() -> showProgressDialog());
        }

        @Override
    public void onFailed() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike onComplete, this dismisses without an isShowing check.
                    if (activity.progressDialog != null){
                        activity.progressDialog.dismiss();
                    }
                    // Load link backup.
                    if (checkBackup){
                        // Only when checkBackup is set does a failure fall through to the backup
                        // link for the same name.
                        activity.loadBackupLink(name);
                    }
                }
            });
        }

        @Override
    public void onProgress(int progress) {
            activity.runOnUiThread(()-> updateProgress(progress));
        }
    }
