/*
 * Lists each entry of the sceneImages asset folder as a gallery item and shows it in an adapter
 * view, decoding bitmaps off the main thread. The constructor builds the list once. getView shows
 * a loading image, then either reuses a bitmap already stored on the item or starts a thread that
 * decodes a downsampled copy, stores it on the item and posts it to the view through the
 * main-looper handler.
 */
package com.syvitor.smarthome.scene.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvitor.smarthome.R;

import base.ViewFinder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import scenemodel.GalleryItem;

public class GalleryAdapter extends BaseAdapter{
	private Context context;
	private List<GalleryItem> images;
	AssetManager assets;
	Handler handler = new Handler(Looper.getMainLooper());
	public GalleryAdapter(Context context){
		this.context = context;
		this.assets = context.getAssets();
		loadImageList();
	}
	private void loadImageList(){
		try {
			// On failure the list stays null, which getCount reports as zero items.
			String[] files = assets.list("sceneImages");
			images = new ArrayList<GalleryItem>();
			GalleryItem item;
			for(String file : files){
				item = new GalleryItem();
				item.setPath("sceneImages/"+file);
				images.add(item);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void recycleBitmaps(){
		if(images!=null){
			for(GalleryItem item :images){
				if(item.getBitmap()!=null){
					item.getBitmap().recycle();
				}
			}
		}
	}
	@Override
	public int getCount() {
		return images==null?0:images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v==null){
			v = LayoutInflater.from(context).inflate(R.layout.i_gallery, null);
		}
		final GalleryItem item = images.get(position);
		final ImageView img = (ImageView) ViewFinder.find(v, R.id.scene_item_img);
		// Records which path this possibly reused view now shows, so the decode callback can
		// compare it before drawing.
		img.setTag(item.getPath());
		img.setImageResource(R.drawable.scene_loading);
		if(item.getBitmap()!=null){
			img.setImageBitmap(item.getBitmap());
		}else{
			new Thread(){
				@Override
				public void run() {
					try {
						InputStream is = assets.open(item.getPath());
						//加载
						BitmapFactory.Options opts=new BitmapFactory.Options();//获取缩放大小
						// This first pass reads only the dimensions and allocates no pixels, so
						// the stream is reopened for the real decode.
						opts.inJustDecodeBounds=true;
						BitmapFactory.decodeStream(is, null, opts);
						is.close();
						final int maxSize=1024;
						int outWidth=opts.outWidth;
						int outHeight=opts.outHeight;
						int inSampleSize=1;
						
						// The counter starts at 1 and rises until both sides, shifted right by it,
						// are at most 1024. For example, 3000x2000 stops at 2 (750x500), giving a
						// sample size of 4, while 800x600 stays at 1 and still decodes at half
						// size.
						while(outWidth>>inSampleSize>maxSize|| outHeight>>inSampleSize>maxSize){
							inSampleSize++;
						}
						
						opts.inSampleSize=(int)Math.pow(2.0D, inSampleSize);//设置缩放比例
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						opts.inJustDecodeBounds=false;
						is = assets.open(item.getPath());
						Bitmap bitmap = BitmapFactory.decodeStream(is,null,opts);
						is.close();
						item.setBitmap(bitmap);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Skips drawing if the view was bound to another path while the
								// decode ran.
								if(img.getTag().equals(item.getPath())){
									img.setImageBitmap(item.getBitmap());
								}
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		return v;
	}

}
