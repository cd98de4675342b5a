/*
 * List adapter whose rows show a name, an optional image resource and an underline. Names and
 * image ids sit in two parallel lists, indexed by row position, and every add method appends to
 * both. getView reuses recycled row views through a ViewHolder stored in the view's tag and
 * rebinds text, color, underline and image on each call.
 */
package com.mivador.niraesp.CustomViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivador.niraesp.R;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter{

    /**
     * This list and Items_Name grow and clear together, so index i in one always matches index i
     * in the other.
     */
    private ArrayList<Integer> Items_Image;
    private ArrayList<String> Items_Name;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * ARGB value for opaque black.
     */
    private int textColor=0xFF000000;
    /**
     * Drawable resource applied as the background of each row's underline view.
     */
    private int textBackground= R.drawable.underline_list;
    private boolean isShowImage=true;

    public ListAdapter(Context context){
        this.context=context;
        Items_Image=new ArrayList<>();
        Items_Name=new ArrayList<>();

        layoutInflater= (LayoutInflater)context.getSystemService(
                context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(String ItemName,int ItemImage)
    {
        Items_Image.add(ItemImage);
        Items_Name.add(ItemName);
        notifyDataSetChanged();
    }

    public void add(String[] ItemName,int[] ItemImage)
    {
        // When the array lengths differ, nothing is added and no change notification is sent.
        if (ItemName.length==ItemImage.length) {
            for (int i=0;i<ItemName.length;i++){
                Items_Name.add(ItemName[i]);
                Items_Image.add(ItemImage[i]);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * These setters do not call notifyDataSetChanged, so the new style shows only when rows are
     * next bound.
     */
    public void setTextColor(int textColor){
        this.textColor=textColor;
    }

    public void setTextBackground(int textBackground){
        this.textBackground=textBackground;
    }

    public void setShowImage(boolean isShowImage){
        this.isShowImage=isShowImage;
    }

    /**
     * Each name receives the same image resource.
     */
    public void add(String[] ItemName,int ItemImage){
        for (int i=0;i<ItemName.length;i++){
            Items_Name.add(ItemName[i]);
            Items_Image.add(ItemImage);
        }
        notifyDataSetChanged();
    }

    public void clear(){
        Items_Image.clear();
        Items_Name.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count comes from the names list, which has the same length as the image list.
        return Items_Name.size();
    }

    @Override
    public Object getItem(int position) {
        return Items_Name.get(position);
    }

    public String get(int position){
        return Items_Name.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not stable once items are cleared or re-added.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder=null;
        // When a view is recycled, its tag already holds a ViewHolder with the looked-up children.
        if (convertView==null)
        {
            viewHolder=new ViewHolder();
            // Inflating with a null parent means the layout params in the row's root are not
            // applied by the parent.
            convertView=layoutInflater.inflate(
                    R.layout.layout_list_light,
                    null);
            viewHolder.imageView=convertView.findViewById(R.id.list_image);
            viewHolder.textView=convertView.findViewById(R.id.list_text);
            viewHolder.view=convertView.findViewById(R.id.list_underline);
            convertView.setTag(viewHolder);
        }else {
            viewHolder=(ViewHolder)convertView.getTag();
        }

        viewHolder.textView.setText(Items_Name.get(position));
        viewHolder.textView.setTextColor(textColor);
        viewHolder.view.setBackgroundResource(textBackground);

        if (isShowImage) {
            viewHolder.imageView.setImageResource(Items_Image.get(position));
            viewHolder.imageView.setVisibility(View.VISIBLE);
        }else {
            // Clearing the drawable keeps a recycled row from still holding an image from an
            // earlier position.
            viewHolder.imageView.setImageDrawable(null);
            viewHolder.imageView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder{
        ImageView imageView;
        TextView textView;
        View view;
    }
}
