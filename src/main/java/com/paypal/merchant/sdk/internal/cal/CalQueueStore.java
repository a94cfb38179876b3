/*
 * Saves and loads the main and history CAL message queues as files in the app's private storage,
 * one file per queue, each holding a JSON array built from the messages' toJson output. A queue's
 * file name must be set through its setter before use; while it is null, save does nothing and
 * load returns null. Each save rewrites the whole file, and each load parses it back into new
 * CalMessage objects. I/O and JSON errors are logged rather than thrown.
 */
package com.paypal.merchant.sdk.internal.cal;

import android.content.Context;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CalQueueStore {		
	private Context context;
	private String mainQueueName;
	private String historyQueueName;
			
	
	public CalQueueStore(Context context) {
		this.context = context;
	}
	
	public void saveMainQueue(Collection<CalMessage> messages) {
		if (this.mainQueueName != null) {
			this.writeQueue(messages, this.mainQueueName);
		}		
	}
	
	public void saveHistoryQueue(Collection<CalMessage> messages) {
		if (this.historyQueueName != null) {
			this.writeQueue(messages, this.historyQueueName);
		}
	}
	
	public Collection<CalMessage> loadMainQueue() {
		Collection<CalMessage> result = null;
		if (this.mainQueueName != null) {
			result = this.readQueue(this.mainQueueName);
		}
		
		return result;
	}
	
	public Collection<CalMessage> loadHistoryQueue() {
		Collection<CalMessage> result = null;
		if (this.historyQueueName != null) {
			result = this.readQueue(this.historyQueueName);
		}
		
		return result;
	}
	
	/**
	 * Deletes only the stored file; a queue already loaded from it keeps its messages.
	 */
	public void clearMainQueue() {
		this.deleteQueueFile(mainQueueName);
	}
	
	public void clearHistoryQueue() {
		this.deleteQueueFile(this.historyQueueName);
	}
	
		
	private void writeQueue(Collection<CalMessage> messages, String fileName) {						
		try {	
			// MODE_PRIVATE truncates any earlier file, so each call replaces the stored queue with
			// exactly this collection.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			BufferedOutputStream bufferStream = new BufferedOutputStream(fos);
			// Write the messages as a JSON array
			StringBuilder queueJson = new StringBuilder("[");
			// A comma is added only when another message follows, so three messages give [a,b,c]
			// and an empty collection gives [].
			for (Iterator<CalMessage> it = messages.iterator(); it.hasNext();) {
				CalMessage message = it.next();
				queueJson.append(message.toJson().toString());
				
				// Separate the entries
				if (it.hasNext()) {
					queueJson.append(",");
				}							
			}			
			queueJson.append("]");		
			// getBytes uses the platform default charset, the same one readQueue decodes with
			// through ByteArrayOutputStream.toString.
			bufferStream.write(queueJson.toString().getBytes());
			bufferStream.flush();
			bufferStream.close();
		} catch (Exception ex) {
			SdkLogger.logError("CalLoggingService", "Exception catched in flushQueueToBufferStream: " + ex.toString());
		}
	}
	
	/**
	 * Returns null, not an empty list, when the file is missing, cannot be read or does not hold a
	 * JSON array; the service's initialize treats null as nothing to load.
	 */
	private List<CalMessage> readQueue(String fileName) {
		List<CalMessage> result = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream json = new ByteArrayOutputStream();
			int count;
			// Copies the file in 1024-byte chunks until read returns -1; count limits each write
			// to the bytes actually read.
			while ((count = bis.read(buffer)) != -1) {
				json.write(buffer, 0, count);
			}			
			String jsonStr = json.toString();
			
			JSONArray arr = new JSONArray(jsonStr);
			// The list is created only after the array parses, and a non-object element resets it
			// to null, so a load yields every message or none.
			result = new ArrayList<CalMessage>();
												
			if (arr != null) {
				for (int i = 0; i <= arr.length() - 1; i++) {
					CalMessage message = new CalMessage(arr.getJSONObject(i));
					result.add(message);
				}
			}			
			
		} catch (FileNotFoundException nfe) {
			SdkLogger.logError("CalLoggingService", "FileNotFound exception catched in readQueueFromStream: " + nfe.toString());
		} catch (JSONException jsonEx) {	
			result = null;
			SdkLogger.logError("CalLoggingService", "Json Exception catched in readQueueFromStream: " + jsonEx.toString());
		} catch (IOException ioex) {
			SdkLogger.logError("CalLoggingService", "IOException Exception catched in readQueueFromStream: " + ioex.toString());
		} finally {
			// Closes the file stream on every path, including after a logged error.
			if (fis != null) {
				try { 
					fis.close(); 
				} catch (IOException ioe) {
					SdkLogger.logError("CalLoggingService", "IOException catched in closing FileInputStream: " + ioe.toString());
				}
			}
		}
		
		return result;
	}
	
	private void deleteQueueFile(String fileName) {
		context.deleteFile(fileName);
	}

	public String getMainQueueName() {
		return mainQueueName;
	}

	public void setMainQueueName(String mainQueueName) {
		this.mainQueueName = mainQueueName;
	}

	public String getHistoryQueueName() {
		return historyQueueName;
	}

	public void setHistoryQueueName(String historyQueueName) {
		this.historyQueueName = historyQueueName;
	}
}
