/*
 * Adapter for an income list. The first row is a summary header with the balance and a withdraw
 * link, and each later row shows one Income. Amounts are held as integers in hundredths and shown
 * divided by 100 with two decimals. Position 0 is the header and position n is list item n-1,
 * which getCount, getItem and getView all follow. Two view types keep recycled header and item
 * views apart.
 */
package com.bradalin.huiche.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.entity.Income;
import com.bradalin.huiche.view.balance.WithdrawCashActivity;

import java.text.DecimalFormat;
import java.util.List;

public class InComeAdapter extends BaseAdapter {
	
	private List<Income> list=null;
	private Context context;
	private LayoutInflater inflater;
	private int TYPE0=0;
	private int TYPE1=1;
	/**
	 * Always prints two decimals and at least one integer digit: 12345 / 100 gives "123.45" and 5
	 * / 100 gives "0.05".
	 */
	DecimalFormat df=new DecimalFormat("######0.00");
	private int income;
	public InComeAdapter(Context context,List<Income> list,int income){
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		this.income=income;
	}

	@Override
	public int getCount() {
		// One extra row for the header at position 0.
		return list.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Offset by one for the header; position 0 has no Income.
		return list.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		getItemViewType(position);
		// The header row is inflated afresh on each call, and any convertView is discarded.
		if(position==0){
			convertView=inflater.inflate(R.layout.income_item2,null);
			TextView withdraw=(TextView)convertView.findViewById(R.id.withdraw);
			TextView incomeText=(TextView)convertView.findViewById(R.id.income);
			// An income of 12345 shows "123.45". The same value divided by 100 is set as the
			// withdraw view's tag and sent as the "income" extra.
			incomeText.setText(""+df.format((Double.parseDouble(""+income)/100)));
			withdraw.setTag(Double.parseDouble(income+"")/100);
			withdraw.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					Intent intent=new Intent(context,WithdrawCashActivity.class);
					// Reads the income field at click time, so a value passed in later through
					// setIncome is what gets sent.
					intent.putExtra("income", Double.parseDouble(income+"")/100);
					context.startActivity(intent);
				}
				
			});
			
		}else{
			final Holder holder;
			if(convertView==null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.income_item, null);
				holder.type = (TextView)convertView.findViewById(R.id.type);
				holder.cash = (TextView)convertView.findViewById(R.id.cash);
				holder.income = (TextView)convertView.findViewById(R.id.income);
				holder.createtime = (TextView)convertView.findViewById(R.id.createtime);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			final Income in = list.get(position-1);
			holder.cash.setText(""+df.format((Double.parseDouble(in.cash+"")/100)));
			// Negative amounts keep their own minus sign and show red-orange. Zero and positive
			// amounts get a "+" and show green, e.g. 500 gives "+5.00" and -250 gives "-2.50".
			if(in.cash<0){
				holder.cash.setTextColor(Color.parseColor("#ff603f"));
			}else{
				// Prefixes the text set above, so the cash text must be set before this line.
				holder.cash.setText("+"+holder.cash.getText());
				holder.cash.setTextColor(Color.parseColor("#6fb649"));
			}
			holder.income.setText("余额:"+df.format((Double.parseDouble(in.income+"")/100)));
			holder.createtime.setText(in.createtime);
			holder.type.setText(in.typename);
		}
		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
		if(position==0){
			return TYPE0;
		}else{
			return TYPE1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Only stores the value; the header shows it once the list redraws, e.g. after
	 * notifyDataSetChanged.
	 */
	public void setIncome(int income){
		this.income=income;
	}

	public static class Holder{
		TextView type;
		TextView cash;
		TextView income;
		TextView createtime;
	}
}
