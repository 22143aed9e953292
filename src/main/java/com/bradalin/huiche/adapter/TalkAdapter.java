/*
 * Shows a chat conversation using two row layouts. A message whose group id matches the logged-in
 * user's group uses talk_t and that user's avatar; any other message uses talk_f and the avatar on
 * the message. Because getViewTypeCount reports two types, a recycled row always comes back with
 * the layout of its own type. getView fills the text and time, loads the avatar and any image
 * attachment asynchronously using tags checked in the callbacks, and opens ImgShowActivity when an
 * attached image is tapped.
 */
package com.bradalin.huiche.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.entity.Talk;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.util.TimeUtil;
import com.bradalin.huiche.view.ImgShowActivity;

import java.util.List;

public class TalkAdapter extends BaseAdapter {
    private Context context;
    private List<Talk> list = null;
    /**
     * These values are what getItemViewType returns and must stay within 0 to getViewTypeCount() -
     * 1.
     */
    final int TYPE_0 = 0;
    final int TYPE_1 = 1;
    private LayoutInflater inflater;
    private MyApplication my = null;
    public TalkAdapter(Context context, List<Talk> list) {
        this.context = context;
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        // The logged-in user from the application object decides both the row type and the avatar
        // shown on own-side rows.
        my = (MyApplication) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final int type = getItemViewType(position);
        DialogueHolder dialogueHolder = null;
        if (convertView == null) {
            dialogueHolder = new DialogueHolder();

            // Both layouts must define the same view ids, because one set of lookups below serves
            // either layout.
            if (type == TYPE_0) {
                convertView = inflater.inflate(R.layout.talk_t, null);

            } else {
                convertView = inflater.inflate(R.layout.talk_f, null);
            }

            dialogueHolder.head = (ImageView) convertView.findViewById(R.id.head);
            dialogueHolder.text = (TextView) convertView.findViewById(R.id.talkcontent);
            dialogueHolder.time = (TextView) convertView.findViewById(R.id.msgTime);
            dialogueHolder.msgImage = (ImageView) convertView.findViewById(R.id.msgImage);

            convertView.setTag(dialogueHolder);
        } else {
            dialogueHolder = (DialogueHolder) convertView.getTag();
        }


        final Talk obj = list.get(position);
        // Text is always set, even for image messages, where it is hidden further down.
        dialogueHolder.text.setText(obj.getContent());

        String headimg = "";
        if (type == TYPE_0) {
            // Own-side rows show the logged-in user's avatar rather than one carried by the
            // message.
            headimg = my.getLoginUser().headimgurl;
        } else {
            headimg = obj.headimgurl;
        }

        // The tag is URL plus position, for example "h.jpg" at position 4 gives "h.jpg4", so the
        // callback's lookup misses once the view shows another row.
        dialogueHolder.head.setTag(headimg + position);
        // The placeholder replaces the previous row's head until the load finishes.
        dialogueHolder.head.setImageResource(R.drawable.default_head);
        Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(headimg, dialogueHolder.head, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
                ImageView imageViewByTag = (ImageView) parent.findViewWithTag(imageUrl + position);
                if (imageViewByTag != null && imageDrawable != null) {
                    imageViewByTag.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
                }
                Log.i("加载图片:对话", imageUrl);
            }
        });

        if (cachedImage != null) {
            dialogueHolder.head.setImageBitmap(ImageUtil.drawableToBitmap(cachedImage));
        }


        // A timestamp that fails to parse is caught and printed, and the time view then keeps
        // whatever text it had before.
        try {
            dialogueHolder.time.setText(TimeUtil.converTime(TimeUtil.getTimeMilles(obj.dtime, "yyyy-MM-dd HH:mm:ss") / 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For image messages the picture view is shown and the text view hidden; the else branch
        // restores both, because recycled rows keep the previous visibility.
        if (obj.msgtype != null && obj.msgtype.equals("image")) {
            dialogueHolder.msgImage.setVisibility(View.VISIBLE);
            // The trailing "2" keeps this tag apart from the avatar tag of the same row when
            // picurl and the avatar URL are equal.
            dialogueHolder.msgImage.setTag(obj.picurl+position+"2");
            dialogueHolder.msgImage.setImageResource(R.drawable.sf);
            cachedImage = AsyncImageLoader.getInstance().loadDrawable(obj.picurl, dialogueHolder.msgImage, new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
                    ImageView imageViewByTag = (ImageView) parent.findViewWithTag(imageUrl+position+"2");
                    if (imageViewByTag != null && imageDrawable != null) {
                        imageViewByTag.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
                    }
                    Log.i("加载图片:对话", imageUrl);
                }
            });
            if (cachedImage != null) {
                dialogueHolder.msgImage.setImageBitmap(ImageUtil.drawableToBitmap(cachedImage));
            }

            dialogueHolder.text.setVisibility(View.GONE);
            dialogueHolder.msgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(context, ImgShowActivity.class);
                    // The same picture URL is sent under both extras that ImgShowActivity reads.
                    intent.putExtra("picName", obj.picurl);
                    intent.putExtra("oldPicName", obj.picurl);
                    context.startActivity(intent);
                }
            });
        } else {
            dialogueHolder.msgImage.setVisibility(View.GONE);
            dialogueHolder.text.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
    @Override
    public int getItemViewType(int position) {
        Talk entity = list.get(position);
        // The user's group id is turned into a string before comparing; a null message or null
        // group id falls through to TYPE_1.
        if(entity != null && entity.getGroupid() != null && entity.getGroupid().equals(my.getLoginUser().groupid+"")) {
            return TYPE_0;
        } else {
            return TYPE_1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static class DialogueHolder {
        public ImageView head;
        public TextView name;
        public TextView text;
        public TextView time;
        public ImageView msgImage;
    }
}
