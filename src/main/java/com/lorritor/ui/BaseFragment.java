/*
 * A base fragment that keeps its host activity as a SuperActivity and releases the shared
 * TaskManager when it is destroyed. It handles permission results under one request code, either
 * showing a denied dialog that fails and closes the host, or calling the onPermissionSucceed hook.
 * It also sets up a one-time agreement checkbox whose label colour follows the checked state, and
 * it offers reflection and string helpers for subclasses.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.net.TaskManager;
import com.lorritor.module.BaseResponse;
import com.lorritor.util.PermissionTool;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment{
	static final int ORIENTATION_PORTRAIT = 1;
	
	/**
	 * Only results carrying this code are handled in onRequestPermissionsResult; results with any
	 * other code are ignored.
	 */
	protected static final int PERMISSION_REQUEST_CODE = 100;

	/**
	 * Static, so one width and height are shared by every fragment instance in the process.
	 */
	static int mPreviewWidth;
	static int mPreviewHeight;

	protected SuperActivity mHost;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a SuperActivity; the later methods use
		// mHost without a null check, so they depend on onAttach having run.
		mHost = (SuperActivity) activity;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // Runs whenever any subclass is destroyed, so the process-wide TaskManager is released
	    // even if this fragment never added a task.
	    TaskManager.getInstance().release();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// A non-null result goes to the denied dialog, and null leads to onPermissionSucceed.
			String permission = PermissionTool.hasDeniedPermission(permissions, grantResults);
			if (permission != null) {
				showPermissionDeniedDialog(permission);
			} else {
				onPermissionSucceed();
			}
		}
	}
	
	/**
	 * An empty hook that subclasses override to continue after all permissions are granted.
	 */
	public void onPermissionSucceed(){

	}

	public void showPermissionDeniedDialog(String permission) {
		// The dialog's button reports an AUTHORITY_FAILD response with code -1 to the host and
		// then finishes the activity.
		PermissionTool.showPermissionDeniedDialog(getActivity(), permission, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.e("faceAuthSimple", "cloase @ showPermissionDeniedDialog");
				BaseResponse mBaseResponse = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
				mHost.optionBack(-1, mBaseResponse.toJson());
				mHost.finish();
			}
		});
	}

	/**
	 * Reads the private field mHasPermission from the Camera object by reflection. Any failure,
	 * such as a missing field, a non-Boolean value or an access error, falls through to return
	 * true, so the result is false only when that field exists and holds false.
	 */
	public boolean isHasPermission(Camera camera) {
		try {
			Class<?> cls = camera.getClass();
			Field field = cls.getDeclaredField("mHasPermission");

			field.setAccessible(true);
			return (Boolean) field.get(camera);
		} catch (Exception e) {
		} 
		return true;
	}

	public void agreeChanged(boolean isChecked) {
		setAgreeText(isChecked);

	}

	public void hideAgreeLayout() {
		View mView = getView();
		// getView() returns null before onCreateView and after the view is destroyed.
		mView.findViewById(R.id.agree_layout).setVisibility(View.GONE);

	}

	public void showAgree(View view) {
		// The host flag is cleared after the first setup, so the layout and its listener are
		// prepared at most once until the host sets the flag again.
		if (mHost.isShowAgree()) {
			view.findViewById(R.id.agree_layout).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.tv_agree)).setText(Html.fromHtml("<font color='gray' size='20'>我已阅读并同意</font><font color='#12addd' size='15'>《用户协议》</font>"));
			((CheckBox) view.findViewById(R.id.check_box_agree)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					agreeChanged(isChecked);
				}
			});
			mHost.setShowAgree(false);
		}

	}

	/**
	 * The two texts differ only in the colour of the first part: grey when checked and white when
	 * unchecked.
	 */
	public void setAgreeText(boolean isAgree) {
		View mView = getView();
		TextView tv_agree = ((TextView) mView.findViewById(R.id.tv_agree));

		if (isAgree) {
			tv_agree.setText(Html.fromHtml("<font color='gray' size='20'>我已阅读并同意</font><font color='#12addd' size='15'>《用户协议》</font>"));
		} else {
			tv_agree.setText(Html.fromHtml("<font color='#ffffff' size='20'>我已阅读并同意</font><font color='#12addd' size='15'>《用户协议》</font>"));
		}
	}

	/**
	 * Returns an empty string instead of throwing, for example when getString fails because the
	 * fragment is not attached.
	 */
	public String getStringSafely(int resId){
		String str = "";
		try{
			str = getString(resId);
			return str;
		}catch (Exception e){
			return str;
		}
	}
}
