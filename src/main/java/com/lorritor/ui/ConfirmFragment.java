/*
 * Shows the name, ID number and validity period read from an ID card and lets the user edit the
 * name before confirming. Confirming validates the name and number and stores them in the static
 * AuthBuilder fields. If the name is unchanged, the host gets a success result built locally; if
 * it was edited, an AsyncTask sends the new name to the server before the result is passed back
 * through optionBack with code 4. The fragment reads its data from arguments in onAttach, so it is
 * built through newInstance, and it logs entry, confirmation and close events to LogEngine.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.net.NetworkApi;
import com.lorritor.net.TaskManager;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.ConfirmBean;
import com.lorritor.module.IDResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.IDCard;
import com.lorritor.util.Utils;
import com.google.gson.Gson;

public class ConfirmFragment extends BaseFragment {
    private EditText etName;
    private IDResponse idResponse;
    private boolean showIdNumber;

    /**
     * onAttach reads both keys back, "result" and "showIdNumber", so they must be set here before
     * the fragment is attached.
     */
    public static ConfirmFragment newInstance(IDResponse idResponse, boolean showIdNumber) {
        ConfirmFragment fragmentConfirm = new ConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("result", idResponse);
        bundle.putSerializable("showIdNumber", showIdNumber);
        fragmentConfirm.setArguments(bundle);
        return fragmentConfirm;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read in onAttach, so the values exist before onCreateView calls initLayout.
        idResponse = (IDResponse) getArguments().getSerializable("result");
        showIdNumber = getArguments().getBoolean("showIdNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_confirm, container, false);
        initLayout(view);
        return view;
    }

    private void initLayout(View view) {
        etName = (EditText) view.findViewById(R.id.et_name);
        // A name already held in AuthBuilder.ID_NAME, such as one saved by an earlier confirm,
        // takes precedence over the scanned name.
        if (TextUtils.isEmpty(AuthBuilder.ID_NAME)) {
            etName.setText(idResponse.id_name);
        } else {
            etName.setText(AuthBuilder.ID_NAME);
        }
        TextView tvValid = (TextView) view.findViewById(R.id.tv_valid);
        TextView tvIdNo = (TextView) view.findViewById(R.id.tv_id);
        // When showIdNumber is true the raw number is shown; otherwise IDCard.formatIDCardNumber
        // formats it first.
        tvIdNo.setText(showIdNumber ? idResponse.id_number : IDCard.formatIDCardNumber(idResponse.id_number));
        tvValid.setText(idResponse.validity_period);
        view.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // The entry event is logged with false, while both finish events pass true.
        LogEngine.addConfirmLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), false);
    }

    private void confirm() {
        String idName = etName.getText().toString().trim();
        // The name is checked first; on failure a toast is shown and the user stays on this
        // screen.
        if (!IDCard.isChinaName(idName)) {
            Toast.makeText(getActivity(), R.string.super_invalid_id_name_input, Toast.LENGTH_LONG).show();
            return;
        }
        // A number containing "**" skips IDCard.isValidate, so only unmasked numbers must pass
        // validation.
        if (!idResponse.id_number.contains("**") && !IDCard.isValidate(idResponse.id_number)) {
            Toast.makeText(getActivity(), R.string.super_invalid_id_no_scan, Toast.LENGTH_LONG).show();
            return;
        }
        Utils.hideInput(mHost, etName.getApplicationWindowToken());
        // The static fields are written before branching, so both the local-success path and the
        // network path start from the entered values.
        AuthBuilder.ID_NAME = idName;
        AuthBuilder.ID_NO = idResponse.id_number;
        // Equal names need no request and report success at once; otherwise updateOcrInfo sends
        // the edited name.
        if (idName.equals(idResponse.id_name)) {
            mHost.postOcrData(idName);
            mHost.optionBack(4, new BaseResponse("000000", "交易成功", "true").toJson());
        } else {
            updateOcrInfo(idName);
        }
        try {
            LogEngine.addConfirmLog( LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "name_ocr", ""+idResponse.id_name, "name_edit", ""+AuthBuilder.ID_NAME, "type", "confrim"
            ), true);
            // The back stack is popped in both branches right after the call, while the request
            // from updateOcrInfo may still be running. A failure in logging or popping is only
            // printed.
            mHost.getFragmentManager().popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateOcrInfo(final String idName) {
        // The progress indicator stays up until onPostExecute hides it, whatever the outcome.
        mHost.setProgress("处理中...");
        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The task is registered on the UI thread before the background work starts, so
                // the TaskManager that BaseFragment.onDestroy releases holds it.
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                ConfirmBean confirmBean = new ConfirmBean();
                confirmBean.body.id_name = idName;
                // Only body.id_name is set on the bean before Gson turns it into the JSON request
                // body.
                String bodyParam = new Gson().toJson(confirmBean);
                return NetworkApi.INSTANCE.requestConfirm(mHost, bodyParam);
            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                mHost.hideProgress();
                // Only a response whose ret_code is exactly "900002" takes the retry-toast branch.
                // Any other result, including a null response or an empty code, is treated as
                // done: the name is written back to AuthBuilder and idResponse, and the response
                // goes to the host with code 4.
                if (baseResponse == null ||
                        TextUtils.isEmpty(baseResponse.getRet_code()) ||
                        !baseResponse.getRet_code().equals("900002")) {
                    AuthBuilder.ID_NAME = idName;
                    AuthBuilder.ID_NO = idResponse.id_number;
                    idResponse.id_name = idName;
                    mHost.postOcrData(idName);
                    mHost.optionBack(4, baseResponse.toJson());
                } else {
                    Toast.makeText(mHost, "网络异常,请重试", Toast.LENGTH_SHORT).show();
                }

            }
        }.execute();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logs a close event with the scanned and final names; this also runs after a confirm has
        // popped the fragment, so both finish events can be recorded.
        LogEngine.addConfirmLog( LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "name_ocr", idResponse.id_name, "name_edit", AuthBuilder.ID_NAME, "type", "close"), true);
    }
}
