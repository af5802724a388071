/*
 * Keeps one shared SQLite helper for the User, Message, ChatThread and PendingMessage tables, and
 * maps its rows to chat objects. init must run before get, because get returns the stored instance
 * even when it is still null. isFirstCreate reports true only when none of the four tables exist
 * yet, and createTable builds the four tables and then their indexes. cursorToChatThreadObject
 * reads one row twice: first through cursorToMessageObject, then for the thread's own columns.
 */
package com.lorvitec.paymovie;

import android.database.Cursor;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.BaseDatabaseHelper;
import com.lorvitec.paymovie.chat.ChatMessageObject;
import com.lorvitec.paymovie.chat.ChatThreadObject;

public class DBManager extends BaseDatabaseHelper
{
	private DBManager(String db_path, String db_name)
	{
		super(db_path, db_name);
	}

	private static DBManager instance;

	/**
	 * Only the first call creates the instance. Later calls are ignored, even when they pass a
	 * different path or name.
	 */
	public static void init(String db_path, String db_name)
	{
		if (instance == null)
		{
			instance = new DBManager(db_path, db_name);
		}
	}

	public static DBManager get()
	{
		if (instance == null)
		{
			// Logging is the only guard here: without an earlier init, the caller gets null and no
			// exception.
			Helper.logE("Must init DBManager First");
		}
		return instance;
	}

