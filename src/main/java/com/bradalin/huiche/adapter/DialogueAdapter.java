/*
 * Adapter that shows one row per Dialogue: the peer's avatar, nickname, a preview of the latest
 * message and its time. Rows reuse inflated views through a DialogueHolder kept as the view's tag.
 * Avatars come from the shared AsyncImageLoader: a returned drawable is shown at once, and a later
 * arrival goes through the callback. The callback finds the ImageView by a tag made of URL plus
 * position, so a recycled row does not receive another row's image.
 */
package com.bradalin.huiche.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.entity.Dialogue;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.util.TimeUtil;

import java.util.List;

public class DialogueAdapter extends BaseAdapter{
	
	private List<Dialogue> list=null;
	private Context context;
	private LayoutInflater inflater;
	
	public DialogueAdapter(Context context,List<Dialogue> list){
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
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
		final DialogueHolder dialogueHolder;
		if(convertView==null){
			dialogueHolder=new DialogueHolder();
			convertView=inflater.inflate(R.layout.dialogue_item,null);
			dialogueHolder.head=(ImageView)convertView.findViewById(R.id.head);
			dialogueHolder.name=(TextView)convertView.findViewById(R.id.name);
			dialogueHolder.lastsay=(TextView)convertView.findViewById(R.id.lastsay);
			dialogueHolder.time=(TextView)convertView.findViewById(R.id.time);
			convertView.setTag(dialogueHolder);
		}else{
			dialogueHolder=(DialogueHolder)convertView.getTag();
		}
		Dialogue obj=list.get(position);
		dialogueHolder.name.setText(obj.nickname);
		String imageUrl=obj.headimgurl;
		// URL "a.png" at position 3 gives the tag "a.png3". If the view has since been reused for
		// another position, its tag has changed, findViewWithTag returns null and the late image
		// is dropped.
		dialogueHolder.head.setTag(imageUrl+ position);
		// A non-null return is drawn immediately below; the callback handles an image that arrives
		// later.
		Drawable cachedImage =  AsyncImageLoader.getInstance().loadDrawable(obj.headimgurl, dialogueHolder.head,new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
				ImageView imageViewByTag = (ImageView) parent.findViewWithTag(imageUrl + position);
				if (imageViewByTag != null && imageDrawable != null) {
					imageViewByTag.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
				}
				Log.i("加载图片:对话", imageUrl);
			}
		});
		if(cachedImage!=null){
			dialogueHolder.head.setImageBitmap(ImageUtil.drawableToBitmap(cachedImage));
		}
		// msgtype must not be null here. "image" messages show a fixed placeholder text instead of
		// their content.
		if(obj.msgtype.equals("image")){
			dialogueHolder.lastsay.setText("图片消息");
		}else{
			dialogueHolder.lastsay.setText(obj.content);
		}
		// dtime is parsed with the pattern yyyy-MM-dd HH:mm:ss into milliseconds, and converTime
		// is passed that value in seconds.
		dialogueHolder.time.setText(TimeUtil.converTime(TimeUtil.getTimeMilles(obj.dtime, "yyyy-MM-dd HH:mm:ss")/1000));
		return convertView;
	}
	
/**
 * Holds the four child views of a row so that a reused view skips findViewById.
 */
static class DialogueHolder{
	
	/**
	 * 对方头像
	 */
	public ImageView head;
	
	/**
	 * 对方昵称
	 */
	public TextView name;
	
	/**
	 * 最新对话内容
	 */
	public TextView lastsay;
	
	/**
	 * 时间
	 */
	public TextView time;
}

}
