/*
 * Declares objects that can be updated and can report and set an active flag.
 */
package app.engine;

public interface Toggleable {
	public boolean update();

	public boolean isActive();

	public void setActive(boolean active);
}
