package com.amazon.geo.platform.msp.nokia;

import com.amazon.geo.platform.msp.MappingServiceProviderException;

/**
 * Class that wraps any exceptions thrown by various nokia functions
 */
public class NokiaMapsException extends MappingServiceProviderException {

	/**
	 * Kept fixed so serialized forms stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 23333L;

	/**
	 * Keeps the original parse or I/O exception as the cause.
	 */
	public NokiaMapsException(String msg, Throwable e) {
		super(msg, e);
	}

	public NokiaMapsException(String msg) {
		super(msg);
	}
}
