/*
 * Downloads one chat media file from a URL into a directory chosen by user and friend, on whatever
 * thread runs the task, and reports the outcome to an AmrManager on the Handler's thread. run
 * builds the file name and directory, and loadVoiceFile copies the stream and returns the saved
 * path or null. For every type except static images, run then reads the AMR duration. postResult
 * queues the callback before removeTask drops the manager and handler, so an instance reports once
 * and is not reused.
 */
package com.brasavel.capsule.ui.chat;

import android.os.Handler;
import android.util.Log;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.ui.chat.ChatDatabase.ChatConstants;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask implements Runnable {

	private int length;
	private Handler handler;
	private String user;
	private String url;
	private String friend;
	private String filePath;
	private AmrManager manager;
	private long time;
	private int type;
	private String msgId;
	String path;

	public DownloadTask(String user,String friend,String url,String msgId,long time,int type,Handler handler,AmrManager manager) {
		this.user = user;
		this.friend = friend;
		this.url = url;
		this.msgId = msgId;
		this.handler = handler;
		this.manager = manager;
		this.time = time;
		this.type = type;
	}

	/**
	 * Returns the absolute path only after the whole body has been copied; a failure to create the
	 * file, open the connection or read the stream yields null. A plain file sitting at the
	 * directory path is deleted so the directory can be created in its place.
	 */
	private String loadVoiceFile(String url, String path, String fileName) {
		InputStream is = null;
		OutputStream os = null;
		String fileAbsolutePath = null;
		File rootFile = new File(path);

		if (!rootFile.exists()) {
			rootFile.mkdirs();
		} else if (rootFile.exists() && rootFile.isFile()) {
			rootFile.delete();
			rootFile.mkdirs();
		}

		File file = new File(rootFile, fileName);
		try {
		    file.createNewFile();
	    } catch (IOException e2) {
		    e2.printStackTrace();
		    LogUtils.e("11111",e2);
		    return fileAbsolutePath;
	    }

		try {
			URL httpUrl = new URL(url);
			URLConnection conn = httpUrl.openConnection();
			is = conn.getInputStream();
			os = new FileOutputStream(file);

			// Copies in 1024-byte chunks until read returns -1 at end of stream; each write uses
			// the count actually read, so a short final chunk is written exactly.
			byte[] b = new byte[1024];
			int i;
			while ((i = is.read(b)) != -1) {
				os.write(b, 0, i);
			}
			fileAbsolutePath = file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("22222",e);
		}finally{
			closeSilent(is);
			closeSilent(os);
		}
		return fileAbsolutePath;
	}

	private void closeSilent(Closeable c){
		if(c != null){
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void run() {
		String fileName = AmrManager.createFilePath(user, time, type);
		String dir = ChatDbFactory.generateFilePath(user, friend);
		LogUtils.e("fileName:"+fileName+",dir:"+dir+",url:"+url);
		filePath = loadVoiceFile(url, dir, fileName);
		Log.i("test", "path***"+path);
		LogUtils.e("filePath:"+ filePath);
		// A failed download or a static image skips the duration read, so length stays 0 and a
		// null path is still reported to the manager.
		if(filePath != null && type != ChatConstants.MSG_TYPE_STATIC_IMAGE){
			try {
				length = (int)AmrRecorder.getAmrDuration(new File(filePath));
			} catch (IOException e) {
				e.printStackTrace();
			}
			LogUtils.e("length:"+length);
		}
		postResult();
		removeTask();
	}
	
	private void postResult(){
		// The manager is captured now because removeTask, called right after this, nulls the field
		// before the posted Runnable runs.
		final AmrManager localManager = manager;
		handler.post(new Runnable() {
			public void run() {
				if(localManager != null){
					localManager.handleDownloadFinish(user,friend,msgId,filePath,type, length);
				}
			}
		});
	}
	
	private void removeTask(){
		if(manager != null){
			manager.removeDownloadTask(user);
		}
		handler = null;
		manager = null;
	}
}
