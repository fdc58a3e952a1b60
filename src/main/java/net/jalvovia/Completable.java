package net.jalvovia;

/**
 * Deprecated: new code should not implement or depend on this interface.
 */
@Deprecated
public interface Completable {
	/**
	 * devuelve si fue completado o no
	 */
	boolean isDone();
}
