/*
 * Holds one row of the collapsible hold tree shown by the hold picker: its ID, name, parent, ID
 * path, depth and expanded flag. The child count, total car count and direct car count are each
 * queried from HoldTreeHelper once, in the constructor. A node therefore keeps the values from the
 * moment it was built, and isLeaf follows that stored child count.
 */
package com.garratec.pocketgps;

import android.content.Context;

//树形列表中的节点
class HoldNode {
    private Context mContext = null;
    //Hold的ID
    private int mHoldID;
    //Hold的名称
    private String mHoldName;
    //父Hold的ID
    private int mParentHoldID;
    //Hold的IDPath
    private String mHoldIDPath;
    //Hold节点所在树形列表中的级别
    private int mLevel;
    //是否展开,默认合拢
    private boolean mIsExpand = false;
    //下级分组的个数
    private int mChildCount;
    //包含的车辆数量
    private int mCarCount;
    //包含的直属车辆数量
    private int mSelfCarCount;

    /**
     * Runs three HoldTreeHelper lookups per node, so a page of 50 nodes costs 150 lookups.
     * HoldSelectActivity builds its nodes inside AsyncTask background work for this reason.
     */
    HoldNode(Context context, int holdID, String holdName, int parentHoldID, String holdIDPath, int level) {
        mContext = context;
        mHoldID = holdID;
        mHoldName = holdName;
        mParentHoldID = parentHoldID;
        mHoldIDPath = holdIDPath;
        mLevel = level;
        mChildCount = HoldTreeHelper.getChildHoldCount(context,holdID);
        mCarCount = HoldTreeHelper.getCarCountUnderHold(context,holdID);
        mSelfCarCount = HoldTreeHelper.getSelfCarCountUnderHold(context,holdID);
    }

    //获得Hold在树形结构中的级别
    int getLevel() {
        // HoldSelectActivity creates the root with level 0 and the root's direct children with
        // level 1.
        return mLevel;
    }

    //判断是否有下级分组
    boolean isLeaf() {
        // A node whose child count was zero at construction stays a leaf, and
        // ExpandOrCollapseNodeTask will not toggle it.
        return getChildCount()==0;
    }

    //下级分组的总个数
    int getChildCount() {
        return mChildCount;
    }

    //包含的车辆总数
    int getCarCount(){
        return mCarCount;
    }

    //包含的直接车辆总数
    int getSelfCarCount(){
        return mSelfCarCount;
    }

    //是否展开
    boolean isExpand() {
        return mIsExpand;
    }

    //设置展开状态
    void setExpand(boolean isExpand) {
        mIsExpand = isExpand;
    }

    //获取分组ID
    int getHoldID() {
        return mHoldID;
    }

    //获取分组名称
    String getHoldName() {
        return mHoldName;
    }

    int getParentHoldID(){
        return mParentHoldID;
    }

    //获取HoldIDPath
    String getHoldIDPath(){ return mHoldIDPath;}
}
