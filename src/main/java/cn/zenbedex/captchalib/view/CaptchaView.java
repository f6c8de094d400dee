/*
 * Builds a horizontal row of an icon and a label in code, with a default icon, click text and
 * colour taken from resources. refresh starts a RotateYAnimation on the icon and stopLoading
 * clears it. The label and icon setters let the caller show each state.
 */
package cn.zenbedex.captchalib.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenbedex.captchalib.R;

/**
 * 嵌入式验证按钮：图标加文字，验证中图标旋转
 */
public class CaptchaView extends LinearLayout {
    private final ImageView icon;
    private final TextView label;

    public CaptchaView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        label = new TextView(context);
        addView(icon);
        addView(label);
        setIcon(R.drawable.icon);
        setLabel(R.string.td_click);
        setLabelColor(context.getResources().getColor(R.color.td_src_text));
    }

    public void refresh() {
        // Each call starts a new animation, which replaces any animation already running on the
        // icon.
        icon.startAnimation(new RotateYAnimation());
    }

    public void stopLoading() {
        icon.clearAnimation();
    }

    public void setLabel(int resId) {
        label.setText(resId);
    }

    public CharSequence getLabel() {
        return label.getText();
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setLabelColor(int color) {
        label.setTextColor(color);
    }
}
