/*
 * Persists incoming and sent messages in an encrypted SQLite table keyed by message id together
 * with message type, so one id can exist once as Incoming and once as Sent. The constructor opens
 * the table and then adds an index on type and sent time. Sender and recipients are stored as
 * JSON, and getById and getList rebuild them through createMessage. Deleting, marking read and
 * counting unread act only on Incoming rows. purgeMessageHistory and updateStatus act only on Sent
 * rows.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Recipients;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.joda.time.DateTime;

public class MessagesTable extends Table
{
	static public final String TABLE_NAME = "messages";
	static private final int TABLE_VERSION = 1;

	static public final String KEY_MESSAGE_ID = "message_id";
	static public final String KEY_SENT_TIME = "sent_time";
	static public final String KEY_READ = "read";
	static public final String KEY_MESSAGE_TYPE = "message_type";
	static public final String KEY_SENDER = "sender";
	static public final String KEY_RECIPIENTS = "recipients";
	static public final String KEY_SUBJECT = "subject";
	static public final String KEY_BODY = "body";
	static public final String KEY_STATUS = "status";
	static public final String KEY_ERROR = "error";

	/**
	 * message_id and message_type are the two PRIMARY_KEY columns. read holds 1 or 0, and
	 * sent_time holds epoch milliseconds.
	 */
	private TableRow[] tableDef =
	{
		new TableRow(TABLE_VERSION, KEY_MESSAGE_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_SENT_TIME, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_READ, TableRow.DbType.INT, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_MESSAGE_TYPE, TableRow.DbType.PRIMARY_KEY_TEXT, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_SENDER, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(TABLE_VERSION, KEY_RECIPIENTS, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_SUBJECT, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
		new TableRow(TABLE_VERSION, KEY_BODY, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(TABLE_VERSION, KEY_STATUS, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
		new TableRow(TABLE_VERSION, KEY_ERROR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
	};

	public MessagesTable(Database db)
	{
		super(db);

		open();
		
		// Runs after open so the table already exists. "if not exists" makes building this object
		// again harmless.
		String query = String.format(Locale.US, "create index if not exists sent_messages on %s(%s,%s)",
			TABLE_NAME, KEY_MESSAGE_TYPE, KEY_SENT_TIME);
		
		SQLiteDatabase sqlDb = db.get();
		sqlDb.execSQL(query);
	}
	
	/**
	 * Reads the current row by column name. message_type must hold a MessageType constant name,
	 * because valueOf throws on anything else; save writes name(), so its own rows read back.
	 */
	private Message createMessage(Cursor cursor)
	{
		Message message = new Message();
		
		message.setMessageId(cursor.getLong(cursor.getColumnIndex(KEY_MESSAGE_ID)));
		message.setSentTime(new DateTime(cursor.getLong(cursor.getColumnIndex(KEY_SENT_TIME))));
		message.setRead(cursor.getInt(cursor.getColumnIndex(KEY_READ)) == 1);
		message.setMessageType(MessageType.valueOf(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE_TYPE))));
		
		String sender = cursor.getString(cursor.getColumnIndex(KEY_SENDER));
		// A null or empty sender leaves the message's sender unset, which matches save skipping
		// the column for a null sender.
		if (!Utilities.isNullOrEmpty(sender))
		{
			message.setSender(BaseModel.fromJson(sender, User.class));
		}
		
		message.setRecipients(BaseModel.fromJson(cursor.getString(cursor.getColumnIndex(KEY_RECIPIENTS)), Recipients.class));
		message.setSubject(cursor.getString(cursor.getColumnIndex(KEY_SUBJECT)));
		
		// The body column is left out of list queries
		int bodyIndex = cursor.getColumnIndex(KEY_BODY);
		// getColumnIndex gives -1 for a column absent from the result set. In that case the body
		// keeps whatever Message starts with.
		if (bodyIndex != -1)
		{
			message.setBody(cursor.getString(bodyIndex));
		}
		
		message.setStatus(cursor.getString(cursor.getColumnIndex(KEY_STATUS)));
		message.setError(cursor.getString(cursor.getColumnIndex(KEY_ERROR)));
		
		return (message);
	}
	
	public void delete(String messageIdsCsv)
	{
		// messageIdsCsv goes inside the in (...) list as-is, so it must be comma-separated numeric
		// ids; for example, "3,7" yields "message_id in (3,7)". MessageType.Incoming is formatted
		// with toString, which must match the name() that save stores.
		String query = String.format(Locale.US, "delete from %s where %s in (%s) and %s='%s'",
			TABLE_NAME,
			KEY_MESSAGE_ID, messageIdsCsv,
			KEY_MESSAGE_TYPE, MessageType.Incoming);
		
		SQLiteDatabase db = database.get();
		db.execSQL(query);
	}
	
	/**
	 * Converts the ids with idsToCsv and delegates, so the same Incoming-only rule applies.
	 */
	public void delete(List<Long> messageIds)
	{
		delete(idsToCsv(messageIds));
	}
	
	/**
	 * Returns null when checkCursor yields nothing. Because the type is part of the key, the same
	 * id as Incoming and as Sent are separate rows.
	 */
	public Message getById(long messageId, MessageType messageType)
	{
		Message message = null;
		
		String query = String.format(Locale.US, "select * from %s where %s=%d and %s='%s'",
			TABLE_NAME,
			KEY_MESSAGE_ID, messageId,
			KEY_MESSAGE_TYPE, messageType);
		
		SQLiteDatabase db = database.get();
		Cursor cursor = db.rawQuery(query, null);
		cursor = checkCursor(cursor);
		
		if (cursor != null)
		{
			try
			{
				message = createMessage(cursor);
			}
			finally
			{
				cursor.close();
			}
		}
		
		return (message);
	}

	/**
	 * Lists messages of both types ordered by sent time. Any sortOrder other than Descending sorts
	 * ascending. The body column is excluded, so listed messages come without a body; getById
	 * loads it.
	 */
	public List<Message> getList(SortOrder sortOrder)
	{
		List<Message> list = new ArrayList<>();
		
		String[] ignore = { KEY_BODY };
		
		String query = String.format(Locale.US, "select %s from %s order by %s %s",
			getColumnNames(tableDef, ignore),
			TABLE_NAME,
			KEY_SENT_TIME,
			(sortOrder == SortOrder.Descending ? "desc" : "asc"));
		
		SQLiteDatabase db = database.get();
		Cursor cursor = db.rawQuery(query, null);
		cursor = checkCursor(cursor);
		
		if (cursor != null)
		{
			try
			{
				do
				{
					Message message = createMessage(cursor);
					list.add(message);
				}
				while (cursor.moveToNext());
			}
			finally
			{
				cursor.close();
			}
		}
		
		return (list);
	}
	
	/**
	 * Counts Incoming rows whose read column is 0. The count query returns one row, read at column
	 * 0. The result stays 0 when checkCursor yields no cursor.
	 */
	public int getUnreadCount()
	{
		int unread = 0;
		
		String query = String.format(Locale.US, "select count(*) from %s where %s=%d and %s='%s'",
			TABLE_NAME,
			KEY_READ, 0,
			KEY_MESSAGE_TYPE, MessageType.Incoming);
		
		SQLiteDatabase db = database.get();
		android.database.Cursor cursor = checkCursor(db.rawQuery(query, null));
		
		if (cursor != null)
		{
			try
			{
				unread = cursor.getInt(0);
			}
			finally
			{
				cursor.close();
			}
		}
		
		return (unread);
	}
	
	/**
	 * Sets read to 1 or 0 for the listed Incoming ids. The csv follows the same format as delete.
	 */
	public void markRead(String messageIdsCsv, boolean read)
	{
		String query = String.format(Locale.US, "update %s set %s=%d where %s in (%s) and %s='%s'",
			TABLE_NAME,
			KEY_READ, read ? 1 : 0,
			KEY_MESSAGE_ID, messageIdsCsv,
			KEY_MESSAGE_TYPE, MessageType.Incoming);
			
		SQLiteDatabase db = database.get();
		db.execSQL(query);
	}
	
	public void markRead(List<Long> messageIds, boolean read)
	{
		markRead(idsToCsv(messageIds), read);
	}
	
	@Override
	public void open()
	{
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}
	
	/**
	 * Deletes Sent messages with sent_time at or before time, compared in the epoch milliseconds
	 * that save stores. For example, time 1000 removes a Sent row at 1000 but keeps one at 1001.
	 * Incoming messages of any age stay.
	 */
	public void purgeMessageHistory(long time)
	{
		String query = String.format(Locale.US, "delete from %s where %s='%s' and %s <= %d",
			TABLE_NAME,
			KEY_MESSAGE_TYPE, com.sollaren.customappbuilder.models.MessageType.Sent.toString(),
			KEY_SENT_TIME, time);
			
		SQLiteDatabase db = database.get();
		db.execSQL(query);
	}

	/**
	 * Insert-only: CONFLICT_IGNORE keeps an existing row with the same id and type unchanged, so
	 * saving a message again does not update its read flag, body or status. Sent time, type and
	 * recipients must be non-null, since each is dereferenced.
	 */
	public void save(Message message)
	{
		ContentValues values = new ContentValues();

		values.put(KEY_MESSAGE_ID, message.getMessageId());
		values.put(KEY_SENT_TIME, message.getSentTime().getMillis());
		values.put(KEY_READ, message.isRead());
		values.put(KEY_MESSAGE_TYPE, message.getMessageType().name());
		if (message.getSender() != null)
		{
			values.put(KEY_SENDER, message.getSender().toJson());
		}
		values.put(KEY_RECIPIENTS, message.getRecipients().toJson());
		values.put(KEY_SUBJECT, message.getSubject());
		values.put(KEY_BODY, message.getBody());
		values.put(KEY_STATUS, message.getStatus());
		values.put(KEY_ERROR, message.getError());

		SQLiteDatabase db = database.get();
		db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	
	/**
	 * Saves each message as its own insert, with the same ignore-on-conflict rule.
	 */
	public void save(List<Message> messages)
	{
		for (Message message : messages)
		{
			save (message);
		}
	}
	
	/**
	 * Changes only status and error on the Sent row with this id; all other columns, and Incoming
	 * rows, are left untouched.
	 */
	public void updateStatus(long messageId, String status, String error)
	{
		ContentValues values = new ContentValues();
		
		values.put(KEY_STATUS, status);
		values.put(KEY_ERROR, error);
		
		SQLiteDatabase db = database.get();
		db.update(TABLE_NAME, values, String.format(Locale.US, "%s=%d and %s='%s'",
			KEY_MESSAGE_ID, messageId,
			KEY_MESSAGE_TYPE, MessageType.Sent), null);
	}
}
