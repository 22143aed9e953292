/*
 * Builds the rows of a list of insurance tasks from a list the caller owns, reusing each row's
 * views through a holder stored in the row's tag. For each row, getView shows the task's id, name
 * and relative creation time, and lights up to three progress arrows from the numeric progress
 * value. It starts an asynchronous avatar load that only fills the row if the row still carries
 * the same URL-plus-position tag. It wires a call button for type-1 tasks with a phone number and
 * a talk button that opens TalkActivity. getView also records each position's avatar URL in the
 * inherited imageUrlCache.
 */
package com.bradalin.huiche.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.entity.InsuranceTask;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.util.StringUtil;
import com.bradalin.huiche.util.TimeUtil;
import com.bradalin.huiche.view.friend.TalkActivity;

import java.util.List;

public class IndexAdapter extends CacheBaseAdapter {
    /**
     * The adapter keeps the caller's list itself, not a copy, so getCount and getView see whatever
     * the caller has put in it.
     */
    private List<InsuranceTask> list = null;

    private LayoutInflater inflater;

    Context context;
    MyApplication my;
    public IndexAdapter(Context context, List<InsuranceTask> list) {
        this.context = context;
        // The application object is needed by StringUtil.getProgress when building the progress
        // label.
        my = (MyApplication) context.getApplicationContext();

        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    private boolean isScrolling;
    public boolean isScrolling() {
        return isScrolling;
    }

    public void setScrolling(boolean isScrolling) {
        this.isScrolling = isScrolling;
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
        HomeViewHolder viewHolder;
        // Layout inflation and view lookups happen only for new rows; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            viewHolder = new HomeViewHolder();
            convertView = inflater.inflate(R.layout.index_item, null);
            viewHolder.orderid = (TextView) convertView.findViewById(R.id.orderid);
            viewHolder.head = (ImageView) convertView.findViewById(R.id.default_head);
            viewHolder.shijian = (TextView) convertView.findViewById(R.id.shijian);
            viewHolder.username = (TextView) convertView.findViewById(R.id.username);
            viewHolder.state1 = (TextView) convertView.findViewById(R.id.state1);
            viewHolder.state2 = (TextView) convertView.findViewById(R.id.state2);
            viewHolder.state3 = (TextView) convertView.findViewById(R.id.state3);
            viewHolder.progress = (TextView) convertView.findViewById(R.id.progress);
            viewHolder.btn_call = (ImageView) convertView.findViewById(R.id.btn_call);
            viewHolder.btn_talk = (ImageView) convertView.findViewById(R.id.btn_talk);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (HomeViewHolder) convertView.getTag();
        }

        // All three arrows are reset to the unlit drawable first, because a recycled row still has
        // the previous row's backgrounds and the checks below only ever light arrows.
        viewHolder.state1.setBackgroundResource(R.drawable.jiantou2);
        viewHolder.state2.setBackgroundResource(R.drawable.jiantou2);
        viewHolder.state3.setBackgroundResource(R.drawable.jiantou2);
        final InsuranceTask obj = list.get(position);

        // A one-slot array that stays null when the task has no avatar URL; it is stored against
        // the position at the end of getView.
        String[] cacheurl = new String[1];

        // The placeholder and a cleared tag stop a recycled row from showing the previous row's
        // avatar or being matched by that row's pending callback.
        viewHolder.head.setImageResource(R.drawable.default_head);
        viewHolder.head.setTag(null);
        if(obj != null && obj.headimgurl != null && !obj.headimgurl.equals("")) {
            String tempurl = obj.headimgurl;
            // The tag is URL plus position, for example "a.png" at position 3 gives "a.png3", and
            // the callback finds its target through the same string in the parent. If the view has
            // since been reused for another row, the lookup misses and the image is dropped.
            viewHolder.head.setTag(tempurl + position);
            cacheurl[0] = tempurl;
            Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(tempurl, viewHolder.head, new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
                    ImageView imageViewByTag = (ImageView) parent.findViewWithTag(imageUrl + position);
                    if (imageViewByTag != null && imageDrawable != null) {
                        imageViewByTag.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
                    }
                    Log.i("加载图片", imageUrl);
                }
            });
            // A non-null return is drawn at once; otherwise the placeholder stays until the
            // callback's lookup succeeds.
            if (cachedImage != null) {
                viewHolder.head.setImageBitmap(ImageUtil.drawableToBitmap(cachedImage));
            }

        } else {
            viewHolder.head.setImageResource(R.drawable.default_head);
            viewHolder.head.setTag(null);
        }

        // Concatenating with an empty string turns the id into text, since setText with an int
        // would treat it as a resource id.
        viewHolder.orderid.setText(""+obj.itid);

        viewHolder.username.setText(obj.name);

        // The progress string must hold an integer; parseInt throws NumberFormatException
        // otherwise, and nothing here catches it.
        int progress = Integer.parseInt(obj.progress);
        // The timestamp is parsed with the given pattern and the milliseconds are divided by 1000
        // before converTime formats them.
        viewHolder.shijian.setText(TimeUtil.converTime(TimeUtil.getTimeMilles(obj.createtime,"yyyy-MM-dd HH:mm:ss")/1000));
        // With a = |progress|: the first arrow lights when a > 2 or progress is 22, the second
        // when a > 4 and a is not 22, the third when a > 5 and a is not 22. For example, 5 lights
        // the first two, -6 lights all three, and 22 lights only the first.
        if(Math.abs(progress)>2 || progress == 22) {
            viewHolder.state1.setBackgroundResource(R.drawable.jiantou);
        }
        if(Math.abs(progress)>4 && Math.abs(progress) != 22) {
            viewHolder.state2.setBackgroundResource(R.drawable.jiantou);
        }
        if(Math.abs(progress)>5 && Math.abs(progress) != 22) {
            viewHolder.state3.setBackgroundResource(R.drawable.jiantou);
        }

        viewHolder.progress.setText(StringUtil.getProgress(Integer.parseInt(obj.progress),my));
        // The call button appears only for type-1 tasks with a non-empty phone; INVISIBLE hides it
        // but keeps its space in the row.
        if(obj.type == 1 && obj.phone != null && !obj.phone.equals("")) {
            viewHolder.btn_call.setVisibility(View.VISIBLE);
            viewHolder.btn_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (obj.phone != null && !obj.phone.equals("")) {
                        // ACTION_CALL places the call directly rather than opening the dialer,
                        // which Android allows only with the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + obj.phone));
                        context.startActivity(intent);
                    }
                }
            });
        } else {
            viewHolder.btn_call.setVisibility(View.INVISIBLE);
        }

        // The talk button is bound on every row and passes the task's openid and name as targetId
        // and targetName.
        viewHolder.btn_talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(context,TalkActivity.class);

                intent.putExtra("targetId", obj.openid);
                intent.putExtra("targetName",obj.name);

                context.startActivity(intent);
            }
        });

        imageUrlCache.put(position,cacheurl);
        return convertView;
    }

    static class HomeViewHolder {
        private ImageView head;
        private ImageView btn_call;
        private ImageView btn_talk;
        private TextView username;
        private TextView state1;
        private TextView state2;
        private TextView state3;
        private TextView progress;
        private TextView orderid;
        private TextView shijian;
    }
}
