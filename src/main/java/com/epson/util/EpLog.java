/*
 * Static debug logger over android.util.Log. Every public method does nothing until
 * setDebuggable(true) sets the shared isDebug flag, which starts false. Most messages get a
 * "(File:line)[#method]" prefix for the calling frame, found at a fixed depth in the current
 * thread's stack, so each public method must call the private getMetaInfo() itself. Throwable
 * overloads log through Log's own stack formatting, then frame by frame, and expand one level of
 * cause. heap() writes native and VM memory figures as one info entry.
 */
package com.epson.util;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class EpLog {
	public static final String TAG = "Epson App";

	private EpLog() {
	}

	private static boolean isDebug = false;

	public static String getMetaInfo(StackTraceElement mElements) {
		StringBuffer sb = new StringBuffer();

		String fileName = mElements.getFileName();
		String methodName = mElements.getMethodName();
		int lineNumber = mElements.getLineNumber();

		sb.append("(");
		sb.append(fileName);
		sb.append(":");
		sb.append(lineNumber);
		sb.append(")");
		sb.append("[#");
		sb.append(methodName);
		sb.append("]");

		return new String(sb);
	}

	/**
	 * Depth 4 holds only when exactly one EpLog method sits between the caller and this one.
	 * Reached through a deeper EpLog path, it reports a frame inside EpLog instead.
	 */
	private static String getMetaInfo() {
		StackTraceElement[] mElementsall = Thread.currentThread()
				.getStackTrace();
		// index 4 is the caller of the public log method
		StackTraceElement mElements = mElementsall[4];
		return getMetaInfo(mElements);
	}

	/**
	 * Replaces null with "(null)" so the concatenation and the Log call always get real text.
	 */
	private static String null2str(String msg) {
		if (msg == null) {
			msg = "(null)";
		}
		return msg;
	}

	/**
	 * Logs the class name and message, then one "  at (File:line)[#method]" line per frame, all at
	 * error level under TAG.
	 */
	private static void printThrowable(Throwable t) {
		Log.e(TAG, t.getClass().getName() + ": " + t.getMessage());
		StackTraceElement[] stElements = t.getStackTrace();
		for (StackTraceElement st : stElements) {
			Log.e(TAG, "  at " + getMetaInfo(st));
		}
	}

	/**
	 * Same output as the one-argument form, but the header line goes to the given tag while the
	 * frame lines still go to TAG.
	 */
	private static void printThrowable(String tag, Throwable t) {
		Log.e(tag, t.getClass().getName() + ": " + t.getMessage());
		StackTraceElement[] stElements = t.getStackTrace();
		for (StackTraceElement st : stElements) {
			Log.e(TAG, "  at " + getMetaInfo(st));
		}
	}

	/**
	 * KB figures use long division, so 1536 free bytes show as "Free=1kb". MB figures divide by
	 * 1024 twice as doubles and keep two decimals, so 3145728 bytes show as "3.00MB". The VM's
	 * "Now Size" is total minus free memory.
	 */
	public static final void heap(String pTag) {
		if (isDebug) {
			StringBuffer strbuf = new StringBuffer();
			NumberFormat nf = new DecimalFormat("0.00");

			strbuf.append("Native heap : ");
			strbuf.append("Free="
					+ Long.toString(Debug.getNativeHeapFreeSize() / 1024L)
					+ "kb");
			strbuf.append(", ");
			strbuf.append("Allocated="
					+ nf.format(Debug.getNativeHeapAllocatedSize() / 1024.0
							/ 1024.0) + "MB");
			strbuf.append(", ");
			strbuf.append("Size="
					+ nf.format(Debug.getNativeHeapSize() / 1024.0 / 1024.0)
					+ "MB");
			// The line break splits the native and VM parts inside one log entry.
			strbuf.append(System.getProperty("line.separator"));
			strbuf.append("Dalvik heap : ");
			strbuf.append("Free="
					+ Long.toString(Runtime.getRuntime().freeMemory() / 1024L)
					+ "kb");
			strbuf.append(", ");
			strbuf.append("Total="
					+ nf.format(Runtime.getRuntime().totalMemory() / 1024.0
							/ 1024.0) + "MB");
			strbuf.append(", ");
			strbuf.append("Now Size="
					+ nf.format((Runtime.getRuntime().totalMemory() - Runtime
							.getRuntime().freeMemory()) / 1024.0 / 1024.0)
					+ "MB");
			strbuf.append(", ");
			strbuf.append("MAX Size="
					+ nf.format(Runtime.getRuntime().maxMemory() / 1024.0
							/ 1024.0) + "MB");
			String rtnText = new String(strbuf);
			Log.i(pTag, rtnText);
		}
	}

	public static final void heap() {
		heap(TAG);
	}

	/**
	 * Sets the single switch that every logging method reads. Nothing is logged until it is called
	 * with true.
	 */
	public static void setDebuggable(boolean pIsDebug) {
		if (pIsDebug) {
			isDebug = true;
		} else {
			isDebug = false;
		}
	}

	/**
	 * Logs only the caller's position, with no message text. d() and i() behave the same way.
	 */
	public static void v() {
		if (isDebug) {
			Log.v(TAG, getMetaInfo());
		}
	}

	public static void d() {
		if (isDebug) {
			Log.d(TAG, getMetaInfo());
		}
	}

	public static void i() {
		if (isDebug) {
			Log.i(TAG, getMetaInfo());
		}
	}

	public static void v(String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.v(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.i(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.w(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.e(TAG, msg);
		}
	}

	/**
	 * Same as the message-only forms, except the entry goes under the caller's tag instead of TAG.
	 */
	public static void v(String tag, String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.e(tag, msg);
		}
	}

	/**
	 * tr must not be null, because getCause and getClass are called on it. Only the direct cause
	 * is expanded; deeper causes appear only in Log's own output.
	 */
	public static void w(String msg, Throwable tr) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.w(TAG, msg, tr);
			printThrowable(tr);
			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}

	public static void e(String msg, Throwable tr) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.e(TAG, msg, tr);
			printThrowable(tr);
			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.w(tag, msg, tr);
			printThrowable(tag, tr);
			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (isDebug) {
			msg = getMetaInfo() + null2str(msg);
			Log.e(tag, msg, tr);
			printThrowable(tag, tr);
			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}

	/**
	 * Logs the throwable and its direct cause without any caller position.
	 */
	public static void e(Throwable tr) {
		if (isDebug) {
			printThrowable(tr);
			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}

	/**
	 * <p>
	 * アプリログ用のデバッグメッセージを生成します。 <br>
	 * Logcat で L_APPでフィルタを行う場合、システムログと混ぜずに検索できるようになります。
	 */
	public static void app(String msg) {
		// Unlike the other methods, adds no caller-position prefix.
		if (isDebug) {
			Log.d("L_APP", null2str(msg));
		}
	}

	/**
	 * Uses the tag "L_" plus obj's simple class name, so a MainActivity instance gives
	 * "L_MainActivity"; obj must not be null. The position is read here, where depth 4 is the
	 * caller of a. d then prepends its own lookup in front of it.
	 */
	public static void a(Object obj, String msg) {
		if (isDebug) {
			String tag = "L_" + obj.getClass().getSimpleName();
			String metaInfo = getMetaInfo();
			d(tag, metaInfo + null2str(msg));
		}
	}
}
