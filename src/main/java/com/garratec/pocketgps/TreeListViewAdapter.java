/*
 * Draws a flat list of HoldNode items as an indented tree of holds, one row per node. Each row is
 * indented by the node's level and then filled by getConvertView from a reused ViewHolder. A leaf
 * shows its car count at the right end with no arrow. A node with children shows an arrow for its
 * expanded state plus its total and own car counts in a lower detail area.
 */
package com.garratec.pocketgps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class TreeListViewAdapter extends ArrayAdapter<HoldNode> {
    private int mTextViewResId;

    TreeListViewAdapter(Context context, int textViewResourceId, List<HoldNode> objects) {
        super(context, textViewResourceId, objects);
        // The same layout id is inflated for every row in getConvertView.
        this.mTextViewResId=textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HoldNode item = getItem(position);
        View converView=getConvertView(item,convertView,parent);
        // Indentation grows with depth: setPadding uses pixels, so level 2 gives a 40-pixel left
        // padding, while top, right and bottom stay at 3.
        converView.setPadding(item.getLevel()*20, 3, 3, 3);
        return converView;
    }

    /**
     * Reuses the recycled view and its cached holder when one is passed, otherwise inflates the
     * layout and caches the child views in the tag.
     */
    private View getConvertView(HoldNode node,View convertView,ViewGroup parent)
    {
        ViewHolder holder=null;
        if(convertView==null){
            convertView=LayoutInflater.from(getContext()).inflate(mTextViewResId,parent,false);
            holder=new ViewHolder();
            holder.imgArrow=(ImageView)convertView.findViewById(R.id.img_hold_item_arrow);
            holder.txtHoldName=(TextView)convertView.findViewById(R.id.txt_hold_item_name);
            holder.llRight=(LinearLayout)convertView.findViewById(R.id.ll_holditem_car_count_right);
            holder.txtCarCountRight=(TextView)convertView.findViewById(R.id.txt_hold_item_car_count_right);
            holder.llBottom=(LinearLayout)convertView.findViewById(R.id.ll_holditem_bottom_detail);
            holder.txtCarCount=(TextView)convertView.findViewById(R.id.txt_hold_item_car_count);
            holder.llSelfCarCount=(LinearLayout)convertView.findViewById(R.id.ll_holditem_self_count);
            holder.txtSelfCarCount=(TextView)convertView.findViewById(R.id.txt_hold_item_self_car_count);
            convertView.setTag(holder);
        }
        else{
            holder=(ViewHolder)convertView.getTag();
        }

        holder.txtHoldName.setText(node.getHoldName());

        // Both branches set the visibility of the arrow, the right area and the bottom area, so a
        // recycled row left over from the other kind of node shows nothing stale.
        if(node.isLeaf()) //叶子组, 即组下面无其它子组.
        {
            holder.imgArrow.setVisibility(View.INVISIBLE);
            holder.llBottom.setVisibility(View.GONE);
            holder.llRight.setVisibility(View.VISIBLE);
            // The count is joined to an empty string so that setText gets text; setText with an
            // int would treat the number as a resource id.
            String carCount=""+node.getCarCount();
            holder.txtCarCountRight.setText(carCount);
        }
        else
        {
            holder.imgArrow.setVisibility(View.VISIBLE);
            holder.llBottom.setVisibility(View.VISIBLE);
            holder.llRight.setVisibility(View.GONE);
            String carCount=""+node.getCarCount();
            holder.txtCarCount.setText(carCount);
            String selfCarCount=""+node.getSelfCarCount();
            holder.txtSelfCarCount.setText(selfCarCount);

            // The arrow image follows the node's expanded state, pointing down when it is expanded
            // and right when it is not.
            if (node.isExpand()) {
                holder.imgArrow.setImageResource(R.mipmap.arrow_to_down);
            } else {
                holder.imgArrow.setImageResource(R.mipmap.arrow_to_right);
            }
        }

        return convertView;
    }

    class ViewHolder{
        TextView txtHoldName;
        TextView txtCarCount;
        ImageView imgArrow;
        LinearLayout llRight;
        TextView txtCarCountRight;
        LinearLayout llBottom;
        LinearLayout llSelfCarCount;
        TextView txtSelfCarCount;
    }
}
