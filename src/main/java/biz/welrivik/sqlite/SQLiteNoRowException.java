/*
 * Checked exception adding nothing to Exception except a serialization id.
 */
package biz.welrivik.sqlite;

public class SQLiteNoRowException extends Exception {

	private static final long serialVersionUID = 4098095358028103112L;

}
