/*
 * Reads and writes scene rows in the t_scene table through the database handle inherited from
 * BaseImpl. Writes use ContentValues or SQL strings keyed by sceneId, store booleans as 1 or 0,
 * and use a scheduleId of 0 for no schedule. Lookups map cursor columns into Scene objects, each
 * filling a different subset of fields, and the list queries order rows by the sort column.
 * Deleting a scene first removes its linked schedule through ScheduleImpl, and the display and
 * quick lists attach each scene's Room through RoomImpl.
 */
package com.syvitor.smarthome.scene.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syvitor.smarthome.common.db.impl.BaseImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;

import java.util.ArrayList;
import java.util.List;

import scene.Scene;

import app.model.Room;

public class SceneImpl extends BaseImpl<Scene> {
	public SceneImpl(Context context) {
		super(context);
	}

	public int deleteAll(){
		return database.delete("t_scene", null, null);
	}
	/**
	 * The row is read before deletion so its scheduleId is still known, and only a positive id
	 * counts as a linked schedule. Returns the number of rows removed.
	 */
	public int deleteById(int sceneId){
		Scene scene = findBySceneId(sceneId);
		if(scene!=null&&scene.getScheduleId()>0){
			new ScheduleImpl(context).deleteSchedule(scene.getScheduleId());
		}
		return database.delete("t_scene", "sceneId=?", new String[]{String.valueOf(sceneId)});
	}
	/**
	 * Writes 0, which deleteById treats as no linked schedule; the schedule row itself is left
	 * alone here.
	 */
	public int clearSchedule(int sceneId){
		ContentValues values = new ContentValues();
		values.put("scheduleId", 0);
		return database.update("t_scene", values, "sceneId=?", new String[]{String.valueOf(sceneId)});
	}
	@Override
	public long insert(Scene t) {
		// Returns -1 for a null scene, the same value SQLiteDatabase.insert returns on failure, so
		// callers check one sentinel.
		if(t==null){
			return -1L;
		}
		ContentValues cv = new ContentValues();
		cv.put("sceneId", t.getSceneId());
		cv.put("hostSceneId", t.getHostSceneId());
		cv.put("type", t.getType());
		cv.put("name", t.getName());
		cv.put("imageUrl", t.getImageUrl());
		cv.put("plistUrl", t.getPlistUrl());
		cv.put("roomId",t.getRoomId());
		cv.put("scheduleId", t.getScheduleId());
		// Booleans are stored as 1 or 0, and the readers below map only 1 back to true.
		cv.put("isCreated", t.isCreated()==true?1:0);
		cv.put("isQuick", t.isQuick()==true?1:0);
		cv.put("sort",t.getSort());
		return database.insert("t_scene", null, cv);
	}
	public int updateScheduleId(int sceneId,int scheduleId){
		ContentValues cv = new ContentValues();
		cv.put("scheduleId", scheduleId);
		return database.update("t_scene", cv, "sceneId=?", new String[]{String.valueOf(sceneId)});
	}
	/**
	 * Uses only the first matching row and fills only sceneId, hostSceneId and type. Null means no
	 * match or a query error, which is printed and swallowed.
	 */
	public Scene findByHostSceneIdAndType(int hostSceneId,int type){
		Scene scene = null;
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("select * from t_scene where hostSceneId =?  and type =? ", new String[]{String.valueOf(hostSceneId),String.valueOf(type)});
			if(cursor.moveToFirst()){
				scene = new Scene();
				scene.setSceneId(cursor.getInt(cursor.getColumnIndex("sceneId")));
				scene.setHostSceneId(hostSceneId);
				scene.setType(type);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return scene;
	}
	/**
	 * Fills every column except isQuick and sort. Returns null when no row has this id or the
	 * query fails.
	 */
	public Scene findBySceneId(int sceneId){
		Scene scene = null;
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("select * from t_scene where sceneId=?",new String[]{String.valueOf(sceneId)});
			if (cursor.moveToFirst()) {
				scene = new Scene();
				scene.setSceneId(sceneId);
				scene.setHostSceneId(cursor.getInt(cursor.getColumnIndex("hostSceneId")));
				scene.setName(cursor.getString(cursor.getColumnIndex("name")));
				scene.setType(cursor.getInt(cursor.getColumnIndex("type")));
				scene.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
				scene.setPlistUrl(cursor.getString(cursor.getColumnIndex("plistUrl")));
				scene.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));
				scene.setScheduleId(cursor.getInt(cursor.getColumnIndex("scheduleId")));
				scene.setCreated(cursor.getInt(cursor.getColumnIndex("isCreated"))==1?true:false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return scene;
	}
	public List<Scene> getDisplayScenes(){
		List<Scene> scenes = new ArrayList<Scene>();
		Cursor cursor = null;
		try{	
			// Lists only types 0 and 1, in ascending sort order. Unlike findBySceneId, it does not
			// read hostSceneId, imageUrl or scheduleId.
			cursor = database.rawQuery("select * from t_scene where type in (0,1) order by sort", null);
			Scene scene;
			RoomImpl roomImpl = new RoomImpl(context);
			while (cursor.moveToNext()) {
				scene = new Scene();
				int sceneId = cursor.getInt(cursor.getColumnIndex("sceneId"));
				scene.setSceneId(sceneId);
				scene.setName(cursor.getString(cursor.getColumnIndex("name")));
				scene.setType(cursor.getInt(cursor.getColumnIndex("type")));
				scene.setQuick(cursor.getInt(cursor.getColumnIndex("isQuick"))==1?true:false);
				scene.setPlistUrl(cursor.getString(cursor.getColumnIndex("plistUrl")));
				scene.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));
				scene.setCreated(cursor.getInt(cursor.getColumnIndex("isCreated"))==1?true:false);
				// Does one room lookup per row, using a single RoomImpl created for the whole
				// call.
				scene.setRoom(roomImpl.getRoom(scene.getRoomId()));
				scenes.add(scene);
			}
		}catch(Exception e){
			e.printStackTrace();
			// The error is printed and rethrown, so callers get the exception rather than a
			// partial list, and the cursor is still closed in finally. This compiles without a
			// throws clause because the try body can only throw unchecked exceptions.
			throw e;
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return scenes;
	}
	public List<Scene> getRoomScenes(Room room){
		List<Scene> scenes = new ArrayList<Scene>();
		Cursor cursor = null;
		try{
			// A null room fails here inside the try, so that exception is printed and rethrown.
			// The room's own id is copied into each scene instead of being read from the row.
			cursor = database.rawQuery("select * from t_scene where roomId =?  order by sort", new String[]{String.valueOf(room.getRoomId())});
			Scene scene;
			while(cursor.moveToNext()){
				scene=new Scene();
				scene.setSceneId(cursor.getInt(cursor.getColumnIndex("sceneId")));
				scene.setHostSceneId(cursor.getInt(cursor.getColumnIndex("hostSceneId")));
				scene.setName(cursor.getString(cursor.getColumnIndex("name")));
				scene.setType(cursor.getInt(cursor.getColumnIndex("type")));
				scene.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
				scene.setPlistUrl(cursor.getString(cursor.getColumnIndex("plistUrl")));
				scene.setRoomId(room.getRoomId());
				scene.setScheduleId(cursor.getInt(cursor.getColumnIndex("scheduleId")));
				scene.setCreated(cursor.getInt(cursor.getColumnIndex("isCreated"))==1?true:false);
				scenes.add(scene);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return scenes;
	}
	
	/**
	 * Reads the same columns in the same order as getRoomScenes, so it yields an equal list for
	 * the same room.
	 */
	public List<Scene> getRoomSceneList(Room room){
		List<Scene> scenes = new ArrayList<Scene>();
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("select * from t_scene where roomId =?  order by sort", new String[]{String.valueOf(room.getRoomId())});
			Scene scene;
			while(cursor.moveToNext()){
				scene=new Scene();
				scene.setSceneId(cursor.getInt(cursor.getColumnIndex("sceneId")));
				scene.setHostSceneId(cursor.getInt(cursor.getColumnIndex("hostSceneId")));
				scene.setName(cursor.getString(cursor.getColumnIndex("name")));
				scene.setType(cursor.getInt(cursor.getColumnIndex("type")));
				scene.setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
				scene.setPlistUrl(cursor.getString(cursor.getColumnIndex("plistUrl")));
				scene.setRoomId(room.getRoomId());
				scene.setScheduleId(cursor.getInt(cursor.getColumnIndex("scheduleId")));
				scene.setCreated(cursor.getInt(cursor.getColumnIndex("isCreated"))==1?true:false);

				scenes.add(scene);
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return scenes;
	}


	
	public List<Scene> getQuickScenes() {

		Cursor cursor = null;
		Scene scene = null;
		List<Scene> scenelist = new ArrayList<Scene>();

		try {

			// Unlike the display list, failures here are printed and swallowed, so a query error
			// returns whatever scenes were read so far, possibly none.
			cursor = database.rawQuery("select * from t_scene where isQuick = 1  order by sort", null);
			RoomImpl roomImpl = new RoomImpl(context);
			while (cursor.moveToNext()) {
				scene = new Scene();
				scene.setSceneId(cursor.getInt(cursor.getColumnIndex("sceneId")));
				scene.setHostSceneId(cursor.getInt(cursor.getColumnIndex("hostSceneId")));
				scene.setName(cursor.getString(cursor.getColumnIndex("name")));
				scene.setType(cursor.getInt(cursor.getColumnIndex("type")));
				scene.setPlistUrl(cursor.getString(cursor.getColumnIndex("plistUrl")));
				scene.setRoomId(cursor.getInt(cursor.getColumnIndex("roomId")));

				scene.setCreated(cursor.getInt(cursor.getColumnIndex("isCreated"))==1?true:false);
				scene.setRoom(roomImpl.getRoom(scene.getRoomId()));
				scene.setScheduleId(cursor.getInt(cursor.getColumnIndex("scheduleId")));

				scenelist.add(scene);
			}

		}catch(Exception e){
			e.printStackTrace();

		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return scenelist;
	}

	public int updateImageUrl(int sceneId,String imageUrl){
		ContentValues cv = new ContentValues();
		cv.put("imageUrl", imageUrl);
		return database.update("t_scene", cv, "sceneId=?", new String[]{String.valueOf(sceneId)});
	}
	public void updateQuickScenes(List<Scene> scenes){
		try{
			// Joins the ids with commas; for example, scenes 3, 7 and 9 give "3,7,9", which goes
			// into both IN clauses.
			StringBuilder ids = new StringBuilder();
			for(int i=0;i<scenes.size();i++){
				if(i!=scenes.size()-1){
					ids.append(scenes.get(i).getSceneId()).append(",");
				}else{
					ids.append(scenes.get(i).getSceneId());
				}
			}
			String sql;
			sql = "update t_scene set isQuick = 0  where sceneId not in ("+ids.toString()+" )";
			String addSupsql = "update t_scene set isQuick =  1 where sceneId in ( "+ids.toString()+" )";
			// Clearing runs before setting. When both statements succeed, every scene outside the
			// list has lost its quick flag and every listed scene has it, so exactly the listed
			// scenes are quick. Errors are printed and swallowed.
			database.execSQL(sql);
			database.execSQL(addSupsql);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	

}
