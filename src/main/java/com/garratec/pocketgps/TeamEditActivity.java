/*
 * Lets the user rename a team, delete it, and switch each of the logged-in user's cars in or out
 * of it. The team name and the ids of its current cars come from the launching intent, and every
 * car of the user is listed with a switch showing membership. Each edit posts an asynchronous
 * request through ServiceProxy carrying the session id and a client version string, and the reply
 * is checked first for transport status and then for the server error code before the success
 * callback runs. Accepted renames, joins and removals set mChanged, which the back button turns
 * into the result code, while deletion finishes at once. Renaming is a round trip through
 * InputTextActivity that ends in onActivityResult.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.http.OnServiceResponse;
import com.garratec.http.ServiceProxy;
import com.garratec.http.ServiceRequestContent;
import com.garratec.http.ServiceResponseContent;
import com.garratec.model.CarInfo;
import com.garratec.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class TeamEditActivity extends Activity {
    /**
     * Set to true after any server-accepted rename, join or removal, and read only by the back
     * listener to pick the result code.
     */
    private boolean mChanged = false;
    /**
     * Current team name, sent with every request; it changes only after the server confirms a
     * rename, so later requests use the confirmed name.
     */
    private String teamName;
    private View.OnClickListener mOnBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // RESULT_OK is returned when nothing was accepted by the server during this screen,
            // RESULT_CANCELED after at least one accepted change.
            if (!mChanged)
                setResult(RESULT_OK);
            else
                setResult(RESULT_CANCELED);

            finish();
        }
    };
    /**
     * Deletion needs confirmation: only the positive button calls doDelTeam, and the negative
     * button does nothing beyond closing the dialog.
     */
    private View.OnClickListener mOnDeleteTeamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TeamEditActivity.this);
            builder.setTitle("请确认")
                    .setMessage("确定要删除组队[" + getTeamName() + "]吗？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    doDelTeam();
                }
            });
            builder.show();
        }
    };
    /**
     * Request code that lets onActivityResult tell the rename reply apart from other results.
     */
    private final int REQ_CODE_RENAME=0;
    /**
     * Opens InputTextActivity with the current name as oldValue and allowEmpty false; the edited
     * name comes back as newValue in onActivityResult.
     */
    private View.OnClickListener mOnTeamNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(TeamEditActivity.this, InputTextActivity.class);
            intent.putExtra("title", "编辑组队名称");
            intent.putExtra("oldValue", getTeamName());
            intent.putExtra("allowEmpty", false);
            startActivityForResult(intent, REQ_CODE_RENAME);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_team);
        findViewById(R.id.img_team_edit_back).setOnClickListener(mOnBackClickListener);
        findViewById(R.id.txt_team_edit_back).setOnClickListener(mOnBackClickListener);

        Intent intent = getIntent();
        // This local shadows the field; setTeamName copies it into the field and the name label.
        String teamName = intent.getStringExtra("teamName");
        // Ids of the cars already in the team, used only to preset the switches.
        int[] inTeamCarIds = intent.getIntArrayExtra("carIds");

        // Runs after setContentView so that setTeamName can find the name label.
        setTeamName(teamName);

        findViewById(R.id.txt_team_edit_team_name).setOnClickListener(mOnTeamNameClickListener);
        findViewById(R.id.txt_team_edit_del_team).setOnClickListener(mOnDeleteTeamClickListener);
        ListView lvCars = (ListView) findViewById(R.id.lv_car_list_of_team);
        // All of the user's cars are listed, members or not; membership shows only through each
        // row's switch.
        List<CarInfo> cars = CarInfo.getAllCarIDAndCarNOList(this, MainActivity.loginUser.userName);
        CarListAdapter adapter = new CarListAdapter(this, R.layout.listview_car_join_team, cars);
        adapter.setInTeamCarIds(inTeamCarIds);
        lvCars.setAdapter(adapter);
    }

    private void onTeamDelFail(String err) {
        //组队删除失败
        Toast.makeText(this, "删除组队失败: " + err, Toast.LENGTH_SHORT).show();
    }

    private void onTeamDelSuccess() {
        // A deleted team ends the screen with RESULT_CANCELED, the same code the back button gives
        // after an accepted change.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Sends app_RemoveTeam with the session id and the current team name; without a login session
     * the failure toast is shown and nothing is sent.
     */
    private void doDelTeam() {
        UserInfo info = MainActivity.loginUser;
        if (info == null || info.sessionID.length() == 0) {
            onTeamDelFail("尚未登录，无法删除组队.");
            return;
        }

        ServiceProxy proxy = new ServiceProxy();
        String apiUrl = getString(R.string.api_url);
        String appVer = PubFunc.getAppVersion(this);
        // For example app version "1.2" gives "android_V1.2", and an empty version leaves plain
        // "android".
        String clientVer = "android";
        if (appVer.length() > 0)
            clientVer += "_V" + appVer;
        HashMap<String, Object> map = new HashMap<>();
        map.put("sessionID", MainActivity.loginUser.sessionID);
        map.put("teamName", getTeamName());

        ServiceRequestContent req = new ServiceRequestContent(clientVer, "app_RemoveTeam", map);
        proxy.DoPostAsync(apiUrl, req, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent content) {
                // Only a transport status of STATUS_OK followed by error code 0 counts as success;
                // any other status or code is turned into a message by AppError and shown as a
                // delete failure.
                int status = content.getResponseStatus();
                if (status != ServiceResponseContent.STATUS_OK) {
                    String err = AppError.GetIntfCallError(status);
                    onTeamDelFail(err);
                    return;
                }

                int code = content.getErrorCode();
                if (code != 0) {
                    String err = AppError.GetIntfErrCodeError(code);
                    onTeamDelFail(err);
                    return;
                }

                onTeamDelSuccess();
            }
        });
    }

    private String getTeamName() {
        return teamName;
    }

    /**
     * Stores the name and mirrors it into the label; the null check lets the field still be set if
     * the label is not found.
     */
    private void setTeamName(String name) {
        this.teamName = name;
        TextView view = (TextView) findViewById(R.id.txt_team_edit_team_name);
        if (view != null)
            view.setText(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply without an intent carries no names, so nothing is sent.
        if(data==null)
            return;

        if(requestCode==REQ_CODE_RENAME){
            if(resultCode==RESULT_OK)
                return;

            // Both values are final so the callback can read them; the label and the field change
            // only in onSuccess, after the server accepts the new name.
            final String oldValue=data.getStringExtra("oldValue");
            final String newValue=data.getStringExtra("newValue");
            OnTeamRename callback=new OnTeamRename() {
                @Override
                public void onSuccess() {
                    Log.d("--","team 改名成功.");
                    setTeamName(newValue);
                    mChanged=true;
                }

                @Override
                public void onFail(String err) {
                    Log.e("--","team 改名失败: "+err);

                    String errInfo="修改团队名称失败,错误: "+err;
                    Toast.makeText(TeamEditActivity.this,errInfo, Toast.LENGTH_SHORT).show();
                }
            };
            doTeamRename(oldValue,newValue,callback);
        }
    }

    /**
     * Binds one row per car and keeps mInTeamCarIDList as its local record of membership, from
     * which every switch's checked state is set.
     */
    private class CarListAdapter extends ArrayAdapter<CarInfo> {
        private int resourceId;
        private List<Integer> mInTeamCarIDList = new ArrayList<>();

        public CarListAdapter(Context context, int textViewResourceId, List<CarInfo> objects) {
            super(context, textViewResourceId, objects);
            this.resourceId = textViewResourceId;
        }

        /**
         * Replaces the whole membership list with the given ids.
         */
        private void setInTeamCarIds(int[] ids) {
            mInTeamCarIDList.clear();

            for (int id : ids) {
                mInTeamCarIDList.add(id);
            }
        }

        private List<Integer> getInTeamCarIds() {
            return this.mInTeamCarIDList;
        }

        /**
         * The contains check keeps each id in the list at most once, so a repeated join adds
         * nothing.
         */
        private void addCarIdToTeam(int id) {
            if (!mInTeamCarIDList.contains(id))
                mInTeamCarIDList.add(id);
        }

        /**
         * The cast to Integer selects remove(Object), which removes by value; remove(int) would
         * treat the car id as a list index.
         */
        private void removeCarIdFromTeam(int id) {
            if (mInTeamCarIDList.contains(id))
                mInTeamCarIDList.remove((Integer) id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CarInfo info = getItem(position);
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; its child views are looked
            // up once and cached in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_car_join_team, parent, false);
                holder = new ViewHolder();
                holder.tvCarNO = (TextView) convertView.findViewById(R.id.txt_carno_to_join_team);
                holder.swJoin = (Switch) convertView.findViewById(R.id.switch_car_join_team);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvCarNO.setText(info.carNO);
            // The switch carries its CarInfo so the shared listener knows which car was toggled.
            holder.swJoin.setTag(info);
            // The listener is detached before setChecked so that binding a recycled row does not
            // send a join or remove request, then attached again for user toggles.
            holder.swJoin.setOnCheckedChangeListener(null);
            holder.swJoin.setChecked(mInTeamCarIDList.contains(info.sqlCarID));
            holder.swJoin.setOnCheckedChangeListener(mOnCheckedChange);
            return convertView;
        }

        class ViewHolder {
            TextView tvCarNO;
            Switch swJoin;
        }

        /**
         * Turns a user toggle into a join request when switched on or a removal request when
         * switched off; views without a CarInfo tag are ignored.
         */
        private CompoundButton.OnCheckedChangeListener mOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                Object obj = view.getTag();
                if (!(obj instanceof CarInfo))
                    return;
                CarInfo info = (CarInfo) obj;
                int carId = info.sqlCarID;
                String carNo = info.carNO;

                // The name is read at toggle time, so after a rename the request carries the new
                // name.
                String teamName = getTeamName();
                if (isChecked) //add to team
                {
                    doJoinTeam(teamName, carId, new OnJoinOrRemoveTeamResponse() {
                        @Override
                        public void onSuccess() {
                            Log.d("--", carNo + "[id: " + carId + "] 加入团队[" + teamName + "] ok.");
                            // The local list changes only after the server accepts the join. On
                            // failure the toast is shown, the list is left as it was and the
                            // switches are bound from it again.
                            addCarIdToTeam(carId);
                            mChanged = true;
                        }

                        @Override
                        public void onFail(String err) {
                            String errInfo = "车辆[" + carNo + "]加入组队失败: " + err;
                            Toast.makeText(getContext(), errInfo, Toast.LENGTH_SHORT).show();
                            notifyDataSetChanged();
                        }
                    });
                } else { //remove from team
                    doRemoveFromTeam(teamName, carId, new OnJoinOrRemoveTeamResponse() {
                        @Override
                        public void onSuccess() {
                            Log.d("--", carNo + "[id: " + carId + "] 移出团队[" + teamName + "] ok.");
                            // As with joining, the local list changes only after the server
                            // accepts the removal.
                            removeCarIdFromTeam(carId);
                            mChanged = true;
                        }

                        @Override
                        public void onFail(String err) {
                            String errInfo = "车辆[" + carNo + "]移出组队失败: " + err;
                            Toast.makeText(getContext(), errInfo, Toast.LENGTH_SHORT).show();
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        };
    }

    /**
     * Result callback for doTeamRename: either onSuccess or onFail with a message.
     */
    private interface OnTeamRename {
        void onSuccess();

        void onFail(String err);
    }

    /**
     * Sends app_EditTeamName with the old and new names; with no callback nothing is sent, and
     * without a login session onFail runs without a request.
     */
    private void doTeamRename(String oldName, String newName, OnTeamRename callback) {
        if (callback == null)
            return;
        UserInfo info = MainActivity.loginUser;
        if (info == null || info.sessionID.length() == 0) {
            callback.onFail("尚未登录，无法编辑组队信息.");
            return;
        }

        ServiceProxy proxy = new ServiceProxy();
        String apiUrl = getString(R.string.api_url);
        String appVer = PubFunc.getAppVersion(this);
        String clientVer = "android";
        if (appVer.length() > 0)
            clientVer += "_V" + appVer;
        HashMap<String, Object> map = new HashMap<>();
        map.put("sessionID", MainActivity.loginUser.sessionID);
        map.put("oldName",oldName);
        map.put("newName",newName);

        ServiceRequestContent req = new ServiceRequestContent(clientVer, "app_EditTeamName", map);
        proxy.DoPostAsync(apiUrl, req, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent content) {
                int status = content.getResponseStatus();
                if (status != ServiceResponseContent.STATUS_OK) {
                    String err = AppError.GetIntfCallError(status);
                    callback.onFail(err);
                    return;
                }

                int code = content.getErrorCode();
                if (code != 0) {
                    String err = AppError.GetIntfErrCodeError(code);
                    callback.onFail(err);
                    return;
                }

                callback.onSuccess();
            }
        });
    }

    /**
     * Result callback shared by joining and removal.
     */
    private interface OnJoinOrRemoveTeamResponse {
        void onSuccess();

        void onFail(String err);
    }

    /**
     * Joining and removal differ only in the API name passed to doJoinOrRemoveTeam.
     */
    private void doJoinTeam(String teamName, int carId, OnJoinOrRemoveTeamResponse callback) {
        doJoinOrRemoveTeam(teamName, carId, "app_AppendCarsToTeam", callback);
    }

    private void doRemoveFromTeam(String teamName, int carId, OnJoinOrRemoveTeamResponse callback) {
        doJoinOrRemoveTeam(teamName, carId, "app_RemoveCarsFromTeam", callback);
    }

    /**
     * Checks the login session, posts the given API with the team name and the car, then reports
     * through the callback using the same status-then-error-code rule as deletion; with no
     * callback nothing is sent.
     */
    private void doJoinOrRemoveTeam(String teamName, int carId, String api, OnJoinOrRemoveTeamResponse callback) {
        if (callback == null)
            return;
        UserInfo info = MainActivity.loginUser;
        if (info == null || info.sessionID.length() == 0) {
            callback.onFail("尚未登录，无法编辑组队信息.");
            return;
        }

        ServiceProxy proxy = new ServiceProxy();
        String apiUrl = getString(R.string.api_url);
        String appVer = PubFunc.getAppVersion(this);
        String clientVer = "android";
        if (appVer.length() > 0)
            clientVer += "_V" + appVer;
        HashMap<String, Object> map = new HashMap<>();
        map.put("sessionID", MainActivity.loginUser.sessionID);
        map.put("teamName", teamName);
        // The car id is sent inside a JSON array even for one car, for example carId 17 gives
        // carIDs [17].
        JSONArray arr = new JSONArray();
        arr.put(carId);
        map.put("carIDs", arr);

        ServiceRequestContent req = new ServiceRequestContent(clientVer, api, map);
        proxy.DoPostAsync(apiUrl, req, new OnServiceResponse() {
            @Override
            public void OnResponse(ServiceResponseContent content) {
                int status = content.getResponseStatus();
                if (status != ServiceResponseContent.STATUS_OK) {
                    String err = AppError.GetIntfCallError(status);
                    callback.onFail(err);
                    return;
                }

                int code = content.getErrorCode();
                if (code != 0) {
                    String err = AppError.GetIntfErrCodeError(code);
                    callback.onFail(err);
                    return;
                }

                callback.onSuccess();
            }
        });
    }
}
