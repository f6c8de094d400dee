/*
 * Lays out, in code, a header button, a hidden progress row and a fragment container, then places
 * the screen chosen from the launching intent in the container. The fragments call back into the
 * public methods to show progress, set the header button, switch to the confirmation screen or
 * hand back a code and JSON. The result intent is one shared field, so extras that postOcrData
 * adds before optionBack go out together with the code and JSON.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.VedioComponent;
import com.lorritor.module.IDResponse;

/**
 * Hosts the identity-check screens. The intent picks the screen: a component under "component"
 * (OCRComponent, LivingComponent or VedioComponent), or an IDResponse under "result" for the
 * confirmation. The result goes back to the caller as "code" and "json" extras.
 */
public class SuperActivity extends Activity {
    /**
     * Key of the result code in the returned intent; optionBack writes it alongside the JSON under
     * EXTRA_JSON.
     */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_JSON = "json";

    public interface OnRightClickListener {
        void click();
    }

    /**
     * Collects result extras across calls; setResult in optionBack sends whatever has been added
     * by then.
     */
    private final Intent result = new Intent();
    /**
     * Starts true; only setShowAgree changes it, and this class never reads it itself.
     */
    private boolean showAgree = true;
    private TextView rightButton;
    /**
     * While null, a click on the header button does nothing; the three-argument setRightButton
     * sets it and cancelRightButton clears it.
     */
    private OnRightClickListener rightClickListener;
    private View progress;
    private TextView progressText;
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        rightButton = new TextView(this);
        rightButton.setGravity(Gravity.END);
        rightButton.setVisibility(View.GONE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightClickListener != null) {
                    rightClickListener.click();
                }
            }
        });
        root.addView(rightButton);
        LinearLayout progressRow = new LinearLayout(this);
        progressRow.addView(new ProgressBar(this));
        progressText = new TextView(this);
        progressRow.addView(progressText);
        progressRow.setVisibility(View.GONE);
        progress = progressRow;
        root.addView(progressRow);
        FrameLayout container = new FrameLayout(this);
        // A generated id lets the fragment transaction find the container without an XML layout.
        containerId = View.generateViewId();
        container.setId(containerId);
        // Height 0 with weight 1 makes the container take all the space left below the button and
        // the progress row.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // On recreation the fragment manager restores the last screen itself, so a screen is added
        // only on first creation.
        if (savedInstanceState == null) {
            Fragment screen = screenFor(getIntent());
            if (screen != null) {
                show(screen);
            } else {
                // An intent with neither a known component nor an IDResponse closes the activity
                // without setting a result.
                finish();
            }
        }
    }

    private Fragment screenFor(Intent intent) {
        // Components are checked first, so an intent carrying both a component and a result opens
        // the component's screen.
        Parcelable component = intent.getParcelableExtra("component");
        if (component instanceof OCRComponent) {
            return OcrFragment.newInstance((OCRComponent) component);
        } else if (component instanceof LivingComponent) {
            return LivenessFragment.newInstance((LivingComponent) component);
        } else if (component instanceof VedioComponent) {
            return ProofVideoTFragment.newInstance((VedioComponent) component);
        }
        Object read = intent.getSerializableExtra("result");
        // instanceof is false for null, so a missing result extra gives null; showIdNumber
        // defaults to false.
        return read instanceof IDResponse
                ? ConfirmFragment.newInstance((IDResponse) read, intent.getBooleanExtra("showIdNumber", false)) : null;
    }

    private void show(Fragment screen) {
        // commitAllowingStateLoss does not throw when the switch comes after onSaveInstanceState,
        // but such a switch can be lost if the activity is later restored.
        getFragmentManager().beginTransaction().replace(containerId, screen).commitAllowingStateLoss();
    }

    /** Hands a screen's result to the caller and closes. */
    public void optionBack(int code, String json) {
        result.putExtra(EXTRA_CODE, code);
        result.putExtra(EXTRA_JSON, json);
        // RESULT_OK is sent whatever the code, so the caller tells outcomes apart by the code
        // extra.
        setResult(RESULT_OK, result);
        finish();
    }

    /** The confirmed name and number travel with the result. */
    public void postOcrData(String idName) {
        result.putExtra("id_name", idName);
        // The number is read from the static AuthBuilder.ID_NO as it stands at this moment; only
        // the name comes from the argument.
        result.putExtra("id_no", AuthBuilder.ID_NO);
    }

    /** Both card sides are read: the user checks what was read. */
    public void onOcrFinished(IDResponse idResponse) {
        // The second argument is the same flag that screenFor reads as showIdNumber: false here,
        // true in showCardManual.
        show(ConfirmFragment.newInstance(idResponse, false));
    }

    /** The user enters the card by hand, from what was read so far. */
    public void showCardManual(IDResponse idResponse) {
        show(ConfirmFragment.newInstance(idResponse, true));
    }

    public void setProgress(String text) {
        progressText.setText(text);
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the same row as setProgress, leaving its text as last set.
     */
    public void toggleLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setRightButton(String text, int iconRes, OnRightClickListener listener) {
        rightClickListener = listener;
        // The listener is stored first, so it is in place by the time the button can become
        // visible.
        setRightButton(text, iconRes);
    }

    public void setRightButton(String text, int iconRes) {
        rightButton.setText(text);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
        // The button hides only when there is neither text nor icon: text "" with icon 0 hides it,
        // while text "" with an icon shows it.
        boolean empty = (text == null || text.isEmpty()) && iconRes == 0;
        rightButton.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    public void cancelRightButton() {
        // Clearing the listener as well means a later setRightButton(text, icon) shows a button
        // that does nothing until a listener is set again.
        rightClickListener = null;
        rightButton.setVisibility(View.GONE);
    }

    public boolean isShowAgree() {
        return showAgree;
    }

    public void setShowAgree(boolean showAgree) {
        this.showAgree = showAgree;
    }
}
