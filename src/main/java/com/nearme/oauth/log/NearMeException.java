package com.nearme.oauth.log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Exception carrying an optional status code and cause from the OAuth layer.
 */
public class NearMeException extends Exception {
	/**
	 * -1 marks "no status code given"; changeCauseToCode relies on this value.
	 */
	public int statusCode = -1;
	/**
	 * Set only by the (String, int) constructor; changeCauseToCode reads it, while getMessage uses
	 * the superclass copy.
	 */
	public String errorMsg = null;
	/**
	 * The raw error reply of the server, "errorCode=..&errorMsg=..[&errorType=..]", when there was one.
	 */
	public String result = null;
	/**
	 * Set only by the single Exception constructor; the other cause constructors leave it null, so
	 * their causes are not sorted by network type.
	 */
	private Exception mCause = null;
	private final static long serialVersionUID = 475022994858770424L;

	public NearMeException(String s) {
		super(s);
	}

	public NearMeException(Exception cause) {
		super(cause);
		this.mCause = cause;
	}

	/**
	 * @param msg
	 * @param statuscode
	 */
	public NearMeException(String msg, int statuscode) {
		super(msg);
		this.errorMsg = msg;
		this.statusCode = statuscode;
	}

	public NearMeException(String msg, Exception cause) {
		super(msg, cause);
	}

	public NearMeException(String msg, Exception cause, int statuscode) {
		super(msg, cause);
		this.statusCode = statuscode;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Creates a new instance of NearMeException
	 */
	public NearMeException() {
		super();
	}

	/**
	 * Constructs a new {@code NearMeException} with the current stack trace, the
	 * specified detail message and the specified cause.
	 * 
	 * @param detailMessage
	 *            the detailed message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public NearMeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * @param throwable
	 */
	public NearMeException(Throwable throwable) {
		super(throwable);
	}

	public NearMeException(int statuscode) {
		super();
		this.statusCode = statuscode;
	}

	/**
	 * @param statusCode
	 *            the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Exception getmCause() {
		return mCause;
	}

	/**
	 * Status codes are checked before the cause. With no known code and no stored cause, a code
	 * plus message gives 1006, otherwise 1007. For example, new NearMeException(5000) gives 1004,
	 * and new NearMeException("x", 9999) gives 1006.
	 */
	public int changeCauseToCode() {
		if (statusCode == 4008 || statusCode == 4004 || statusCode == 4007
				|| statusCode == 4005 || statusCode == 4006) {
			return 1006;
		} else if (statusCode == 5000) {
			return 1004;
		} else if (statusCode == 6001 || statusCode == 6002
				|| statusCode == 6003 || statusCode == 6004
				|| statusCode == 4002 || statusCode == 4003
				|| statusCode == 3012 || statusCode == 3013
				|| statusCode == 8001) {
			return 1005;
		} else if (this.mCause == null) {
			if (this.statusCode != -1 && this.errorMsg != null)
				return 1006;
			else
				return 1007;
		} else if (mCause instanceof UnknownHostException
				|| mCause instanceof SocketTimeoutException
				|| mCause instanceof IOException
				|| mCause instanceof SocketException
				|| mCause instanceof ConnectException) {
			// IOException covers the socket and host subclasses listed beside it, so any I/O cause
			// gives 1003.
			return 1003;
		} else
			return 1004;
	}
}
