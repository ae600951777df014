/*
 * Lists the secondary device types present in a room and writes rows to the `t_sub_device_type`
 * table. `listByRoom` joins devices, device types and secondary types for one room id. It gives
 * each known type id a background, a logo and a sort rank, then returns them ordered by that rank.
 */
package com.syvitor.smarthome.device.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.model.Room;

import com.syvitor.smarthome.common.db.impl.BaseImpl;
import com.syvitor.smarthome.device.bean.SubDeviceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * 通过房间里设备类型的归属，找出全部可以显示的二级设备类型
 *
 */
public class SubDeviceTypeImpl extends BaseImpl<SubDeviceType>{

	public SubDeviceTypeImpl(Context context) {
		super(context);
	}

	
	public int deleteAll() 
	{	
		// Passing null as the where clause removes every row; the return value is the number of
		// rows deleted.
		return database.delete("t_sub_device_type", null, null);
	}
	
	
	@Override
	public long insert(SubDeviceType entity) {
		// A null entity returns -1 without touching the database. Otherwise the result is the new
		// row id from SQLite, or -1 if the insert fails.
		if(entity==null)
			return -1;
		ContentValues value = new ContentValues();
		value.put("id", entity.getId());
		value.put("name", entity.getName());
		long result = database.insert("t_sub_device_type", null, value);
		return result;

	}
	
	public List<SubDeviceType> listByRoom(Room entity){
		List<SubDeviceType> list = new ArrayList<SubDeviceType>();
		
		Cursor cursor=null;
		// Any exception, including a null `entity`, is caught below and yields the list built so
		// far, usually empty, instead of propagating.
		try{			
		// excludes device types 69, 92 and 93
			StringBuilder sb = new StringBuilder(
				"select distinct subType.id,subType.name from t_device device,t_device_type deviceType,t_sub_device_type subType where roomId=? and device.type= deviceType.id and deviceType.subId= subType.id and device.type<>69 and device.type<>92 and device.type<>93");

		 cursor= database.rawQuery(sb.toString(), new String[] { String
				.valueOf(entity.getRoomId())});

		while(cursor.moveToNext()){
			
			int id =cursor.getInt(cursor.getColumnIndex("id"));
			String name =cursor.getString(cursor.getColumnIndex("name"));
			SubDeviceType st =new SubDeviceType();
			st.setId(id);
			st.setName(name);
			// The sort rank sets display order: ids 1, 7, 2, 3, 5, 6, 4 get ranks 1 to 7, so id 7
			// is listed second. Ids outside 1–7 keep the bean's default sort, background and logo.
			switch (id) {
			case 1:
				st.setBackGround(2131165409);
				st.setLogo(2131165411);
				st.setSort(1);
				break;
			case 2:
				st.setBackGround(2131165399);
				st.setLogo(2131165400);
				st.setSort(3);
				break;
			case 3:
				st.setBackGround(2131165416);
				st.setLogo(2131165417);
				st.setSort(4);
				break;
			case 4:
				st.setBackGround(2131165435);
				st.setLogo(2131165442);
				st.setSort(7);
				break;
			case 5:
				st.setBackGround(2131165441);
				st.setLogo(2131165442);
				st.setSort(5);
				break;
			case 6:
				st.setBackGround(2131165439);
				st.setLogo(2131165440);
				st.setSort(6);
				break;
			case 7:
				st.setBackGround(2131165388);
				st.setLogo(2131165390);
				st.setSort(2);
				break;
			default:
				break;
			}
			list.add(st);
		}
		Collections.sort(list, new Comparator<SubDeviceType>() {
			@Override
			public int compare(SubDeviceType lhs, SubDeviceType rhs) {
				return lhs.getSort() - rhs.getSort();
			}
		});
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			// The cursor is closed even when reading or sorting throws.
			if(cursor!=null)
				cursor.close();
		}
		return list;
	}

}
