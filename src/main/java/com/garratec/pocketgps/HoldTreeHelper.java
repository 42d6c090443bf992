/*
 * Keeps a flat, display-ordered list of HoldNode entries in step with a tree of holds: expanding a
 * node splices its direct children in right after it, and collapsing strips the run of descendants
 * that follows it. The expand query and all three count helpers read
 * MainActivity.loginUser.userName, so a logged-in user must be set before any call.
 */
package com.garratec.pocketgps;

import android.content.Context;
import android.util.Log;

import com.garratec.model.CarInfo;
import com.garratec.model.HoldInfo;

import java.util.List;

class HoldTreeHelper {
    //展开/收起节点树
    //index为触发展开或收起的节点
    //展开时把子节点插入到index之后，收起时删除index之后所有HoldIDPath以该节点路径开头的节点
    @SuppressWarnings("ConstantConditions")
    static List<HoldNode> expandOrCollapseNode(Context mContext, List<HoldNode> nodeList, int index, boolean isExpand) {
        HoldNode node = nodeList.get(index);
        if (node == null){
            Log.e("--", "expandOrCollapseNode, 第" + index + "个节点不存在.");
            return nodeList;
        }

        if(!isExpand) {
            String holdPath = node.getHoldIDPath();
            int startPos = index + 1;
            if (startPos > nodeList.size() - 1) {
                return nodeList;
            }

            //从list中删除所有直接和间接子节点
            boolean removeAll = true;
            for (int i = startPos; i < nodeList.size(); i++) {
                HoldNode nd = nodeList.get(i);
                String ndHold = nd.getHoldIDPath();
                // A descendant's path is strictly longer than the parent's and begins with it. The
                // first node failing this ends the run, so startPos becomes the last descendant;
                // e.g. paths A, AB, ABC, D with index 0 give startPos 2.
                if (ndHold.length() <= holdPath.length() || !ndHold.startsWith(holdPath)) {
                    removeAll = false;
                    startPos = i - 1;
                    break;
                }
            }
            if (removeAll) startPos = nodeList.size() - 1;
            // Removing from the back keeps the lower indices valid while the list shrinks.
            for (int i = startPos; i >= index + 1; i--) nodeList.remove(i);
        }
        else {
            int startPos = index + 1;
            List<HoldInfo> subList = HoldInfo.getSubHoldList(mContext, MainActivity.loginUser.userName, node.getHoldID());
            for (HoldInfo tmp : subList){
                HoldNode nn = new HoldNode(mContext, tmp.HoldID, tmp.HoldName, tmp.ParentHoldID, tmp.HoldIDPath, node.getLevel() + 1);
                // Each child is one level deeper and keeps the order returned by getSubHoldList,
                // because startPos advances after every insert.
                nodeList.add(startPos++, nn);
            }
        }

        return nodeList;
    }

    //获取子节点数
    static int getChildHoldCount(Context context, int holdID){
        return HoldInfo.getSubHoldCount(context, MainActivity.loginUser.userName, holdID);
    }

    //holdID及其子孙节点下的车辆数
    static int getCarCountUnderHold(Context context, int holdID){
        return CarInfo.getCarCountUnderHold(context, MainActivity.loginUser.userName, holdID);
    }

    //holdID自身下的车辆数
    static int getSelfCarCountUnderHold(Context context, int holdID){
        return CarInfo.getSelfCarCountUnderHold(context, MainActivity.loginUser.userName, holdID);
    }
}
