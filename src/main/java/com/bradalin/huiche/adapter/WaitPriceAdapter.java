/*
 * Lists insurance price quotes from a caller-owned list, one row per quote, inflating the same
 * layout for both view types and keeping the views in a holder stored in the tag. For a quote row,
 * getView formats the user price and the other price from hundredths into two decimals, then shows
 * the insurer name and creation time. It loads the insurer logo asynchronously, with a tag check
 * in the callback. The pay button opens ToPayActivity with the quote's aqid unless the quote has
 * expired, in which case it is greyed and has no action. Rows whose element is not a Priceinfo
 * keep the layout but are left unfilled.
 */
package com.bradalin.huiche.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.entity.Priceinfo;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.view.order.ToPayActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WaitPriceAdapter extends CacheBaseAdapter {
    private ArrayList<Priceinfo> list = null;
    /**
     * The pattern always gives two decimals and at least one integer digit, for example 0.05
     * becomes "0.05" and 123.4 becomes "123.40".
     */
    DecimalFormat df = new DecimalFormat("######0.00");
    final int TYPE_0 = 0;
    final int TYPE_1 = 1;
    private LayoutInflater inflater;
    private Context context;
    private View.OnClickListener listener;

    public WaitPriceAdapter(Context context, ArrayList<Priceinfo> list, View.OnClickListener listener) {
        this.context = context;
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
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

        StatusHolder statusHolder = null;
        // Because the list holds only Priceinfo, every non-null element is TYPE_0 and a null
        // element is TYPE_1.
        int type = getItemViewType(position);

        // Two slots recorded against the position at the end of getView; nothing in this method
        // fills them.
        String[] cacheurl = new String[2];

        if (convertView == null) {
            // Both types inflate the same layout with the same holder; the types differ only in
            // whether the row is filled below.
            if (type == TYPE_0) {
                statusHolder = new StatusHolder();
                convertView = inflater.inflate(R.layout.wait_price_item, null);
                statusHolder.price1 = (TextView) convertView.findViewById(R.id.price1);
                statusHolder.price2 = (TextView) convertView.findViewById(R.id.price2);
                statusHolder.xinjiabi = (ImageView) convertView.findViewById(R.id.xinjiabi);
                statusHolder.iname = (TextView) convertView.findViewById(R.id.iname);
                statusHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
                statusHolder.button1 = (Button) convertView.findViewById(R.id.button1);
                statusHolder.textView7 = (TextView) convertView.findViewById(R.id.textView7);
                convertView.setTag(statusHolder);

            } else {
				statusHolder = new StatusHolder();
				convertView = inflater.inflate(R.layout.wait_price_item, null);
                statusHolder.price1 = (TextView) convertView.findViewById(R.id.price1);
                statusHolder.price2 = (TextView) convertView.findViewById(R.id.price2);
                statusHolder.xinjiabi = (ImageView) convertView.findViewById(R.id.xinjiabi);
                statusHolder.iname = (TextView) convertView.findViewById(R.id.iname);
                statusHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
                statusHolder.button1 = (Button) convertView.findViewById(R.id.button1);
                statusHolder.textView7 = (TextView) convertView.findViewById(R.id.textView7);
                convertView.setTag(statusHolder);
            }
        } else {
            // A recycled TYPE_1 row leaves the holder null, which is fine because the fill block
            // below runs only for TYPE_0.
            if (type == TYPE_0) {
                statusHolder = (StatusHolder) convertView.getTag();
            }
        }

        if (type == TYPE_0) {
            final Priceinfo act = list.get(position);
            // Prices are stored in hundredths: a userprice of 12345 becomes 123.45 and is shown as
            // "123.45".
            statusHolder.price1.setText(df.format(act.userprice/100.0));
            statusHolder.price2.setText(df.format(act.mprice/100.0));
            statusHolder.iname.setText(act.insname);
            // The placeholder logo replaces whatever logo a recycled row was showing before the
            // new one loads.
            statusHolder.logo.setImageResource(R.drawable.logo_h);
            // The tag is the logo URL plus position, so the callback updates this row's view even
            // where other rows show the same logo.
            statusHolder.logo.setTag(act.inslogo + position);

            // A non-null return is drawn at once below; otherwise the placeholder stays until the
            // callback finds a view with this row's tag.
            Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(act.inslogo, statusHolder.logo, new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
                    ImageView v = (ImageView) parent.findViewWithTag(act.inslogo + position);
                    if(v != null) v.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
                    Log.i("加载图片", imageUrl);
                }
            });
            if (cachedImage != null) {
                statusHolder.logo.setImageBitmap(ImageUtil.drawableToBitmap(cachedImage));
            }

            // The xinjiabi badge shows only on the fourth row (position 3) and is set to GONE on
            // every other row, so recycled views lose it.
            if(position == 3) {
                statusHolder.xinjiabi.setVisibility(View.VISIBLE);
            } else {
                statusHolder.xinjiabi.setVisibility(View.GONE);
            }

            statusHolder.textView7.setText(act.createtime);
            // quotes older than 48 hours can no longer be paid
            if(act.isExpired()) {
                // Clearing the listener stops a recycled button from keeping another row's pay
                // action.
                statusHolder.button1.setBackgroundResource(R.drawable.btn_hui);
                statusHolder.button1.setOnClickListener(null);
            } else {
                // Live quotes get the yellow button and a listener that opens the pay screen for
                // this quote.
                statusHolder.button1.setBackgroundResource(R.drawable.btn_yellow);
                statusHolder.button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(context, ToPayActivity.class);
                        // The aqid is sent as a string, so the receiving screen has to read it as
                        // a string extra.
                        intent.putExtra("aqid", act.aqid + "");

                        context.startActivity(intent);
                    }
                });
            }
        }

        // The URL slots are recorded per position for both row types, including rows left
        // unfilled.
        imageUrlCache.put(position, cacheurl);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // The element is read as Object so that the instanceof check can tell quote rows from null
        // entries.
        Object entity = list.get(position);
        if(entity instanceof Priceinfo) {
            return TYPE_0;
        } else {
            return TYPE_1;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static class StatusHolder {
        private ImageView logo;
        private TextView price2;
        private TextView price1;
        private TextView iname;
        private Button button1;
        private TextView textView7;
        private ImageView xinjiabi;
    }
}
