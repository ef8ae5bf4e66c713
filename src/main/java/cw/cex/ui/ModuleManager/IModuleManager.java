package cw.cex.ui.ModuleManager;

import android.content.Context;

/** Implemented by every activity of the module grid. */
public interface IModuleManager {
	int getImageId();

	String getModuleName(Context context);

	Class<?> getClassName();
}
