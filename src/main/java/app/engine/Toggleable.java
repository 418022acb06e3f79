package app.engine;

public interface Toggleable {
	public boolean isEnabled();

	public boolean isSelected();

	public void setSelected(boolean selected);
}
