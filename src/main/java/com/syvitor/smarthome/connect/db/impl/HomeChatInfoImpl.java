/*
 * Keeps one summary row per user and home in t_home_chat_info, holding a message count and the
 * latest message id. insertChatInfo creates the row and updateMessageCount rewrites its two
 * values. The row must exist first, or the update matches nothing and returns 0. getChatInfo reads
 * the row back and, when it points at a message, loads that message through MessageImpl to fill in
 * the sender and a preview text.
 */
package com.syvitor.smarthome.connect.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.syvitor.smarthome.common.db.impl.BaseImpl;

import app.chat.model.ChatInfo;
import app.chat.model.Message2;
import app.chat.model.ContentMessage;
import app.chat.model.TextMessage;

public class HomeChatInfoImpl extends BaseImpl<ChatInfo>{

	public HomeChatInfoImpl(Context context) {
		super(context);
	}

	/**
	 * 插入HomeChatInfo
	 * 
	 * @param userId 用户id
	 * @param homeId 家庭id
	 * @return 插入的行id
	 */
	public long insertChatInfo(int userId, int homeId){
		// Only the two key columns are written here; messageCount and messageId are left for
		// updateMessageCount to set.
		ContentValues values = new ContentValues();
	    values.put("userId", userId);
	    values.put("hostId", homeId);
	    return database.insert("t_home_chat_info", null, values);
	}
	
	/**
	 * 获取指定的ChatInfo
	 * 
	 * @param userId 用户id
	 * @param homeId 家庭id
	 * @return 消息记录数和最新一条聊天记录id
	 */
	public ChatInfo getChatInfo(int userId, int homeId){
		Cursor cursor = null;
		ChatInfo info = null;
		try {
			cursor = database.rawQuery("select "
					+ " *"
					+ " from t_home_chat_info"
					+ " where"
					+ " userId " + "=? "
					+ " and "
					+ "hostId " + "=? ",
					new String[]{ String.valueOf(userId), String.valueOf(homeId) });
			// Only the first matching row is read; when no row matches, the method returns null.
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(cursor.getColumnIndex("messageCount"));
				int messageId = cursor.getInt(cursor.getColumnIndex("messageId"));
				info = new ChatInfo();
				info.setMessageCount(count);
				info.setMessageId(messageId);
				// Both checks must pass: an empty chat or an unset id of 0 skips the message
				// lookup, leaving sender and content unset.
				if(count > 0 && messageId != 0){
					// MessageImpl scopes its lookup by the homeId and userId stored in
					// preferences, not by the arguments passed here, so the preview is found only
					// when those match.
					Message2 message = new MessageImpl(context).getMessage(messageId);
					if(message != null){
						info.setSendUserId(message.getSendUserId());
						// Text and image-text messages show their own content, audio and image
						// messages get fixed placeholder labels, and any other type leaves content
						// unset.
						switch (message.getType()) {
							case 0: // 文本
								TextMessage textMessage = (TextMessage) message;
								info.setContent(textMessage.getContent());
								break;
								
							case 2: // 图片
								info.setContent("[图片]");
								break;
								
							case 1: // 语音
								info.setContent("[语音]");
								break;
								
							case 3: // 图文
								ContentMessage contentMessage = (ContentMessage) message;
								info.setContent(contentMessage.getContent());
								break;
								
							default:
								break;
						}
					}
				}
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return info;
	}
	
	/**
	 * 修改指定的HomeChatInfo，包括消息记录数及最新一条记录id
	 * 
	 * @param userId 用户id
	 * @param homeId 家庭id
	 * @param messageCount 消息记录数
	 * @param messageId 最新记录id
	 * @return 影响的行数
	 */
	public int updateMessageCount(int userId, int homeId, int messageCount, int messageId){
		ContentValues values = new ContentValues();
	    values.put("messageCount", messageCount);
	    values.put("messageId", messageId);
	    return database.update("t_home_chat_info", values, 
	    	"userId=? and hostId=?", 
	    	new String[]{ String.valueOf(userId), String.valueOf(homeId) });
	}

}
