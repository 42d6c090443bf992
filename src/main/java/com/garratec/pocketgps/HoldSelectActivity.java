/*
 * Lets the user pick one vehicle group (hold) from a paged, expandable tree and returns the chosen
 * hold ID as the activity result code, with an includeSub extra. Nodes come from the local
 * database. InitLoadDataTask loads the root plus the first page of its children, LoadMoreDataTask
 * appends further pages when the list is scrolled to its end, and ExpandOrCollapseNodeTask
 * rebuilds the list around a tapped node. Pull-to-refresh runs SyncDeltaHoldTask, which stores
 * changed holds from the server and then reloads from scratch. All tasks share mDataList, the
 * paging counters and the loading flags, and show or hide one progress dialog through
 * progressHandler messages.
 */
package com.garratec.pocketgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garratec.http.ServiceProxy;
import com.garratec.model.HoldInfo;
import com.garratec.widget.RefreshableView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoldSelectActivity extends Activity {
    //根Hold的ID
    private int mRootHoldID;
    //是否显示是否包含子组的复选框
    private boolean mShowIncludeSub = false;
    //是否需要检查选择的分组中的车辆数量大于0
    private boolean mCarCountCheck = false;
    //数据列表
    private List<HoldNode> mDataList = new ArrayList<>();

    //当前选择的分组
    private TextView mCurSelHoldName;
    //是否包含子组
    private CheckBox mCheckBoxIncludeSub;
    //列表
    private ListView mListView;
    //Listview数据适配器
    private TreeListViewAdapter mAdapter = null;

    /**
     * Set by the last tapped row and read when the user confirms. It is null until a row is
     * tapped, and doSelect treats null as no selection.
     */
    private HoldNode mCurSelHoldNode = null;
    private ProgressDialog mProgress = null;
    private RefreshableView mRefreshView = null;

    //每次分页加载时的数据量
    private int mPageSize = 50;
    //当前分页
    private int mCurrentPageIndex = 0;
    //是否正在加载数据
    private boolean mIsLoading = false;
    //是否已经加载完毕
    private boolean mLoadFinished = false;

    /**
     * Message codes for progressHandler: MSG_SHOW shows the progress dialog and MSG_HIDE hides it.
     */
    public static final int MSG_SHOW = 0;
    public static final int MSG_HIDE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hold_select);

        // Requires the launching Intent to carry extras. A missing key reads as false, so both
        // options default to off.
        Bundle bundle = getIntent().getExtras();
        mShowIncludeSub = bundle.getBoolean("showIncludeSub");
        mCarCountCheck = bundle.getBoolean("carCountCheck");
        Log.d("--","HoldSelect Params: showIncludeSub:" + mShowIncludeSub + ", carCountCheck:" + mCarCountCheck);
        mCurSelHoldName = (TextView)findViewById(R.id.txt_hold_select_cur_hold_name);
        mCheckBoxIncludeSub = (CheckBox)findViewById(R.id.chk_hold_select_include_sub);
        // When the checkbox is hidden the user cannot change it, yet doSelect still reads its
        // checked state.
        if(!mShowIncludeSub) {
            mCheckBoxIncludeSub.setVisibility(View.GONE);
        }

        //RefreshableView
        mRefreshView = (RefreshableView)findViewById(R.id.rv_hold_select);
        mRefreshView.setOnRefreshListener(mPullToRefreshListener);

        mListView = (ListView) findViewById(R.id.lv_hold_select);
        mListView.setOnItemClickListener(mOnListViewItemClickListener);
        mListView.setOnScrollListener(mOnListViewScrollListener);

        View cancelButton = findViewById(R.id.txt_hold_select_cancel);
        cancelButton.setOnClickListener(mCancelClickListener);
        View selectButton = findViewById(R.id.txt_hold_select_sure);
        selectButton.setOnClickListener(mSelectClickListener);

        // One non-cancelable dialog is reused by every task, so the user cannot dismiss it while a
        // load is running.
        mProgress = new ProgressDialog(this);
        mProgress.setTitle("请稍后");
        mProgress.setMessage("正在加载车辆分组数据...");
        mProgress.setCancelable(false);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //设置listView的适配器
        mAdapter = new TreeListViewAdapter(this, R.layout.listview_hold_item, mDataList);
        mListView.setAdapter(mAdapter);
        initHoldList();
    }

    @Override
    public void onBackPressed() {
        //先设置结果码,再结束界面
        cancelSelect();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The tasks only hide the dialog so it can be shown again; dismissing it here releases its
        // window when the activity goes away.
        mProgress.dismiss();
        super.onDestroy();
    }

    private void cancelSelect() {
        //结果码为-1表示取消选择
        setResult(-1);
        finish();
    }

    /**
     * Without a tapped node, only a toast appears and the activity stays open. The count checked
     * depends on the checkbox. For a node with 0 direct cars and 5 cars in subgroups, unchecked
     * gives carCount 0, which brings up the confirmation dialog when carCountCheck is on. Checked
     * gives 5, and the selection returns at once.
     */
    private void doSelect() {
        if(mCurSelHoldNode == null) {
            Toast.makeText(this,"请选择车辆分组.",Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isIncludeSub = mCheckBoxIncludeSub.isChecked();
        int carCount = isIncludeSub? mCurSelHoldNode.getCarCount() : mCurSelHoldNode.getSelfCarCount();
        if(mCarCountCheck && carCount == 0) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("您选择的车辆分组,其" + (isIncludeSub?"车辆总数":"直属车辆数") + "为零,\n确定要选择吗?")
                    .setNegativeButton("重选", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sureSelect(isIncludeSub);
                        }
                    }).show();
        } else {
            sureSelect(isIncludeSub);
        }
    }

    /**
     * The hold ID travels as the result code, not as an extra, so the caller reads it from
     * resultCode; includeSub is the only extra.
     */
    private void sureSelect(boolean isIncludeSub) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("includeSub",isIncludeSub);
        int holdID = mCurSelHoldNode.getHoldID();
        setResult(holdID,returnIntent);
        finish();
    }

    private void initHoldList(){
        // Each call starts a new task that resets paging to page 0 and refills the whole list.
        new HoldSelectActivity.InitLoadDataTask().execute();
    }

    /**
     * Only records the node and shows its name; the result is not returned until doSelect confirms
     * it.
     */
    private void onHoldNodeSelect(HoldNode node, int position) {
        mCurSelHoldName.setText(node.getHoldName());
        mCurSelHoldNode = node;
    }

    //分页加载分组列表
    private void loadMoreData(){
        // Appends the next page of the root's direct children at the end of the list, after any
        // rows an expanded node has inserted.
        new LoadMoreDataTask().execute();
    }

    //展开或者关闭节点
    private void expandOrCollapse(int position){
        // The toggle runs in the background; position refers to mDataList as it was when the row
        // was tapped.
        new ExpandOrCollapseNodeTask().execute(position);
    }

    /**
     * Created as a field while the activity is built on the main thread, so it handles messages on
     * the main looper and the dialog is only touched there.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW:
                    mProgress.show();
                    break;
                case MSG_HIDE:
                    mProgress.hide();
                    break;
            }
        }
    };

    //下拉刷新控件监听器
    private RefreshableView.PullToRefreshListener mPullToRefreshListener = new RefreshableView.PullToRefreshListener() {
        @Override
        public void onRefresh() {
            // Shows the dialog before the sync starts. InitLoadDataTask, started when the sync
            // finishes, hides it again.
            Message msg = new Message();
            msg.what = MSG_SHOW;
            progressHandler.sendMessage(msg);
            new HoldSelectActivity.SyncDeltaHoldTask().execute();
        }

        @Override
        public long getLastRefreshTime() {
            // Requires loginUser and its lastSyncHoldTime to be non-null.
            return MainActivity.loginUser.lastSyncHoldTime.getTime();
        }

        @Override
        public void setLastRefreshTime(long lastRefreshTime) {
            // The time is stored on loginUser and persisted with save(), and the next
            // SyncDeltaHoldTask passes it to getChangedHoldList.
            MainActivity.loginUser.lastSyncHoldTime = new Date(lastRefreshTime);
            MainActivity.loginUser.save();
        }
    };

    //异步获取增量分组数据的任务
    class SyncDeltaHoldTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("--", "获取自上次更新以来，又有变动的Hold列表");
            final ServiceProxy sp = new ServiceProxy();
            final String apiUrl = getString(R.string.api_url);
            final String pkgname = getPackageName();
            String clientType;
            try {
                // The client type is built from the app's version name and falls back to plain
                // "android" when the package info cannot be read.
                clientType = "android_V" + getPackageManager().getPackageInfo(pkgname, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                clientType = "android";
            }
            // Asks for holds changed since lastSyncHoldTime; a null or empty array leaves the
            // database untouched.
            JSONArray holdListArray = LoadingActivity.getChangedHoldList(sp, apiUrl, clientType, MainActivity.loginUser.sessionID, MainActivity.loginUser.lastSyncHoldTime);
            if (holdListArray != null && holdListArray.length() > 0) {
                if (holdListArray.length() == 0)
                    return null;
                //同步正常，将数据存入数据库
                List<Integer> delIDs = new ArrayList<Integer>();
                List<HoldInfo> holdList = new ArrayList<HoldInfo>();
                // An entry with del true adds only its id to the delete list; any other entry
                // becomes a HoldInfo with name, parent id and path. A missing or mistyped field
                // throws JSONException, which ends the task before either list is written.
                for (int i = 0; i < holdListArray.length(); i++) {
                    JSONObject holdObj = holdListArray.optJSONObject(i);
                    boolean del;
                    int id;

                    try {
                        del = holdObj.getBoolean("del");
                        id = holdObj.getInt("id");

                        if (del) {
                            delIDs.add(id);
                            continue;
                        }
                        HoldInfo hi = new HoldInfo();
                        hi.HoldID = id;
                        hi.HoldName = holdObj.getString("name");
                        hi.ParentHoldID = holdObj.getInt("pid");
                        hi.HoldIDPath = holdObj.getString("path");
                        holdList.add(hi);
                    } catch (JSONException ex) {
                        return null;
                    }
                }
                // Deletions are applied before saves, both under the logged-in user's name.
                HoldInfo.mdel(HoldSelectActivity.this, MainActivity.loginUser.userName, delIDs);
                HoldInfo.msave(HoldSelectActivity.this, MainActivity.loginUser.userName, holdList);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Empties the rows and ends the pull gesture, then initHoldList reloads the root and
            // its first page from the updated database.
            mDataList.clear();
            mAdapter.notifyDataSetChanged();
            mRefreshView.finishRefreshing();
            initHoldList();
        }
    }

    //异步加载分页数据的任务
    class LoadMoreDataTask extends AsyncTask<Void, Void, List<HoldNode>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Message msg = new Message();
            msg.what = MSG_SHOW;
            progressHandler.sendMessage(msg);
        }

        @Override
        protected List<HoldNode> doInBackground(Void... voids) {
            List<HoldNode> nodeList = new ArrayList<>();
            // While this flag is set, the scroll listener does not start another page load.
            mIsLoading = true;
            // The offset is page index times page size. With mPageSize 50 and mCurrentPageIndex 2,
            // the query skips 100 rows and reads up to 50, then the index becomes 3.
            List<HoldInfo> dbHoldList = HoldInfo.getSubHoldList(HoldSelectActivity.this, MainActivity.loginUser.userName, mRootHoldID, mCurrentPageIndex * mPageSize, mPageSize);
            mCurrentPageIndex++;
            // A short page marks the end. 37 rows on a 50-row page sets mLoadFinished, and the
            // scroll listener stops asking for more. A full page of 50 leaves it false, so one
            // more query returns 0 rows and sets it then.
            mLoadFinished = dbHoldList.size() < mPageSize;
            for (HoldInfo hi : dbHoldList) {
                // Paged rows are always direct children of the root, hence level 1.
                HoldNode node = new HoldNode(HoldSelectActivity.this, hi.HoldID, hi.HoldName, hi.ParentHoldID, hi.HoldIDPath, 1);
                nodeList.add(node);
            }
            mIsLoading = false;
            return nodeList;
        }

        @Override
        protected void onPostExecute(List<HoldNode> holdNodes) {
            super.onPostExecute(holdNodes);
            // New nodes go to the end of the shared list, and the adapter is notified so the rows
            // appear.
            mDataList.addAll(holdNodes);
            mAdapter.notifyDataSetChanged();
            Message msg = new Message();
            msg.what = MSG_HIDE;
            progressHandler.sendMessage(msg);
        }
    }

    //异步折叠或者展开树形节点的任务
    class ExpandOrCollapseNodeTask extends AsyncTask<Integer, Void, List<HoldNode>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Message msg = new Message();
            msg.what = MSG_SHOW;
            progressHandler.sendMessage(msg);
        }

        @Override
        protected List<HoldNode> doInBackground(Integer... integers) {
            int position = integers[0];
            //点击的节点
            HoldNode node = mDataList.get(position);
            //不是叶子树的节点才可以展开
            if (node != null && !node.isLeaf()) {
                //设置为相反的值
                node.setExpand(!node.isExpand());
                List<HoldNode> newDataList = HoldTreeHelper.expandOrCollapseNode(HoldSelectActivity.this, mDataList, position, node.isExpand());
                return newDataList;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<HoldNode> holdNodes) {
            super.onPostExecute(holdNodes);
            // A null result means the tapped node was a leaf. The list is then left unchanged, but
            // the dialog is still hidden.
            if (holdNodes != null) {
                //刷新ListView
                mDataList = holdNodes;
                mAdapter.notifyDataSetChanged();
            }
            Message msg = new Message();
            msg.what = MSG_HIDE;
            progressHandler.sendMessage(msg);
        }
    }

    //异步加载初始数据的任务
    class InitLoadDataTask extends AsyncTask<Void, Void, List<HoldNode>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Message msg = new Message();
            msg.what = MSG_SHOW;
            progressHandler.sendMessage(msg);
        }

        @Override
        protected List<HoldNode> doInBackground(Void... voids) {
            Log.d("--", "开始加载初始车辆分组");
            List<HoldNode> nodeList = new ArrayList<>();
            mIsLoading = true;
            // The root hold for this user is read from the database. Its ID becomes mRootHoldID,
            // which later page loads query under.
            HoldInfo rootHold = HoldInfo.getRootHold(HoldSelectActivity.this, MainActivity.loginUser.userName);
            mRootHoldID = rootHold.HoldID;

            HoldNode rootNode = new HoldNode(HoldSelectActivity.this, rootHold.HoldID, rootHold.HoldName, rootHold.ParentHoldID, rootHold.HoldIDPath, 0);
            Log.d("--", "顶层节点: " + rootHold.toString());
            // The root starts expanded because the first page of its children is listed directly
            // below it.
            rootNode.setExpand(true);
            nodeList.add(rootNode);
            // Resetting the counter makes a reload after refresh start again at offset 0.
            mCurrentPageIndex = 0;
            List<HoldInfo> subNodeList = HoldInfo.getSubHoldList(HoldSelectActivity.this, MainActivity.loginUser.userName, rootHold.HoldID, mCurrentPageIndex * mPageSize, mPageSize);
            mCurrentPageIndex++;
            mLoadFinished = subNodeList.size() < mPageSize;
            Log.d("--", "第一层子节点第一分页数量: " + subNodeList.size());
            for (HoldInfo hi : subNodeList) {
                HoldNode node = new HoldNode(HoldSelectActivity.this, hi.HoldID, hi.HoldName, hi.ParentHoldID, hi.HoldIDPath, 1);
                nodeList.add(node);
            }
            mIsLoading = false;
            Log.d("--", "加载初始车辆分组完成.");
            return nodeList;
        }

        @Override
        protected void onPostExecute(List<HoldNode> holdNodeList) {
            super.onPostExecute(holdNodeList);
            // Clears and refills the current mDataList object rather than assigning a new list.
            mDataList.clear();
            mDataList.addAll(holdNodeList);
            mAdapter.notifyDataSetChanged();
            Message msg = new Message();
            msg.what = MSG_HIDE;
            progressHandler.sendMessage(msg);
        }
    }

    private AbsListView.OnScrollListener mOnListViewScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Does nothing when every page is loaded or a load is already running.
            if (mLoadFinished || mIsLoading) return;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                try {
                    // Fires only when scrolling stops with the last row visible. With the root
                    // plus 50 children the list has 51 rows, so a last visible position of 50
                    // starts the next page. Any exception thrown here is swallowed.
                    if (absListView.getLastVisiblePosition() == mDataList.size() - 1) {
                        Log.d("--", "加载更多分组...");
                        loadMoreData();
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    };

    private AdapterView.OnItemClickListener mOnListViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The toggle runs asynchronously, so the node selected next is read from the list as
            // it stands at tap time, before any rows are inserted or removed.
            expandOrCollapse(position);
            onHoldNodeSelect(mDataList.get(position), position);
        }
    };

    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelSelect();
        }
    };


    private View.OnClickListener mSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doSelect();
        }
    };
}
