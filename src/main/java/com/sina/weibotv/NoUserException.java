/*
 * A checked exception whose four package-private constructors pass the message and cause straight
 * to Exception.
 */
package com.sina.weibotv;

public class NoUserException extends Exception {

	NoUserException() {
		super();
	}

	NoUserException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	NoUserException(String detailMessage) {
		super(detailMessage);
	}

	NoUserException(Throwable throwable) {
		super(throwable);
	}

}
