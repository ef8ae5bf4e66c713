package cw.cex.ui.ModuleManager;

/** One module of the grid: name = class name, id 1 = shown on the main page, 0 = end of list. */
public class ModuleInfo {
	private String name;
	private int id;

	public ModuleInfo(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModuleInfo && name.equals(((ModuleInfo) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
