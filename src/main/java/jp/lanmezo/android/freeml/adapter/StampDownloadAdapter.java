/*
 * Lists stamp groups with one row per StampGroupDataBean, showing a title, a message, an icon
 * loaded over the network and a download button. At construction it takes a snapshot of whether
 * StampManager already holds each group's ID. getView reads that parallel list by position to pick
 * the button image and to decide whether a tap reaches the StampDownloadClickListener. The
 * snapshot changes only when initStampDownloadedArray runs again.
 */
package jp.lanmezo.android.freeml.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.lanmezo.android.freeml.R;
import jp.lanmezo.android.freeml.bean.StampGroupDataBean;
import jp.lanmezo.android.freeml.common.imageloader.ImageLoader;
import jp.lanmezo.android.freeml.util.ApplicationUtil;
import jp.lanmezo.android.freeml.util.NetworkUtil;
import jp.lanmezo.android.freeml.util.StampManager;

public class StampDownloadAdapter extends ArrayAdapter<StampGroupDataBean>{

	Context context;
	LayoutInflater inflater;
	List<StampGroupDataBean> stampGroupArray;
	/**
	 * Holds one flag per entry of stampGroupArray, at the same index; getView assumes both lists
	 * have the same length.
	 */
	List<Boolean> isStampGroupDownloadedArray;
	StampDownloadClickListener stampDownloadClickListener;
	
	/**
	 * Receives the group whose download button was tapped; only rows that are not yet downloaded
	 * forward taps.
	 */
	public  interface StampDownloadClickListener{
		public void onClicked(StampGroupDataBean groupData);
	}
	
	static class StampDownloadHolder{
		TextView stampTitle;
		TextView stampDescription;
		ImageView stampIcon;
		ImageView stampDownload;
	}
	
	public StampDownloadAdapter(Context context,int textViewResourceId,List<StampGroupDataBean> objects){
		super(context,textViewResourceId,objects);
		this.context = context;
		this.stampGroupArray = objects;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("access_key", NetworkUtil.API_ACCESS_KEY);
		initStampDownloadedArray();
	}

	/**
	 * Rebuilds the flags from StampManager in list order, e.g. groups [A, B] with only B stored
	 * give [false, true]. A finished download or a changed list shows only after this runs again.
	 */
	public void initStampDownloadedArray(){
		int arraySize = stampGroupArray.size();
		isStampGroupDownloadedArray = new ArrayList<Boolean>(arraySize);
		for(int i=0;i<arraySize;i++){
			isStampGroupDownloadedArray.add(StampManager.hasStampGroupWithID(stampGroupArray.get(i).stampGroupID));
		}
	}

	@Override
	public int getCount() {
		return stampGroupArray.size();
	}

	@Override
	public StampGroupDataBean getItem(int position) {
		return stampGroupArray.get(position);
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final StampGroupDataBean stampGroupDataBean = stampGroupArray.get(position);
		Boolean isDownloaded = isStampGroupDownloadedArray.get(position);;
		
		StampDownloadHolder holder = null;

		// A new row inflates the layout and caches its four views in the tag; a recycled row
		// reuses that cache.
		if(convertView==null){
			convertView = inflater.inflate(R.layout.item_stamp_download, parent,false);
			holder = new StampDownloadHolder();
			holder.stampTitle = (TextView)convertView.findViewById(R.id.stamp_title);
			holder.stampDescription = (TextView)convertView.findViewById(R.id.stamp_description);
			holder.stampIcon = (ImageView)convertView.findViewById(R.id.stamp_icon);
			holder.stampDownload = (ImageView)convertView.findViewById(R.id.stamp_download);
			convertView.setTag(holder);
		}else{
			holder = (StampDownloadHolder) convertView.getTag();
		}

		// Loads through the application instance rather than this adapter's context.
		ImageLoader.with(ApplicationUtil.getInstance())
				.load(NetworkUtil.API_URL + "/get/album_picture/" + stampGroupDataBean.icon_imageKey)
				.into(holder.stampIcon);

		holder.stampDownload.setImageResource(isDownloaded?R.drawable.stamp_btn_dwld_sumi:R.drawable.stamp_btn_dwld);
		// Downloaded rows get a null listener, because a recycled view may still carry the handler
		// from a row that was not downloaded.
		if(!isDownloaded){
			holder.stampDownload.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Checked at tap time, so a listener set after getView still receives later
					// taps.
					if(stampDownloadClickListener!=null){
						stampDownloadClickListener.onClicked(stampGroupDataBean);
					}
				}
			});
		}else{
			holder.stampDownload.setOnClickListener(null);
		}

		holder.stampTitle.setText(stampGroupDataBean.title);
		holder.stampDescription.setText(stampGroupDataBean.message);
		
		return convertView;
	}

	public void setStampDownloadClickListener(StampDownloadClickListener stampDownloadClickListener) {
		this.stampDownloadClickListener = stampDownloadClickListener;
	}
}
