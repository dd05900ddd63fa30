/*
 * Shows a transparent progress dialog with a spinner and a message, but only when loading lasts
 * past a delay, and keeps it visible for a minimum time once shown. show() stamps a start time and
 * posts a runnable that shows the dialog after DELAY_MILLISECOND, unless cancel() has stamped a
 * stop time by then. cancel() checks whether showing began and whether onStart has bound the
 * views, then dismisses the dialog at once or after SHOW_MIN_MILLISECOND. Both methods create
 * Handlers on the calling thread, so that thread needs a Looper, and the posted runnables run on
 * it.
 */
package net.obdefen.util.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import net.obdefen.myojiAndroid.R;

/**
 * ProgressDialogを表示するフラグメント
 *
 * This uses AVLoadingIndicatorView.
 */
public class MyProgressFragment extends DialogFragment {

    /**
     * 最低表示時間
     */
    private static final int SHOW_MIN_MILLISECOND = 300;

    /**
     * 指定時間内ならダイアログを出さない（短時間のロードはくるくるを出さない）
     */
    private static final int DELAY_MILLISECOND = 450;

    private String mMessage;
    private TextView mProgressMessage;
    private AVLoadingIndicatorView avi;

    /**
     * mStopMillisecond holds Long.MAX_VALUE while no cancel has happened. cancel sets it to the
     * current time, and the delayed show compares against it.
     */
    private long mStartMillisecond;
    private long mStopMillisecond;
    private boolean mStartedShowing;


    /**
     * The message is stored in the arguments Bundle, so onCreateDialog can read it back, also when
     * the fragment is recreated.
     */
    public static MyProgressFragment newInstance(String message) {
        MyProgressFragment dialog = new MyProgressFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mMessage = getArguments().getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.TransparentDialogTheme);

        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.my_progress_dialog, null));

        return builder.create();
    }

    /**
     * Views are looked up here because they exist only once the dialog is built. A non-null avi
     * later tells cancel that this step ran.
     */
    @Override
    public void onStart() {
        super.onStart();
        avi = (AVLoadingIndicatorView) getDialog().findViewById(R.id.avi);
        mProgressMessage = (TextView) getDialog().findViewById(com.wang.avi.R.id.message);
        // message set
        mProgressMessage.setText(mMessage);
    }


    // Show/Close Dialog

    // ダイアログを表示（Delay付）
    @Override
    public void show(final FragmentManager manager, final String tag) {
        mStartMillisecond = System.currentTimeMillis();
        mStartedShowing = false;
        mStopMillisecond = Long.MAX_VALUE;
        Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Example: show at t=0 posts this for t=450. If cancel ran at t=200, the
                        // stop time 200 is not later than 450, so nothing is shown.
                        if (mStopMillisecond > System.currentTimeMillis()) {
                            showDialogAfterDelay(manager, tag);
                        }
                    }
                },
                DELAY_MILLISECOND);
    }

    // 実際の表示
    private void showDialogAfterDelay(FragmentManager manager, String tag) {
        mStartedShowing = true;
        // If the normal show throws, the fragment is added through a transaction committed with
        // commitAllowingStateLoss, which allows the commit after the host's state was saved.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    // ダイアログを閉じる
    public void cancel() {
        mStopMillisecond = System.currentTimeMillis();
        // Before showing has begun there is nothing to dismiss; the stop time alone stops the
        // pending show.
        if (mStartedShowing) {
            if (avi != null) {
                cancelWhenShowing();
            } else {
                cancelWhenNotShowing();
            }
        }
    }

    private void cancelWhenShowing() {
        try {
            // 最小の表示時間より早くdimissするのを防ぐ
            if (mStopMillisecond < mStartMillisecond + DELAY_MILLISECOND + SHOW_MIN_MILLISECOND) {
                // Preventing closure less than minimum display time
                Handler handler = new Handler();
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dismissAllowingStateLoss();
                                } catch (Exception e) {
                                }
                            }
                        },
                        SHOW_MIN_MILLISECOND);
            } else {
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Used when showing has begun but onStart has not bound the views. It dismisses after
     * SHOW_MIN_MILLISECOND and swallows any exception from the dismiss.
     */
    private void cancelWhenNotShowing() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dismissAllowingStateLoss();
                            } catch (Exception e) {
                            }
                        }
                    },
                    SHOW_MIN_MILLISECOND);
        } catch (Exception e) {
        }
    }

    /**
     * Set message text
     */
    public void setMessage(String message) {
        mMessage = message;
        // Updating the argument as well lets a later onCreateDialog read the new text. If no view
        // is bound and no dialog exists, only the stored text changes, and onStart applies it.
        if (getArguments() != null) {
            getArguments().putString("message", message);
        }
        if (mProgressMessage == null) {
            if (getDialog() == null) {
                return;
            }
            mProgressMessage = (TextView) getDialog().findViewById(com.wang.avi.R.id.message);
        }
        mProgressMessage.setText(message);
    }
}
