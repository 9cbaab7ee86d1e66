/*
 * Unchecked exception that carries one integer error code along with the usual message and cause,
 * so a handler can tell request failures apart with getType() instead of by separate exception
 * classes.
 */
package ca.talralix.kdom;

public class IllegalBiologicalRequestException extends RuntimeException {


	/**
	 * The codes run from 1 to 14 without gaps, and none of them is 0, the field's starting value.
	 */
	public static final int ERROR_INFORMATION_UNAVAILABLE = 1;

	public static final int ERROR_NERVOUS_SYSTEM_UNAVAILABLE = 2;

	public static final int ERROR_INTERACTION_NOT_ALLOWED = 3;

	public static final int ERROR_INTERACTION_NOT_CREATED = 4;

	public static final int ERROR_INTERACTION_COULD_NOT_BE_CREATED = 5;

	public static final int ERROR_SERIALIZATION_UNAVAILABLE = 6;

	public static final int ERROR_DATA_COULD_NOT_BE_CREATED = 7;

	public static final int ERROR_COMPONENT_NAME_UNKNOWN = 8;

	public static final int ERROR_RESTRICTIONS_COULD_NOT_BE_OBTAINED = 9;

	public static final int ERROR_INTERACTION_STILL_PENDING = 10;

	public static final int ERROR_LINK_CLASS_DEFINED_IMPROPERLY = 11;

	public static final int ERROR_DATA_CLASS_DEFINED_IMPROPERLY = 12;

	public static final int ERROR_ACTION_COULD_NOT_PERFORMED = 13;

	public static final int ERROR_INTERACTION_TEMPORARILY_UNAVAILABLE = 14;


	/**
	 * Holds the error type of this exception,
	 * one of the ERROR_ constants above.
	 */
	private int _type = 0;


	/**
	 * Returns the code given to the constructor; nothing limits it to the listed ERROR_ values.
	 */
	public int getType() { return _type; }


	public IllegalBiologicalRequestException( int type ) { _type = type; }


	/**
	 * Every constructor calls super first, as Java requires, and then stores the code.
	 */
	public IllegalBiologicalRequestException( int type, String s ) {

		super( s );

		_type = type;

	}


	public IllegalBiologicalRequestException( int type, Throwable cause ) {

		super( cause );

		_type = type;

	}


	public IllegalBiologicalRequestException( int type, String s, Throwable cause ) {

		super( s, cause );

		_type = type;

	}


}