	private static final String CREATE_USER_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `User` (" +
			"`id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			"`userID` INTEGER NOT NULL DEFAULT '0'," +
			"`screenName` TEXT NOT NULL DEFAULT ''," +
			"`avatar` TEXT NOT NULL DEFAULT ''," +
			"`age` INTEGER NOT NULL DEFAULT '0'," +
			"`visitCount` INTEGER NOT NULL DEFAULT '0'," +
			"`height` INTEGER DEFAULT '0'," +
			"`weight` INTEGER DEFAULT '0'," +
			"`gender` TEXT NOT NULL DEFAULT ''," +
			"`averageRating` REAL DEFAULT '0'," +
			"`constellation` TEXT DEFAULT ''," +
			"`aboutMe` TEXT DEFAULT ''," +
			"`lastLoginTime` INTEGER DEFAULT '0');";

	private static final String CREATE_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `Message` (" +
			"`id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			"`content` TEXT NOT NULL DEFAULT ''," +
			"`type` TEXT NOT NULL DEFAULT ''," +
			"`senderID` INTEGER NOT NULL DEFAULT '0'," +
			"`receiverID` INTEGER NOT NULL DEFAULT '0'," +
			"`messageID` TEXT NOT NULL DEFAULT ''," +
			"`isRead` INTEGER NOT NULL DEFAULT '0'," +
			"`isSent` INTEGER NOT NULL DEFAULT '0'," +
			"`isUploaded` INTEGER NOT NULL DEFAULT '0'," +
			"`timestamp` INTEGER NOT NULL DEFAULT '0');";
	private static final String CREATE_CHAT_THREAD_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `ChatThread` (" +
			"`id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			"`messageID` TEXT NOT NULL DEFAULT ''," +
			"`userID` INTEGER NOT NULL DEFAULT '0'," +
			"`screenName` TEXT NOT NULL DEFAULT ''," +
			"`avatar` TEXT NOT NULL DEFAULT ''," +
			"`badge` INTEGER NOT NULL DEFAULT '0');";

	private static final String CREATE_PENDING_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `PendingMessage` (" +
			"`id` INTEGER PRIMARY KEY AUTOINCREMENT," +
			"`userID` INTEGER NOT NULL DEFAULT '0'," +
			"`content` TEXT NOT NULL DEFAULT '');";
	/**
	 * The unique indexes allow one User, one ChatThread and one PendingMessage row per userID, and
	 * one Message row per messageID. These statements lack IF NOT EXISTS, so running them again
	 * over existing indexes throws, and createTable's catch handles that.
	 */
	private static final String[] CREATE_INDEX_SQL_ARRAY = {
			"CREATE UNIQUE INDEX `user_id_index` ON User(userID);",
			"CREATE UNIQUE INDEX `message_id_index` ON Message(messageID);",
			"CREATE UNIQUE INDEX `chat_thread_index` ON ChatThread(userID);",
			"CREATE UNIQUE INDEX `pending_message_index` ON PendingMessage(userID);",
			"CREATE INDEX `message_senderID_id_index` ON Message(senderID);",
			"CREATE INDEX `message_receiverID_id_index` ON Message(receiverID);",
			"CREATE INDEX `message_timestamp_index` ON Message(timestamp);",
			"CREATE INDEX `message_is_sent_index` ON Message(isSent);",
			"CREATE INDEX `message_is_uploaded_index` ON Message(isUploaded);",
			"CREATE INDEX `message_is_read_index` ON Message(isRead);",
			"CREATE INDEX `message_type_index` ON Message(type);",
	};

	@Override
	public boolean isFirstCreate()
	{
		boolean firstCreate = false;
		// With no open database this returns false, so a missing connection is never reported as a
		// first create.
		if (database != null)
		{
			Cursor tableQueryResult = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('User','Message','ChatThread','PendingMessage')", null);
			tableQueryResult.moveToFirst();
			int tableCount = tableQueryResult.getInt(0);
			tableQueryResult.close();
			// Only a count of zero counts as a first create. For example, if two of the four
			// tables exist, the count is 2, the result is false, and the missing tables are not
			// built here.
			if (tableCount == 0)
			{
				firstCreate = true;
			}
		}
		return firstCreate;
	}

	@Override
	public void createTable()
	{
		// A single try wraps every statement, so a failure stops the remaining ones. Statements
		// that already ran stay applied, and the error is only logged, never rethrown.
		try
		{
			database.execSQL(CREATE_USER_TABLE_SQL);
			database.execSQL(CREATE_MESSAGE_TABLE_SQL);
			database.execSQL(CREATE_CHAT_THREAD_TABLE_SQL);
			database.execSQL(CREATE_PENDING_MESSAGE_TABLE_SQL);

			// Indexes run after all tables, because each one names a table that must already
			// exist.
			for (int i = 0; i < CREATE_INDEX_SQL_ARRAY.length; i++)
			{
				database.execSQL(CREATE_INDEX_SQL_ARRAY[i]);
			}

			Helper.logD("CREATE ALL TABLES");
		} catch (Exception e)
		{
			Helper.logE("DATABASE INITIALIZATION EXCEPTION", e);
		}

	}

	/**
	 * The cursor must already sit on a row that has every Message column read below.
	 * needSetHasRead is unboxed, so passing null throws a NullPointerException.
	 */
	public ChatMessageObject cursorToMessageObject(Cursor c, Boolean needSetHasRead)
	{
		ChatMessageObject m = new ChatMessageObject();
		m.content = c.getString(c.getColumnIndex("content"));
		m.senderID = c.getInt(c.getColumnIndex("senderID"));
		m.receiverID = c.getInt(c.getColumnIndex("receiverID"));
		m.messageID = c.getString(c.getColumnIndex("messageID"));
		m.timestamp = c.getInt(c.getColumnIndex("timestamp"));
		// When true, the returned object is marked read whatever the row stores; the row in the
		// database is not changed.
		if (needSetHasRead)
		{
			m.isRead = 1;
		} else
		{
			m.isRead = c.getInt(c.getColumnIndex("isRead"));
		}

		m.isSent = c.getInt(c.getColumnIndex("isSent"));
		m.isUploaded = c.getInt(c.getColumnIndex("isUploaded"));
		m.setType(c.getString(c.getColumnIndex("type")));
		return m;
	}

	public ChatThreadObject cursorToChatThreadObject(Cursor c)
	{
		// Passing false keeps the stored read flag for the thread's last message. The same row
		// must therefore carry both the Message columns and the ChatThread columns read next.
		ChatMessageObject chatMessageObject = cursorToMessageObject(c, false);
		ChatThreadObject m = new ChatThreadObject();
		m.userID = c.getInt(c.getColumnIndex("userID"));
		m.screenName = c.getString(c.getColumnIndex("screenName"));
		m.avatar = c.getString(c.getColumnIndex("avatar"));
		m.badge = c.getInt(c.getColumnIndex("badge"));
		m.lastChatMessageObject = chatMessageObject;
		return m;
	}


}
