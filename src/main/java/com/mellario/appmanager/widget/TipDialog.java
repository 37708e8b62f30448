/*
 * Builds a themed tip dialog from the dialog_notify layout through static factories. Each factory
 * fills the title, message and buttons and wires clicks to a DialogListener. The private
 * constructor inflates the layout, looks up the views and sets the window width to the display
 * width. Factories then adjust the text layout or hide the button row, and the setter methods
 * return the dialog for chaining. Button clicks and key presses reach the listener along with
 * requestId, so one listener can serve several dialogs.
 */
package com.mellario.appmanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.appmanager.R;
import com.mellario.session.Density;

/**
 * 
 * 提示对话框
 * 
 */
public final class TipDialog extends Dialog implements View.OnClickListener {

    /**
     * Both ids are read when the constructor looks up the buttons; a listener can compare a
     * clicked view's id against them.
     */
    public static int leftButtonId = R.id.left_button;

    public static int rightButtonId = R.id.right_button;

    private Context context;

    private int requestId;

    private TextView titleView;

    private TextView messageView;

    private TextView subMessageView;

    private Button rightButton;

    private Button leftButton;

    private DialogListener listener;

    private LinearLayout topLayout;

    private View contentView;

    public LinearLayout centerView;

    private ViewGroup bottomLayout;

    private TipDialog(Context context, int requestId) {
        super(context, R.style.Dialog_Tip);
        this.context = context;
        // Inflated with the application context and a null parent, then set as the whole content.
        contentView = LayoutInflater.from(this.context.getApplicationContext()).inflate(R.layout.dialog_notify, null);

        setContentView(contentView);
        this.requestId = requestId;

        topLayout = (LinearLayout) findViewById(R.id.dialog_top);
        titleView = (TextView) findViewById(R.id.titileText);
        messageView = (TextView) findViewById(R.id.textView);
        subMessageView = (TextView) findViewById(R.id.textView2);

        rightButton = (Button) findViewById(rightButtonId);
        leftButton = (Button) findViewById(leftButtonId);
        bottomLayout = (ViewGroup) findViewById(R.id.dialog_buttom);
        centerView = (LinearLayout) findViewById(R.id.centerView);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width in pixels of the whole display; the factories compare message widths against this
        // value.
        params.width = this.context.getResources().getDisplayMetrics().widthPixels;
        getWindow().setAttributes(params);
    }

    public static TipDialog newMessageDialog(Context context, int requestId, DialogListener listener,
            CharSequence message) {
        // Passing null labels keeps whatever button texts the layout defines.
        return newTwoLineDialog(context, requestId, listener, null, null, message);
    }

    public static TipDialog newTwoLineDialog(Context context, int requestId, DialogListener listener,
            CharSequence okLabel, CharSequence cancelLabel, CharSequence message) {
        TipDialog dialog = new TipDialog(context, requestId);

        TextView textView = dialog.messageView;
        textView.setVisibility(View.VISIBLE);

        dialog.requestId = requestId;
        dialog.rightButton.setOnClickListener(dialog);
        dialog.leftButton.setOnClickListener(dialog);
        dialog.listener = listener;

        if (cancelLabel != null) {
            dialog.leftButton.setText(cancelLabel);
        }

        if (okLabel != null) {
            dialog.rightButton.setText(okLabel);
        }

        if (message != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            String text = message.toString();
            float messageLength = textView.getPaint().measureText(text);
            // A message wider than the window less 55 dp wraps, left aligned with 15 px extra line
            // spacing; otherwise it is one centered line. E.g. with a 720 px window and 55 dp at
            // 110 px, the limit is 610 px, so a 650 px message wraps.
            if ((int) messageLength > (params.width - Density.dip.toPx(55.0F))) {
                textView.setSingleLine(false);
                textView.setLineSpacing(15, 1f);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                textView.setSingleLine(true);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            }
            textView.setText(message);
        }

        return dialog;
    }

    public static TipDialog newTitleDialog(Context context, int requestId, DialogListener listener, String title) {

        TipDialog dialog = new TipDialog(context, requestId);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Replaces the display width set in the constructor with FILL_PARENT for this variant.
        params.width = ViewGroup.LayoutParams.FILL_PARENT;

        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        dialog.requestId = requestId;
        dialog.listener = listener;

        dialog.titleView.setText(title);

        // No button listeners are wired and the button row is hidden, so this dialog shows only
        // the title and whatever the caller later puts into centerView.
        dialog.centerView.removeAllViews();

        dialog.bottomLayout.setVisibility(View.GONE);

        return dialog;
    }

    public static TipDialog newTitledMessageDialog(Context context, int requestId, DialogListener listener,
            String title, CharSequence message) {
        TipDialog dialog = new TipDialog(context, requestId);

        TextView textView = dialog.messageView;
        textView.setVisibility(View.VISIBLE);
        // A null or empty title leaves the layout's default title.
        if (!TextUtils.isEmpty(title)) {
            dialog.titleView.setText(title);
        }

        dialog.requestId = requestId;
        dialog.rightButton.setOnClickListener(dialog);
        dialog.leftButton.setOnClickListener(dialog);
        dialog.listener = listener;

        // Same wrapping rule as newTwoLineDialog; the buttons keep their layout labels here.
        if (message != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            String text = message.toString();
            float messageLength = textView.getPaint().measureText(text);
            if ((int) messageLength > (params.width - Density.dip.toPx(55.0F))) {
                textView.setSingleLine(false);
                textView.setLineSpacing(15, 1f);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                textView.setSingleLine(true);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            }
            textView.setText(message);
        }

        return dialog;
    }

    public final TipDialog setClearIcon() {
        ImageView imageView = (ImageView) findViewById(R.id.center_icon);
        imageView.setVisibility(View.VISIBLE);
        // Always shows the fixed clear image; setCenterIcon shows a caller's bitmap instead and
        // ignores null.
        imageView.setImageResource(R.drawable.notice_clear);
        return this;
    }

    public final TipDialog setCenterIcon(Bitmap icon) {
        if (icon != null) {
            ImageView imageView = (ImageView) findViewById(R.id.center_icon);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(icon);
        }
        return this;
    }

    public final TipDialog setSubMessage(CharSequence message) {
        // Null or empty text leaves the sub-message view untouched.
        if (!TextUtils.isEmpty(message)) {
            subMessageView.setVisibility(View.VISIBLE);
            subMessageView.setText(message);
        }

        return this;
    }

    public final void setCenterView(View v) {
        // Replaces anything already in the center area, including views from the layout.
        centerView.removeAllViews();
        centerView.addView(v);
    }

    @Override
    public final void onClick(View view) {
        // Both buttons route here; the listener tells them apart by the view, and its return value
        // is ignored.
        if (listener != null) {
            listener.onDialogClick(requestId, view);
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on open and pans the window rather than resizing it if
        // the keyboard appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The dialog's own key handling runs first and decides the return value; the listener is
        // only notified.
        boolean ret = super.onKeyDown(keyCode, event);
        if (listener != null) {
            listener.onDialogKey(requestId, keyCode, event);
        }
        return ret;
    }
}
