/*
 * Shows a non-cancelable dialog with a message and one or two buttons, where each button reports
 * the dialog id to a ConfirmDialogFragment.Listener and then dismisses. newInstance stores the
 * dialog id, the message resource id and the hide flag in the arguments bundle, and onCreateView
 * and hasDialogId read them back, so instances must be built through it. onCreate picks the
 * listener, onCreateView wires the buttons, and onStart sizes the dialog window from the
 * activity's visible display frame.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class PermissionInfoDialogFragment extends BaseDialogFragment {
    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.PermissionInfoDialogFragment";

    private static final String DIALOG_ID = "dialog_id";
    private static final String MESSAGE_ID = "message_id";
    private static final String HIDE_NEGATIVE_BUTTON = "hide_negative_button";

    /**
     * On phones, the share of the screen's longer edge given to the dialog; the shorter edge gets
     * SHORT_EDGE_SCALE.
     */
    private static final float LONG_EDGE_SCALE = 0.6F;
    private static final float SHORT_EDGE_SCALE = 0.95F;
    /**
     * Tablets get a fixed size in dp, the same in both orientations.
     */
    private static final float TABLET_HEIGHT_DP = 400.0F;
    private static final float TABLET_WIDTH_DP = 400.0F;

    /**
     * Chosen in onCreate; button clicks call it with the dialog id and a null second argument.
     */
    private ConfirmDialogFragment.Listener listener;

    public static PermissionInfoDialogFragment newInstance(int dialogId, int messageId, boolean hideNegativeButton) {
        PermissionInfoDialogFragment fragment = new PermissionInfoDialogFragment();

        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        args.putInt(MESSAGE_ID, messageId);
        args.putBoolean(HIDE_NEGATIVE_BUTTON, hideNegativeButton);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Try to find parent target fragment, if there isn't one then the parent activity
        // must implement ConfirmDialogFragment.Listener and it will receive the callback
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ConfirmDialogFragment.Listener) {
            listener = (ConfirmDialogFragment.Listener) targetFragment;

        } else {
            listener = (ConfirmDialogFragment.Listener) getActivity();

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Throws if no arguments were set; newInstance always sets them.
        Bundle arguments = requireArguments();
        int dialogId = arguments.getInt(DIALOG_ID);
        int messageId = arguments.getInt(MESSAGE_ID);

        View root = inflater.inflate(R.layout.dialog_fragment_permission_info, null);

        TextView buttonPositive = root.findViewById(R.id.buttonPositive);
        buttonPositive.setOnClickListener(view -> {
            // The listener runs before dismiss, while the dialog is still showing.
            listener.dialogPositive(dialogId, null);
            dismiss();
        });

        TextView buttonNegative = root.findViewById(R.id.buttonNegative);
        // When hidden, the negative button gets no click listener, and GONE also removes it from
        // the layout.
        if (arguments.getBoolean(HIDE_NEGATIVE_BUTTON)) {
            buttonNegative.setVisibility(View.GONE);

        } else {
            buttonNegative.setOnClickListener(view -> {
                listener.dialogNegative(dialogId, null);
                dismiss();
            });
        }

        TextView message = root.findViewById(R.id.message);
        // messageId must name an existing string resource, or getString throws.
        message.setText(getResources().getString(messageId));

        // Back presses and outside taps cannot close the dialog, so only the buttons end it.
        setCancelable(false);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizing uses the host activity's window, not the dialog's own.
        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }

        Rect windowRect = new Rect();
        View rootView = window.getDecorView();
        // Fills windowRect with the visible part of the activity window, excluding system
        // decorations such as the status bar.
        rootView.getWindowVisibleDisplayFrame(windowRect);

        // Compute dialog size based on screen size
        int width, height;
        if (Utilities.isTablet()) {
            width = Utilities.convertDpToPixels(TABLET_WIDTH_DP, requireContext());
            height = Utilities.convertDpToPixels(TABLET_HEIGHT_DP, requireContext());

        } else {
            int orientation = getResources().getConfiguration().orientation;
            // Example: a portrait frame of 1080x2000 gives 1080*0.95=1026 wide and 2000*0.6=1200
            // tall. A landscape frame of 2000x1080 gives 1200 wide and 1026 tall, so the long edge
            // always gets 60 percent; the int cast drops any fraction.
            float widthMultiplier = orientation == Configuration.ORIENTATION_PORTRAIT ? SHORT_EDGE_SCALE : LONG_EDGE_SCALE;
            float heightMultiplier = orientation == Configuration.ORIENTATION_PORTRAIT ? LONG_EDGE_SCALE : SHORT_EDGE_SCALE;
            width = (int) ((float) windowRect.width() * widthMultiplier);
            height = (int) ((float) windowRect.height() * heightMultiplier);
        }

        Window dialogWindow = getDialog().getWindow();
        // If the dialog has no window, the computed size is simply not applied.
        if (dialogWindow != null) {
            dialogWindow.setLayout(width, height);
        }
    }

    public boolean hasDialogId(int dialogId) {
        // Compares against the id that newInstance stored.
        return requireArguments().getInt(DIALOG_ID) == dialogId;
    }
}
