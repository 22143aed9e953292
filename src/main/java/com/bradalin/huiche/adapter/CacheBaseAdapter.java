/*
 * Base class for list adapters that record, per row position, the image URLs a row used, so images
 * far from the visible rows can be dropped from the shared AsyncImageLoader. Subclasses fill
 * imageUrlCache. clearPositionCache clears URLs outside a window around the first visible row, and
 * clearAll walks the stored positions.
 */
package com.bradalin.huiche.adapter;

import android.widget.BaseAdapter;

import com.bradalin.huiche.util.AsyncImageLoader;

import java.util.HashMap;

public abstract class CacheBaseAdapter extends BaseAdapter {
	
	protected HashMap<Integer, String[]> imageUrlCache;
	
	public CacheBaseAdapter(){
		imageUrlCache=new HashMap<Integer,String[]>();
	}
	/**
	 * Keeps 10 rows on each side of firstVisiblePosition. With 40 rows and a first visible
	 * position of 15, limit is 5, so rows 0 to 4 and rows 25 to 39 have their URLs cleared from
	 * the loader.
	 */
	public void clearPositionCache(int firstVisiblePosition){
		int limit=firstVisiblePosition-10;
		if(firstVisiblePosition>10){
			for(int i=0;i<limit;i++){
				String[] urls=imageUrlCache.get(i);
				if(urls!=null){
					for(String url:urls){
						if(url!=null){
							AsyncImageLoader.getInstance().clear(url);
							imageUrlCache.remove(url);
						}
					}
				}
			}
		}
		int count=getCount();
		int start=firstVisiblePosition+10;
		if((count-firstVisiblePosition)>10){
			for(int i=start;i<count;i++){
				String[] urls=imageUrlCache.get(i);
				if(urls!=null){
					for(String url:urls){
						if(url!=null){
							AsyncImageLoader.getInstance().clear(url);
							imageUrlCache.remove(url);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Visits positions 0 up to the map's size minus one and clears each non-null URL stored under
	 * them.
	 */
	public void clearAll(){
		for(int i=0;i<imageUrlCache.size();i++){
			String[] urls=imageUrlCache.get(i);
			if(urls!=null){
				for(String url:urls){
					if(url!=null){
						AsyncImageLoader.getInstance().clear(url);
						imageUrlCache.remove(url);
					}
				}
			}
		}
	}
}
