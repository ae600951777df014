/*
 * Stores chat messages of four kinds in the single table t_message, where the type column (0 text,
 * 1 audio, 2 image, 3 image-text) decides which extra columns are filled. insert flattens a
 * Message2 subclass into those columns, and getMessages and getMessage rebuild the matching
 * subclass from the type. Every read is scoped to the homeId and userId taken from preferences at
 * call time. The update methods key on the local row id from getId(), which getMessages sets but
 * getMessage does not.
 */
package com.syvitor.smarthome.connect.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.syvitor.smarthome.common.db.impl.BaseImpl;

import app.chat.model.AudioMessage;
import app.chat.model.ImageMessage;
import app.chat.model.Message2;
import app.chat.model.ContentMessage;
import app.chat.model.TextMessage;

import app.util.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageImpl extends BaseImpl<Message2>{
	
	/**
	 * Source of the current homeId and userId; both default to 0 when missing, so a query then
	 * matches only rows stored with 0.
	 */
	private SharedPreferences prefs;

	public MessageImpl(Context context) {
		super(context);
		prefs = AppPreferences.getPreferences(context);
	}
	
	@Override
	public long insert(Message2 message){
		// A null message is rejected with -1, the same value SQLiteDatabase.insert uses to signal
		// failure.
		if(message == null){
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("messageId", message.getMessageId());
		values.put("type", message.getType());
		values.put("time", message.getTime());
		values.put("userType", message.getUserType());
		values.put("status", message.getStatus());
		values.put("data", message.getData());
		// Columns that belong to other types are not put, so each row carries only the fields of
		// its own type; an unknown type stores just the common fields.
		switch (message.getType()) {
			case 0: // 文本
				values.put("content", ((TextMessage) message).getContent());
				break;
				
			case 1: // 语音
				AudioMessage audio = (AudioMessage) message;
				values.put("audioDuration", audio.getDuration());
				values.put("localUrl", audio.getLocalUrl());
				values.put("networkUrl", audio.getAudioUri());
				break;
				
			case 2: // 图片
				ImageMessage image = (ImageMessage) message;
				values.put("imageWidth", image.getWidth());
				values.put("imageHeight", image.getHeight());
				values.put("localUrl", image.getLocalUrl());
				values.put("networkUrl", image.getImageUri());
				break;
				
			case 3: // 图文
				values.put("content", ((ContentMessage) message).getContent());
				break;
	
			default:
				break;
		}
		values.put("terminalId", message.getTerminalId());
		values.put("sendUserId", message.getSendUserId());
		values.put("houseId", message.getHomeId());
		values.put("userId", message.getUserId());
	    // insertOrThrow raises an SQLException when the insert fails instead of returning -1.
	    return database.insertOrThrow("t_message", null, values);
	}
	
	/**
	 * 分页获取当前家庭和用户的历史消息，按时间正序返回
	 * 
	 * @param page 页码
	 * @param pageSize  获取消息条数
	 * @return 消息集合
	 */
	public List<Message2> getMessages(int page, int pageSize){
		Cursor cursor = null;
		List<Message2> messages = new ArrayList<Message2>();
		Message2 message;
		int homeId = prefs.getInt("homeId", 0);
		int userId = prefs.getInt("userId", 0);
		try {
			cursor = database.rawQuery("select "
					+ "* from t_message"
					+ " where"
					+ " houseId " + "=? "
					+ " and "
					+ "userId " + "=? "
					+ " order by time desc,messageId desc "
					+ " limit ?,?",
					new String[]{ String.valueOf(homeId), String.valueOf(userId), String.valueOf(page*pageSize), String.valueOf(pageSize) });
			while (cursor.moveToNext()) {
				// Reset for each row so that a row with an unknown type is skipped rather than
				// re-adding the previous object.
				message = null;
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				String data = cursor.getString(cursor.getColumnIndex("data"));
				switch (type) {
					case 0: // 文本
						message = new TextMessage();
						((TextMessage) message).setContent(cursor.getString(cursor.getColumnIndex("content")));
						break;
						
					case 1: // 语音
						message = new AudioMessage();
						((AudioMessage) message).setLocalUrl(cursor.getString(cursor.getColumnIndex("localUrl")));
						((AudioMessage) message).setDuration(cursor.getInt(cursor.getColumnIndex("audioDuration")));
						((AudioMessage) message).setAudioUri(cursor.getString(cursor.getColumnIndex("networkUrl")));
						break;
						
					case 2: // 图片
						message = new ImageMessage();
						((ImageMessage) message).setLocalUrl(cursor.getString(cursor.getColumnIndex("localUrl")));
						((ImageMessage) message).setWidth(cursor.getInt(cursor.getColumnIndex("imageWidth")));
						((ImageMessage) message).setHeight(cursor.getInt(cursor.getColumnIndex("imageHeight")));
						((ImageMessage) message).setImageUri(cursor.getString(cursor.getColumnIndex("networkUrl")));
						break;
						
					case 3: // 图文
						message = new ContentMessage();
						((ContentMessage) message).setContent(cursor.getString(cursor.getColumnIndex("content")));
						break;
						
					default:
						break;
				}
				if(message != null){
					// id is the local row key that the update methods use; it is separate from the
					// messageId column.
					message.setId(cursor.getInt(cursor.getColumnIndex("id")));
					message.setMessageId(cursor.getInt(cursor.getColumnIndex("messageId")));
					message.setType(cursor.getInt(cursor.getColumnIndex("type")));
					message.setUserType(cursor.getInt(cursor.getColumnIndex("userType")));
					message.setTime(cursor.getInt(cursor.getColumnIndex("time")));
					message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
					message.setTerminalId(cursor.getInt(cursor.getColumnIndex("terminalId")));
					message.setSendUserId(cursor.getInt(cursor.getColumnIndex("sendUserId")));
					message.setData(data);
					messages.add(message);
				}
			}
			// The query returns the newest rows first; reversing puts the page in oldest-first
			// order. If a read fails partway, the rows collected so far are returned unreversed.
			Collections.reverse(messages);
			return messages;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}
	
	/**
	 * 获取指定消息的内容
	 * 
	 * @param messageId 消息id
	 * @return 指定消息的内容，以消息实体形式返回
	 */
	public Message2 getMessage(int messageId){
		Cursor cursor = null;
		Message2 message = null;
		int homeId = prefs.getInt("homeId", 0);
		int userId = prefs.getInt("userId", 0);
		try {
			cursor = database.rawQuery("select * from t_message where houseId =?  and userId =?  and messageId =? ", 
					new String[] { String.valueOf(homeId), String.valueOf(userId), String.valueOf(messageId) });
			// Only the first match is used. Audio and image rows get just messageId, type and
			// sendUserId, with no URLs or sizes, and null is returned when nothing matches.
			if(cursor.moveToFirst()){
				switch (cursor.getInt(cursor.getColumnIndex("type"))){
				case 0: // 文本
					message = new TextMessage();
					((TextMessage)message).setContent(cursor.getString(cursor.getColumnIndex("content")));
					break;
				case 1: // 语音
					message = new AudioMessage();
					break;
				case 2: // 图片
					message = new ImageMessage();
					break;
				case 3: // 图文
					message = new ContentMessage();
					((ContentMessage)message).setContent(cursor.getString(cursor.getColumnIndex("content")));
					break;
				default:
					break;
				}
				if(message != null){
					message.setMessageId(cursor.getInt(cursor.getColumnIndex("messageId")));
					message.setType(cursor.getInt(cursor.getColumnIndex("type")));
					message.setSendUserId(cursor.getInt(cursor.getColumnIndex("sendUserId")));
				}
			}
			return message;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return message;
	}
	
	/**
	 * 获取用户的最新一条消息的messageId
	 * @return 最新一条消息的messageId，没有时返回0
	 */
	public int getLatestMessageId(){
		Cursor cursor = null;
		int homeId = prefs.getInt("homeId", 0);
		int userId = prefs.getInt("userId", 0);
		try {
			// Rows with status -1 are left out, and the newest is chosen by time, with messageId
			// breaking ties. Returns 0 when no row matches or the query fails.
			cursor = database.rawQuery("select messageId from t_message where houseId =?  and userId =?  and status <> -1 "
				    + "order by time desc, messageId desc "
					+ " limit 0,1",
					new String[]{ String.valueOf(homeId), String.valueOf(userId) });
			if(cursor.moveToFirst()){
				return cursor.getInt(cursor.getColumnIndex("messageId"));
			}else{
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
	
    /**
	 * 获取messageId小于指定值的最新一条消息的messageId
	 * @return messageId，没有时返回0
	 */
    public int getPreviousMessageId(int currentMessageId){
    	Cursor cursor = null;
		int homeId = prefs.getInt("homeId", 0);
		int userId = prefs.getInt("userId", 0);
		try {
			// Among rows with a smaller messageId, the pick is still by time rather than by the
			// largest id: with id 5 at time 100, id 7 at time 90 and currentMessageId 9, the
			// result is 5.
			cursor = database.rawQuery("select messageId from t_message where houseId =?  and userId =?  and status <> -1 and messageId < ? "
                    + "order by time desc, messageId desc "
					+ " limit 0,1",
					new String[]{ String.valueOf(homeId), String.valueOf(userId), String.valueOf(currentMessageId) });
			if(cursor.moveToFirst()){
				return cursor.getInt(cursor.getColumnIndex("messageId"));
			}else{
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
    }
    
    /**
	 * 更新消息
	 * 
	 * @param message 消息
	 * @return 影响的行数
	 */
	public int updateMessageContent(Message2 message){
		ContentValues values = new ContentValues();
		values.put("status", message.getStatus());
		values.put("data", message.getData());
		// status and data are always rewritten; networkUrl is rewritten only for audio and image,
		// matching the columns insert filled for those types.
		if (message.getType() == 1) {
			values.put("networkUrl", ((AudioMessage) message).getAudioUri());
		}
		if (message.getType() == 2) {
			values.put("networkUrl", ((ImageMessage) message).getImageUri());
		}
	    return database.update("t_message", values, "id=?", new String[]{ String.valueOf(message.getId())});
	}
    
    /**
     * Writes a new messageId onto the row found by its local id, so message.getId() must hold that
     * row's id; returns the number of rows changed.
     */
    public int updateMessageId(Message2 message){
		ContentValues values = new ContentValues();
	    values.put("messageId", message.getMessageId());
	    return database.update("t_message", values, "id=?", new String[]{ String.valueOf(message.getId())});
	}
    
    /**
     * Changes only status on the row whose local id comes from message.getId(); returns the number
     * of rows changed.
     */
    public int updateMessageStatus(Message2 message){
		ContentValues values = new ContentValues();
	    values.put("status", message.getStatus());
	    return database.update("t_message", values, "id=?", new String[]{ String.valueOf(message.getId())});
	}

}
