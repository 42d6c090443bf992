/*
 * Shows one vehicle's details from a Bundle, and lets the user edit its plate number and its team
 * memberships, sending each change to the web API through ServiceProxy. The view is filled by
 * setCarInfoValue, which runs only once both setCarInfo and onActivityCreated have happened,
 * whichever comes last. Plate edits go out to InputTextActivity and come back through
 * onActivityResult into setCarNo. Team edits load the user's teams, show them in a multi-choice
 * dialog pre-checked from mCurrTeamNames, and send the chosen set. Every request carries the
 * session ID of MainActivity.loginUser and a version tag, and each answer arrives in an
 * asynchronous callback.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarInfo;
import com.garratec.model.CarRealInfo;
import com.garratec.model.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCarInfo extends Fragment {
    /**
     * Car fields keyed by names such as carNO, carID and feeStatus; null until setCarInfo is
     * called, and every display and request step reads from it.
     */
    private Bundle mCarInfo=null;
    /**
     * Becomes true in onActivityCreated; until then getView() is not ready, so setCarInfoValue
     * returns without touching the screen.
     */
    private boolean mViewCreated =false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_car_info, container, false);
    }

    /**
     * Stores the bundle and fills the view at once if it already exists; otherwise
     * onActivityCreated fills it later, so either call order works.
     */
    public void setCarInfo(Bundle info)
    {
        mCarInfo=info;
        setCarInfoValue();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Must be set before the call below, since setCarInfoValue returns early while this is
        // false.
        mViewCreated=true;

        if(mCarInfo!=null)
        {
            setCarInfoValue();
        }
    }

    /**
     * Copies each bundle field into its TextView, wires the plate-number row and text to the edit
     * screen, colours the fee status and starts fetching the car's teams. Each later setCarInfo
     * call runs it again, which also sends a fresh team request.
     */
    private void setCarInfoValue()
    {
        if(!mViewCreated)   return;

        setTextValue(R.id.txt_car_carno,mCarInfo.getString("carNO"));
        getView().findViewById(R.id.rl_carinfo_carno).setOnClickListener(onCarNoClick);
        getView().findViewById(R.id.txt_car_carno).setOnClickListener(onCarNoClick);
        setTextValue(R.id.txt_car_cartype,mCarInfo.getString("carType"));
        setTextValue(R.id.txt_car_brand,mCarInfo.getString("brand"));
        setTextValue(R.id.txt_car_sim,mCarInfo.getString("SIM"));
        setTextValue(R.id.txt_car_sim2,mCarInfo.getString("SIM2"));
        setTextValue(R.id.txt_car_mdttypename,mCarInfo.getString("deviceTypeName"));
        setTextValue(R.id.txt_car_linkman,mCarInfo.getString("linkman"));
        setTextValue(R.id.txt_car_linkmantel,mCarInfo.getString("linkmanTel"));

        setFeeStatus();

        // The SIM and contact phone become tap-to-call through PubFunc, while the second SIM
        // number can only be copied.
        setClickToCall(R.id.txt_car_sim);
        setClickToCall(R.id.txt_car_linkmantel);
        setClickToCopy(R.id.txt_car_sim2);

        initCarTeamInfo();
    }

    private void setTextValue(int textID,String text)
    {
        TextView tv=(TextView)getView().findViewById(textID);
        tv.setText(text);
    }

    private void setClickToCall(int textID)
    {
        TextView tv=(TextView)getView().findViewById(textID);
        PubFunc.setTextViewClickToCall(tv);
    }

    private void setClickToCopy(int textID)
    {
        TextView tv=(TextView)getView().findViewById(textID);
        PubFunc.setTextViewClickToCopy(getContext(),tv);
    }

    //返回码定义开始-----------
    public final static int REQ_CODE_SET_CARNO=0;
    //返回码定义结束-----------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An edit screen closed without a result may return no intent, so there is nothing to
        // read.
        if(data==null)  return;

        if(requestCode==REQ_CODE_SET_CARNO)
        {
            if(resultCode== Activity.RESULT_OK)
                return;

            String oldValue=data.getStringExtra("oldValue");
            String newValue=data.getStringExtra("newValue");
            // Tabs and line breaks are stripped before comparing, so an entry of the old plate
            // followed by a newline counts as unchanged and no request is sent.
            newValue=newValue.replace("\n","").replace("\r","").replace("\t","");
            if(oldValue.equals(newValue))
            {
                Toast.makeText(getActivity(),"车牌号无变化",Toast.LENGTH_SHORT).show();
                return;
            }

            // Only a changed plate reaches the server, and the car ID comes from the stored
            // bundle, not from the returned intent.
            setCarNo(mCarInfo.getInt("carID"),newValue);
        }
    }

    /**
     * Opens InputTextActivity with the current plate as its starting value and empty input
     * disallowed; its answer returns to onActivityResult under REQ_CODE_SET_CARNO.
     */
    private View.OnClickListener onCarNoClick=new View.OnClickListener(){
        @Override
        public void onClick(View v){
            Intent intent = new Intent(getActivity(), InputTextActivity.class);
            intent.putExtra("title","编辑车牌");
            intent.putExtra("oldValue",mCarInfo.getString("carNO"));
            intent.putExtra("allowEmpty",false);
            startActivityForResult(intent,REQ_CODE_SET_CARNO);
        }
    };

    /**
     * Holds the plate sent by the latest setCarNo so the asynchronous reply can write it to local
     * storage and to the activity title.
     */
    private String mNewCarNO="";
    private void setCarNo(int carID,String carNO)
    {
        mNewCarNO=carNO;
        ServiceProxy sp=new ServiceProxy();
        String url=getString(R.string.api_url);

        // The version tag is "android_V" plus the installed versionName, or plain "android" when
        // the package lookup throws.
        String packageName=getActivity().getPackageName();
        String version;
        try {
            PackageInfo pi=getActivity().getPackageManager().getPackageInfo(packageName, 0);
            version="android_V"+pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version="android";
        }
        // Request body: session ID, car ID, and a nested "set" map whose only key is carNO.
        HashMap<String,Object> p=new HashMap<>();
        p.put("sessionID", MainActivity.loginUser.sessionID);
        p.put("carID",carID);
        HashMap<String,Object> set=new HashMap<>();
        set.put("carNO",carNO);

        p.put("set",set);
        // The screen may be left before the reply; the reply still updates the stored car and tells the user.
        final Activity activity=getActivity();
        sp.DoPostAsync(url, new ServiceRequestContent(version,"app_SetCarInfo",p), new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                // A transport failure or a nonzero server error code is turned into a message by
                // AppError and shown, ending the handler before any stored data changes.
                int reqStauts=response.getResponseStatus();
                if(reqStauts!=ServiceResponseContent.STATUS_OK)
                {
                    String strErr= AppError.GetIntfCallError(reqStauts);
                    Toast.makeText(activity,strErr,Toast.LENGTH_SHORT).show();
                    return;
                }

                int errCode=response.getErrorCode();
                if(errCode!=0)
                {
                    String strErr= AppError.GetIntfErrCodeError(errCode);
                    Toast.makeText(activity,strErr,Toast.LENGTH_SHORT).show();
                    return;
                }

                // The local record is rewritten only when exactly one stored CarInfo matches this
                // car ID for the logged-in user name; zero or several matches leave storage as it
                // is.
                List<Integer> carIDs=new ArrayList<>();
                carIDs.add(mCarInfo.getInt("carID"));
                List<CarInfo> infos=CarInfo.getCarInfoListByCarIDList(activity,MainActivity.loginUser.userName,carIDs);
                if(infos.size()==1)
                {
                    CarInfo info=infos.get(0);
                    info.carNO=mNewCarNO;
                    info.save(MainActivity.loginUser.userName);
                }

                // Group screens are told a plate changed; the title update below casts the host,
                // so the hosting activity has to be a CarMonitorActivity.
                FragmentGroup.doOneCarNOChanged();
                //更新标题内车牌号
                if(!activity.isDestroyed())
                    ((CarMonitorActivity)activity).SetNewCarNO(mNewCarNO);

                Toast.makeText(activity,"车牌修改成功.",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parses a yyyy-MM-dd string as midnight at the start of that day and reports whether that
     * moment is before now. So an end date equal to today already counts as passed once its
     * midnight has gone, and a string that fails to parse leaves the epoch start, which also
     * counts as passed.
     */
    private boolean IsPassedDay(String day) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        Date d = new Date(0);
        try {
            d = df.parse(day);
            Log.d("--", day.toString());
        } catch (ParseException e) {
            Log.i("--", e.getMessage());
        }
        if (d.before(new Date()))//false表示还没到最后一天
            return true;
        else
            return false;
    }

    /**
     * Chooses a status label, an optional end-date suffix and a colour: opaque green for active
     * states, opaque red for uninstalled, expired, owing or closed. Account status 10 overrides
     * every fee status; a missing feeStatus defaults to 0 and is shown as a trial. Fee statuses 0
     * and 1 compare feeEndTime with now through IsPassedDay, so status 1 with an end date still
     * ahead shows the normal label plus that date in green. A fee status outside -1 to 3 leaves
     * empty text and colour 0, which is fully transparent.
     */
    private void setFeeStatus()
    {
        int nFeeStatus=mCarInfo.getInt("feeStatus",0);
        int nAccountStatus=mCarInfo.getInt("accountStatus",0);
        String strFeeEndTime=mCarInfo.getString("feeEndTime");

        int color=0;
        String strStatus="";
        String strDetail="";
        //是否永久有效
        if(nAccountStatus==10)
        {
            strStatus="永不过期";
            color=0xFF108619;
        }
        else
            switch(nFeeStatus) {
                case -1://未安装
                    strStatus="未安装";
                    color = 0xFFFF0000;

                    break;
                case 0://试用:过期提醒
                    if(!IsPassedDay(strFeeEndTime)){
                        strStatus="试用";
                        strDetail="（到期日："+strFeeEndTime+"）";
                        color=0xFF108619;
                    }else{
                        strStatus="试用过期";
                        strDetail="（截止日："+strFeeEndTime+"）";
                        color=0xFFFF0000;
                    }
                    break;
                case 1://正式计费过期提醒
                    if(nAccountStatus==10){
                        strStatus="永不过期";
                        color=0xFF108619;
                    }
                    else if(!IsPassedDay(strFeeEndTime)) {
                        strStatus="正常";
                        strDetail="（到期日："+strFeeEndTime+"）";
                        color=0xFF108619;
                    }else{
                        strStatus="服务到期";
                        strDetail="（停止服务日期："+strFeeEndTime+"）";
                        color=0xFFFF0000;
                    }
                    break;
                case 2://欠费
                    strStatus="服务到期";
                    color = 0xFFFF0000;
                    break;
                case 3://销户
                    strStatus="销户";
                    color = 0xFFFF0000;
                    break;
            }

        // Label and colour are applied together, so the red or green always matches the chosen
        // text.
        TextView tvStatus=(TextView)getView().findViewById(R.id.txt_car_feestatus);
        tvStatus.setText(strStatus+strDetail);
        tvStatus.setTextColor(color);
    }

    /**
     * Hands back a list of team names or an error message from the asynchronous team requests.
     */
    private interface OnCarTeamsGot{
        void OnGotSuccess(List<String> teams);
        void OnGotFail(String message);
    }

    /**
     * Reports whether the server accepted a new team set for the car, or why not.
     */
    private interface OnTeamUpdate{
        void OnUpdateSuccess();
        void OnUpdateFail(String message);
    }

    /**
     * Tapping the teams row first loads all of the user's teams, then shows them in a dialog
     * checked where the car already belongs according to mCurrTeamNames.
     */
    private View.OnClickListener mOnTeamsClick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //读取用户所有的车辆组
            doGetUserTeams(new OnCarTeamsGot() {
                // Selection as edited in the dialog; each tap creates a new listener, so it starts
                // empty and is seeded below from the teams already held.
                private Set<String> mCurrCheckedItems=new HashSet<String>();
                @Override
                public void OnGotSuccess(List<String> teams) {
                    // No teams for the user means a short notice and no dialog at all.
                    if(teams==null||teams.size()==0)
                    {
                        Toast.makeText(getContext(),"尚未创建组队.",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String[] teamItems=new String[teams.size()];
                    boolean[] itemChecked=new boolean[teams.size()];
                    for(int i=0;i<teams.size();i++)
                    {
                        String strTeam=teams.get(i);
                        teamItems[i]=strTeam;
                        // A name in mCurrTeamNames but absent from the user's list is neither
                        // shown nor put in the selection, so confirming drops it from the car.
                        itemChecked[i]=mCurrTeamNames.contains(strTeam);
                        if(itemChecked[i])
                            mCurrCheckedItems.add(strTeam);
                    }

                    AlertDialog.Builder alertDiag=new AlertDialog.Builder(getContext());
                    alertDiag.setTitle("选择要加入的组队")
                            .setMultiChoiceItems(teamItems, itemChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // The dialog index maps back to the same array order built above,
                            // keeping the set in step with the check boxes.
                            String strTeam=teamItems[which];
                            if(isChecked)
                                mCurrCheckedItems.add(strTeam);
                            else
                                mCurrCheckedItems.remove(strTeam);
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirm the whole selected set is sent, even if unchanged;
                            // cancelling sends nothing and leaves mCurrTeamNames untouched.
                            updateCarTeams(mCarInfo.getInt("carID"),mCurrCheckedItems);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDiag.show();
                }

                @Override
                public void OnGotFail(String message) {
                    Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * The local list and label change only after the server accepts; a failure leaves both as they
     * were and shows the error message.
     */
    private void updateCarTeams(int carID,final Set<String> teams)
    {
        doUpdateCarTeams(carID, teams, new OnTeamUpdate() {
            @Override
            public void OnUpdateSuccess() {
                mCurrTeamNames.clear();
                mCurrTeamNames.addAll(teams);
                setCarTeamsTextView(teams);
            }

            @Override
            public void OnUpdateFail(String message) {
                Toast.makeText(getContext(),"更新车辆组队发生错误:"+message,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Joins names with commas and no spaces, so teams A and B give "A,B", and an empty collection
     * clears the label. Order follows the collection, so a set from the dialog may list names in a
     * different order than the server did.
     */
    private void setCarTeamsTextView(Collection<String> teams)
    {
        TextView tvCarTeams=(TextView)getView().findViewById(R.id.txt_carinfo_car_teams);
        StringBuilder s=new StringBuilder();
        Iterator<String> it=teams.iterator();
        while(it.hasNext())
        {
            String strTeam=it.next();
            if(s.length()>0) s.append(",");
            s.append(strTeam);
        }
        tvCarTeams.setText(s.toString());
    }

    /**
     * Attaches the team-edit handler and asks the server for this car's teams, which fill
     * mCurrTeamNames and the label when they arrive.
     */
    private void initCarTeamInfo()
    {
        View rlCarTeams= getView().findViewById(R.id.rl_carinfo_car_teams);
        rlCarTeams.setOnClickListener(mOnTeamsClick);
        doGetCarTeams(mCarInfo.getInt("carID"), new OnCarTeamsGot() {
            @Override
            public void OnGotSuccess(List<String> teams) {
                mCurrTeamNames.clear();
                mCurrTeamNames.addAll(teams);
                setCarTeamsTextView(mCurrTeamNames);
            }

            @Override
            public void OnGotFail(String message) {
                Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Team names the car belongs to, as last loaded or saved; the dialog reads it to pre-check
     * items and both success paths replace its contents.
     */
    private List<String> mCurrTeamNames=new ArrayList<>();    //车辆组队
    /**
     * Returns quietly when no callback is given, and fails at once without a request when no user
     * is logged in or the session ID is empty. The reply is read as a JSON array of plain
     * team-name strings; null or empty data yields an empty list.
     */
    private void doGetCarTeams(int carID,final OnCarTeamsGot onGet)
    {
        if(onGet==null) return;

        final UserInfo user=MainActivity.loginUser;
        if(user==null||user.sessionID.length()==0)
        {
            onGet.OnGotFail("尚未登录，无法获取车辆组队信息.");
            return;
        }

        ServiceProxy sp=new ServiceProxy();
        String url=getString(R.string.api_url);

        // Unlike setCarNo, the version comes from PubFunc.getAppVersion, with the same "android_V"
        // prefix and the plain "android" fallback for an empty result.
        String version= PubFunc.getAppVersion(getContext());
        if(version.length()>0)
            version="android_V"+version;
        else
            version="android";

        HashMap<String,Object> p=new HashMap<>();
        p.put("sessionID", MainActivity.loginUser.sessionID);
        p.put("carID",carID);

        sp.DoPostAsync(url, new ServiceRequestContent(version,"app_GetCarTeams",p), new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                // A screen left meanwhile has nothing to show the teams on.
                if(getActivity()==null) return;
                int reqStauts=response.getResponseStatus();
                if(reqStauts!=ServiceResponseContent.STATUS_OK)
                {
                    String strErr= AppError.GetIntfCallError(reqStauts);
                    onGet.OnGotFail(strErr);
                    return;
                }

                int errCode=response.getErrorCode();
                if(errCode!=0)
                {
                    String strErr= AppError.GetIntfErrCodeError(errCode);
                    onGet.OnGotFail(strErr);
                    return;
                }

                List<String> teams=new ArrayList<>();

                if(response.getReturnData()==null)
                {
                    onGet.OnGotSuccess(teams);
                    return;
                }

                // The cast requires any return data present to be a JSONArray.
                JSONArray rawTeams= (JSONArray) response.getReturnData();
                if(rawTeams.length()==0)
                {
                    onGet.OnGotSuccess(teams);
                    return;
                }

                try {
                    for(int i=0;i<rawTeams.length();i++)
                        teams.add(rawTeams.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onGet.OnGotFail("车辆组队信息获取失败: "+e.getMessage());
                }

                onGet.OnGotSuccess(teams);
            }
        });
    }

    /**
     * Follows the same steps as doGetCarTeams but sends no car ID and calls app_GetTeams, whose
     * array items are objects read through their teamName field.
     */
    private void doGetUserTeams(final OnCarTeamsGot onGet)
    {
        if(onGet==null) return;

        final UserInfo user=MainActivity.loginUser;
        if(user==null||user.sessionID.length()==0)
        {
            onGet.OnGotFail("尚未登录，无法获取车辆组队信息.");
            return;
        }

        ServiceProxy sp=new ServiceProxy();
        String url=getString(R.string.api_url);

        String version= PubFunc.getAppVersion(getContext());
        if(version.length()>0)
            version="android_V"+version;
        else
            version="android";

        HashMap<String,Object> p=new HashMap<>();
        p.put("sessionID", MainActivity.loginUser.sessionID);

        sp.DoPostAsync(url, new ServiceRequestContent(version,"app_GetTeams",p), new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                // A screen left meanwhile has nothing to show the teams on.
                if(getActivity()==null) return;
                int reqStauts=response.getResponseStatus();
                if(reqStauts!=ServiceResponseContent.STATUS_OK)
                {
                    String strErr= AppError.GetIntfCallError(reqStauts);
                    onGet.OnGotFail(strErr);
                    return;
                }

                int errCode=response.getErrorCode();
                if(errCode!=0)
                {
                    String strErr= AppError.GetIntfErrCodeError(errCode);
                    onGet.OnGotFail(strErr);
                    return;
                }

                List<String> teams=new ArrayList<>();

                if(response.getReturnData()==null)
                {
                    onGet.OnGotSuccess(teams);
                    return;
                }

                JSONArray rawTeams= (JSONArray) response.getReturnData();
                if(rawTeams.length()==0)
                {
                    onGet.OnGotSuccess(teams);
                    return;
                }

                try {
                    for(int i=0;i<rawTeams.length();i++) {
                        // A missing teamName or an item that is not an object throws JSONException
                        // and lands in the catch below.
                        JSONObject joTeam=rawTeams.getJSONObject(i);
                        String teamName=joTeam.getString("teamName");
                        teams.add(teamName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onGet.OnGotFail("车辆组队信息获取失败: "+e.getMessage());
                }

                onGet.OnGotSuccess(teams);
            }
        });
    }

    /**
     * Sends the car ID and the chosen names as a JSON array to app_SetCarTeams; success carries no
     * data, only status OK and a zero error code.
     */
    private void doUpdateCarTeams(int carID,Collection<String> teams, OnTeamUpdate onUpdate)
    {
        if(onUpdate==null) return;

        final UserInfo user=MainActivity.loginUser;
        if(user==null||user.sessionID.length()==0)
        {
            onUpdate.OnUpdateFail("尚未登录，无法设置车辆组队信息.");
            return;
        }

        ServiceProxy sp=new ServiceProxy();
        String url=getString(R.string.api_url);

        String version= PubFunc.getAppVersion(getContext());
        if(version.length()>0)
            version="android_V"+version;
        else
            version="android";

        HashMap<String,Object> p=new HashMap<>();
        p.put("sessionID", MainActivity.loginUser.sessionID);
        p.put("carID",carID);
        // An empty selection becomes an empty array and is still sent.
        p.put("teams",new JSONArray(teams));

        sp.DoPostAsync(url, new ServiceRequestContent(version,"app_SetCarTeams",p), new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent response) {
                // A screen left meanwhile has nothing to show the teams on.
                if(getActivity()==null) return;
                int reqStauts=response.getResponseStatus();
                if(reqStauts!=ServiceResponseContent.STATUS_OK)
                {
                    String strErr= AppError.GetIntfCallError(reqStauts);
                    onUpdate.OnUpdateFail(strErr);
                    return;
                }

                int errCode=response.getErrorCode();
                if(errCode!=0)
                {
                    String strErr= AppError.GetIntfErrCodeError(errCode);
                    onUpdate.OnUpdateFail(strErr);
                    return;
                }

                onUpdate.OnUpdateSuccess();
            }
        });
    }

    public void setCarRealInfo(CarRealInfo info)
    {

    }

}
