/*
 * Carries an integer error code, either an HTTP status or 100–102, and prints it ahead of the
 * stack trace.
 */
package com.mellario.net;

import java.io.PrintStream;

/**
 * 网络异常
 */
public final class NetworkException extends Exception {

	private int errorCode;

	public NetworkException(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Throwable's no-argument printStackTrace writes through this overload, so those calls print
	 * the code too.
	 */
	@Override
	public final void printStackTrace(PrintStream s) {
		s.append("错误码" + errorCode);
		super.printStackTrace(s);
	}

}
