package com.lorvitec.core;

public final class Manifest {

	/**
	 * These permission strings use the com.lorvitec.paymovie prefix, not this class's package.
	 */
	public static final class permission {
		
		public static final String C2D_MESSAGE = "com.lorvitec.paymovie.permission.C2D_MESSAGE";
		
		public static final String MAPS_RECEIVE = "com.lorvitec.paymovie.permission.MAPS_RECEIVE";
	}
}
