/*
 * Binds each image URL string to its row's image view through CommonAdapter's convert hook,
 * showing a placeholder drawable alongside the URL load.
 */
package com.view.asim.view;

import android.content.Context;

import com.view.asim.R;

import java.util.List;

public class ChatImageAdapter extends CommonAdapter<String>
{
    private Context mContext;

    public ChatImageAdapter(Context context, List<String> mDatas, int itemLayoutId)
    {
        super(context, mDatas, itemLayoutId);
        mContext = context;
    }

    @Override
    public void convert(CommonViewHolder helper, String item) {
        helper.setIamgeResource(R.id.id_item_chat_image, R.drawable.pictures_no);
        helper.setImageByUrl(R.id.id_item_chat_image,item);
    }
}
