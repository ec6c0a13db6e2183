/*
 * Builds a dialog entirely in code: a vertical stack of a title, a weighted content frame and a
 * row of borderless action buttons, each given an id from the library's R. The Builder stores
 * texts and a layout id, and build() creates the dialog through the overridable onBuild, fills in
 * the texts, inflates the layout into the frame and finishes with onBuildDone. The listener
 * setters on the dialog return it, so they can be chained after build().
 */
package com.norritec.mymaterial.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritec.mymaterial.R;

/**
 * A dialog made of a title, the content inflated from a layout and a row of action buttons
 * (neutral on the left, negative and positive on the right). An action button shows only when
 * its text is set; a tap on it runs the listener given through the matching
 * ...ActionClickListener method and does not close the dialog by itself.
 */
public class Dialog extends android.app.Dialog {

    private TextView mTitle;
    private FrameLayout mContent;
    private Button mPositive;
    private Button mNegative;
    private Button mNeutral;

    public Dialog(Context context, int styleId) {
        super(context, styleId);
        // The window title feature must be turned off before setContentView below; the title row
        // here is an ordinary TextView instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context ctx = getContext();
        // 16 dp in pixels, for example 48 px at density 3.0; the title and the content use it on
        // the top and sides, with 0 at the bottom.
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        mTitle = new TextView(ctx);
        mTitle.setId(R.id.mymaterial_title);
        mTitle.setTextSize(20);
        mTitle.setPadding(pad, pad, pad, 0);
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mContent = new FrameLayout(ctx);
        mContent.setPadding(pad, pad, pad, 0);
        // Height 0 with weight 1 makes the content fill the space left by the title and actions,
        // which matters when layoutParams gives the window a fixed or MATCH_PARENT height.
        root.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        mNeutral = actionButton(ctx, R.id.mymaterial_neutral);
        actions.addView(mNeutral);
        // This weighted empty View takes all spare width, which splits the row into a left group
        // and a right group.
        actions.addView(new View(ctx), new LinearLayout.LayoutParams(0, 0, 1f));
        mNegative = actionButton(ctx, R.id.mymaterial_negative);
        actions.addView(mNegative);
        mPositive = actionButton(ctx, R.id.mymaterial_positive);
        actions.addView(mPositive);
        root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private static Button actionButton(Context ctx, int id) {
        // The style attribute passed as defStyleAttr gives the theme's borderless button look.
        Button button = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
        button.setId(id);
        button.setVisibility(View.GONE);
        return button;
    }

    private static void text(TextView view, CharSequence text) {
        view.setText(text);
        // TextUtils.isEmpty treats null and "" alike, so build() works with any subset of texts
        // set.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Width and height of the dialog window (ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT or pixels). */
    public Dialog layoutParams(int width, int height) {
        // The Builder stores no size, so this is called on the built dialog when a size other than
        // the default is needed.
        getWindow().setLayout(width, height);
        return this;
    }

    public Dialog positiveActionClickListener(View.OnClickListener listener) {
        // Replaces any earlier listener; to close the dialog on a tap, the listener has to call
        // dismiss() itself.
        mPositive.setOnClickListener(listener);
        return this;
    }

    public Dialog negativeActionClickListener(View.OnClickListener listener) {
        mNegative.setOnClickListener(listener);
        return this;
    }

    public Dialog neutralActionClickListener(View.OnClickListener listener) {
        mNeutral.setOnClickListener(listener);
        return this;
    }

    /**
     * Collects the title, action texts and content layout; build(Context) makes the dialog from
     * them and then calls onBuildDone, where callers look up their views and set the action
     * listeners.
     */
    public static class Builder {
        protected int mStyleId;
        private CharSequence mTitle;
        private CharSequence mPositive;
        private CharSequence mNegative;
        private CharSequence mNeutral;
        /**
         * 0 means no content layout: build() inflates only a non-zero id, otherwise the frame
         * stays empty.
         */
        private int mLayoutId;

        public Builder(int styleId) {
            mStyleId = styleId;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder positiveAction(CharSequence action) {
            mPositive = action;
            return this;
        }

        public Builder negativeAction(CharSequence action) {
            mNegative = action;
            return this;
        }

        public Builder neutralAction(CharSequence action) {
            mNeutral = action;
            return this;
        }

        public Builder contentView(int layoutId) {
            mLayoutId = layoutId;
            return this;
        }

        public Dialog build(Context context) {
            // onBuild runs first so that a subclass can supply its own Dialog subtype; the texts
            // and layout are then applied to whatever it returns.
            Dialog dialog = onBuild(context, mStyleId);
            text(dialog.mTitle, mTitle);
            text(dialog.mPositive, mPositive);
            text(dialog.mNegative, mNegative);
            text(dialog.mNeutral, mNeutral);
            if (mLayoutId != 0) {
                // With attachToRoot true, the inflated views go straight into the content frame
                // and take their layout params from it.
                LayoutInflater.from(dialog.getContext()).inflate(mLayoutId, dialog.mContent, true);
            }
            onBuildDone(dialog);
            return dialog;
        }

        protected Dialog onBuild(Context context, int styleId) {
            // Overrides must still return this Dialog class or a subclass, since build() writes to
            // its private views.
            return new Dialog(context, styleId);
        }

        protected void onBuildDone(Dialog dialog) {
        }
    }
}
