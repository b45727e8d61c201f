/*
 * The reader thread starts in onPostCreate, after the subclass's onCreate has run, and onDestroy
 * interrupts it and closes mInputStream, which the thread assigns. A read of zero bytes or end of
 * stream sleeps 100 ms and retries, so a device with no writer is polled rather than abandoned; an
 * open or read error ends the thread after one log line.
 */
package com.example.m3kaoqin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读卡器串口: 在后台线程读取串口设备, 每次读到的数据交给 onDataReceived
 */
public abstract class SerialPortActivity extends Activity {
	private static final String TAG = "SerialPortActivity";
	private InputStream mInputStream;
	private ReadThread mReadThread;

	private class ReadThread extends Thread {
		@Override
		public void run() {
			// 串口设备路径, 保存在 UserInfo 设置里
			String path = getSharedPreferences("UserInfo", MODE_PRIVATE).getString("serialPort", "/dev/ttyS1");
			try {
				mInputStream = new FileInputStream(path);
				while (!isInterrupted()) {
					// A fresh buffer on each pass, so a subclass may keep the array it was given.
					byte[] buffer = new byte[64];
					int size = mInputStream.read(buffer);
					if (size > 0)
						onDataReceived(buffer, size);
					else
						Thread.sleep(100);
				}
			} catch (IOException e) {
				Log.e(TAG, path + ": " + e);
			} catch (InterruptedException e) {
				Log.d(TAG, "stopped");
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mReadThread = new ReadThread();
		mReadThread.start();
	}

	/**
	 * Called on the reader thread, not the UI thread; only the first size bytes of buffer are
	 * valid.
	 */
	protected abstract void onDataReceived(final byte[] buffer, final int size);

	@Override
	protected void onDestroy() {
		mReadThread.interrupt();
		try {
			if (mInputStream != null)
				mInputStream.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		super.onDestroy();
	}
}
