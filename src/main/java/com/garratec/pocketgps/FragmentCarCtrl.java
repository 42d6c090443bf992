/*
 * Lists the remote-control commands available for one vehicle and sends a chosen one after the
 * user re-enters their login password. The host hands in the vehicle Bundle and a JSON command
 * description; setCmdInfo flattens the grouped commands into mData, where group headers and
 * command rows follow one another, and CmdAdapter renders each row by its type. Each send button
 * carries its CmdInfo as a view tag; the shared click listener asks for the password,
 * checkPwdAndSendCmd verifies it through app_CheckUserPwd, and only on success does SendDeviceCmd
 * post app_SendCmd with the vehicle's carID. onActivityCreated has to run before setCmdInfo,
 * because setCmdInfo uses the list view and adapter it creates.
 */
package com.garratec.pocketgps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarRealInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCarCtrl extends Fragment {

    /**
     * Vehicle Bundle from the host; only its "carID" is read, and only after the password check
     * succeeds.
     */
    private Bundle mCarInfo = null;
    private CarRealInfo mCarRealInfo = null;
    private ListView mCmdList = null;
    private CmdAdapter mAdapter = null;
    /**
     * The one list the adapter wraps; setCmdInfo clears and refills it in place rather than
     * replacing it, so the adapter keeps seeing the same object.
     */
    private List<CmdItemInfo> mData = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_ctrl, container, false);
    }

    public void setCarInfo(Bundle carInfo) {
        this.mCarInfo = carInfo;
    }

    public void setCarRealInfo(CarRealInfo carRealInfo) {
        this.mCarRealInfo = carRealInfo;
    }

    /**
     * Expects "commNO", "isOnline" and, when online, "cmdInfo": an array of groups, each with
     * "groupName" and an "items" array of objects holding "cmdName" and "cmdDescr". Example: two
     * groups with 3 and 2 commands give 7 rows in mData: header, 3 commands, header, 2 commands.
     * When offline, mData is left as it was and only hidden.
     */
    public void setCmdInfo(JSONObject  obj) {
        try {
            String cmdCommno = obj.getString("commNO");
            boolean isOnline = obj.getBoolean("isOnline");
            Log.i("--", "指令信息返回：commNo:" + cmdCommno + ", isOnline:" + (isOnline ? "True" : "False"));
            // Both keys are read before this check, so a missing key jumps to the catch even when
            // the fragment has no view yet.
            View v = this.getView();
            if (v==null) {
                Log.i("--", "View 为空，无法设置指令信息");
                return;
            }

            TextView txt = v.findViewById(R.id.txt_ctrl_commno);
            txt.setText(cmdCommno);
            TextView txt_online = v.findViewById(R.id.txt_ctrl_online);
            // The two branches set opposite visibilities on the list and the notice, so each call
            // leaves exactly one of them showing.
            if (!isOnline) {
                //设备离线
                txt_online.setText("离线");
                txt_online.setTextColor(Color.RED);
                mCmdList.setVisibility(View.GONE);
                TextView txt_offline_notify = v.findViewById(R.id.txt_ctrl_offline_notify);
                txt_offline_notify.setText("设备当前不在线，无法下发控制指令。");
                txt_offline_notify.setVisibility(View.VISIBLE);
            } else {
                //在线，显示指令列表
                txt_online.setText("在线");
                txt_online.setTextColor(Color.GREEN);
                mCmdList.setVisibility(View.VISIBLE);
                v.findViewById(R.id.txt_ctrl_offline_notify).setVisibility(View.GONE);

                JSONArray jCmdInfo = obj.getJSONArray("cmdInfo");
                // Clearing first makes a repeated call replace the rows instead of appending to
                // them.
                mData.clear();
                for(int i= 0;i<jCmdInfo.length();i++){
                    JSONObject jobj = jCmdInfo.getJSONObject(i);
                    CmdItemInfo cmdGroupItem = new CmdItemInfo();
                    cmdGroupItem.itemType=CmdItemInfo.ItemType.CMDGROUP;
                    cmdGroupItem.refObject = jobj.getString("groupName");
                    mData.add(cmdGroupItem);
                    JSONArray arrItems = jobj.getJSONArray("items");
                    for(int j=0;j<arrItems.length();j++)
                    {
                        JSONObject item = arrItems.getJSONObject(j);
                        CmdItemInfo cmdItem = new CmdItemInfo();
                        cmdItem.itemType=CmdItemInfo.ItemType.CMDITEM;
                        // CmdInfo is a non-static inner class, so each instance is created
                        // through, and bound to, its row object.
                        CmdItemInfo.CmdInfo cmdInfoItem = cmdItem.new CmdInfo();
                        cmdInfoItem.cmdName = item.getString("cmdName");
                        cmdInfoItem.cmdDescr = item.getString("cmdDescr");
                        cmdItem.refObject = cmdInfoItem;
                        mData.add(cmdItem);
                    }
                }
                // Reached only if the whole array parsed. A JSONException part way through leaves
                // mData half filled, and the catch below announces it to the adapter.
                mAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the adapter over mData and starts with the list hidden behind a loading notice,
     * which the first setCmdInfo call replaces.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        //定位控件
        mCmdList = view.findViewById(R.id.lv_ctrl_cmdlist);
        //bind adapter
        mAdapter = new CmdAdapter(view.getContext(), mData);
        mCmdList.setAdapter(mAdapter);

        //默认显示离线提示
        mCmdList.setVisibility(View.GONE);

        TextView txt_offline_notify = view.findViewById(R.id.txt_ctrl_offline_notify);
        txt_offline_notify.setText("正在读取设备指令信息...");
        txt_offline_notify.setVisibility(View.VISIBLE);

    }

    /**
     * One list row. refObject holds a String group name for CMDGROUP and a CmdInfo for CMDITEM;
     * the adapter casts by itemType, so the two must match.
     */
    private static class CmdItemInfo {
        public enum ItemType {CMDGROUP, CMDITEM}
        public ItemType itemType;
        public Object refObject;

        class CmdInfo {
            public String cmdName;
            public String cmdDescr;
            public Object cmdParams;    //命令的参数
        }
    }

    private class CmdAdapter extends ArrayAdapter<CmdItemInfo> {

        public CmdAdapter(@NonNull Context context, List<CmdItemInfo> dataList) {
            super(context, 0, dataList);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            CmdItemInfo cmdItem = this.getItem(position);
            View listItem = convertView;
            TextView tv;
            switch (cmdItem.itemType) {
                case CMDGROUP:
                    //加载组视图
                    listItem = LayoutInflater.from(this.getContext()).inflate(R.layout.listview_ctrl_group, null);
                    tv = listItem.findViewById(R.id.tv_ctrl_listview_header);
                    tv.setText((String) cmdItem.refObject);
                    break;
                case CMDITEM:
                    //加载指令详细内容视图
                    listItem = LayoutInflater.from(this.getContext()).inflate(R.layout.listview_ctrl_item, null);
                    CmdItemInfo.CmdInfo cmdInfo = (CmdItemInfo.CmdInfo)cmdItem.refObject;
                    tv = listItem.findViewById(R.id.tv_ctrl_listview_cmdname);
                    tv.setText(cmdInfo.cmdDescr);
                    //绑定发送内容
                    Button button = listItem.findViewById(R.id.btn_ctrl_listview_send);
                    // The tag is how the single shared listener learns which command its button
                    // stands for.
                    button.setTag(cmdInfo);
                    button.setOnClickListener(onSendCmdButtonClick);
                    break;
                default:
                    break;
            }

            return listItem;
        }
    }

    /**
     * Shared by every send button: reads the CmdInfo from the tag, vibrates briefly, then shows a
     * dialog that cannot be dismissed by tapping outside it. OK passes the typed text, which may
     * be empty, to checkPwdAndSendCmd; Cancel only closes the dialog.
     */
    private View.OnClickListener onSendCmdButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CmdItemInfo.CmdInfo cmdInfo = (CmdItemInfo.CmdInfo) v.getTag();
            PubFunc.shake(getActivity(), 100L);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("确定要" + cmdInfo.cmdDescr + "吗？请先输入登录密码");
            builder.setIcon(android.R.drawable.ic_dialog_info); //设置图标，图片id即可
            final EditText et = new EditText(getActivity());
            // The class and variation flags together make the field mask its input as a password.
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(et);

            //设置按钮
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();//隐藏对话框
                    String pwd = et.getText().toString();
                    //验证登录密码并执行指令
                    checkPwdAndSendCmd(pwd, cmdInfo);
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();//隐藏对话框
                }
            });

            //是否能够点击外围关闭窗口
            builder.setCancelable(false);

            //显示窗口
            builder.show();//创建并显示
        }
    };

    /**
     * Posts app_CheckUserPwd with the session ID and the password. A server status other than OK,
     * or a non-zero error code, ends in a toast; only error code 0 leads on to SendDeviceCmd with
     * the carID from mCarInfo.
     */
    private void checkPwdAndSendCmd(String pwd, final CmdItemInfo.CmdInfo cmdInfo) {
        ServiceProxy proxy = new ServiceProxy();
        String apiUrl = this.getString(R.string.api_url);
        Map<String, Object> params = new HashMap<>();
        params.put("sessionID", MainActivity.loginUser.sessionID);
        params.put("pwd", pwd);

        String clientver = "android";
        PackageManager packageManager = getActivity().getPackageManager();
        String packName = getActivity().getPackageName();
        try {
            // Example: a versionName of 1.2 gives "android_V1.2"; if the package lookup throws,
            // the value stays "android".
            clientver = "android_V" + packageManager.getPackageInfo(packName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ServiceRequestContent masReqContent = new ServiceRequestContent(clientver, "app_CheckUserPwd", params);

        // Both outcomes dismiss this dialog first thing in the callback. A screen left meanwhile
        // took the dialog with it; then nothing is shown and no command is sent.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "请稍候", "检查登录密码...");
        proxy.DoPostAsync(apiUrl, masReqContent, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent resContent) {
                // Stops before the toast or the follow-up command request, neither of which has a
                // screen to run on once the activity is gone.
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                int reqStatus = resContent.getResponseStatus();
                if(reqStatus!=ServiceResponseContent.STATUS_OK) {
                    //服务器状态不正常
                    String strErr = AppError.GetIntfCallError(reqStatus);
                    Toast.makeText(getActivity(), strErr, Toast.LENGTH_SHORT).show();
                    return;
                }
                int errcode = resContent.getErrorCode();
                if(errcode!=0)
                {
                    String errdetail = AppError.GetIntfErrCodeError( errcode);
                    Toast.makeText(getActivity(), errdetail, Toast.LENGTH_SHORT).show();
                }else {
                    //发送设备指令
                    int carID = mCarInfo.getInt("carID");
                    SendDeviceCmd(cmdInfo.cmdName, carID);
                }
            }
        });
    }

    /**
     * Posts app_SendCmd with the session ID, carID and cmdName and reports the outcome only by a
     * long toast.
     */
    private void SendDeviceCmd(String cmdName, int carID) {
        ServiceProxy proxy = new ServiceProxy();
        String apiUrl = this.getString(R.string.api_url);
        Map<String, Object> params = new HashMap<>();
        params.put("sessionID", MainActivity.loginUser.sessionID);
        params.put("carID", carID);
        params.put("cmdName", cmdName);
        String clientver = "android";
        PackageManager packageManager = getActivity().getPackageManager();
        String packName = getActivity().getPackageName();
        try {
            clientver = "android_V" + packageManager.getPackageInfo(packName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ServiceRequestContent masReqContent = new ServiceRequestContent(clientver, "app_SendCmd", params);

        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "请稍候", "正在发送指令...");
        proxy.DoPostAsync(apiUrl, masReqContent, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent resContent) {
                // A screen left meanwhile took the dialog with it and has nothing to show the
                // outcome on.
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                int reqStatus = resContent.getResponseStatus();
                if(reqStatus!=ServiceResponseContent.STATUS_OK) {
                    //服务器状态不正常
                    String strErr = AppError.GetIntfCallError(reqStatus);
                    Toast.makeText(getActivity(), strErr, Toast.LENGTH_SHORT).show();
                    return;
                }
                int errcode = resContent.getErrorCode();
                if(errcode!=0)
                {
                    String errdetail = AppError.GetIntfErrCodeError(errcode);
                    // This one error code is reported as a command that was delivered and will run
                    // later; every other non-zero code gets the generic failure message.
                    if(errcode == 655392)   //指令已发送，但不满足执行条件，延后执行
                        Toast.makeText(getActivity(), "指令发送成功!\n但是当前不满足指令执行的条件(比如:车速过快时,断油电可能会造成安全事故.)\n设备将自动选择合适的时机，延后执行指令。", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getActivity(), "指令发送失败.", Toast.LENGTH_LONG).show();
                }else
                {
                    Toast.makeText(getActivity(), "指令发送成功.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
