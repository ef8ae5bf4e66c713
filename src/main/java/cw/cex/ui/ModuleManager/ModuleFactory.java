package cw.cex.ui.ModuleManager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Maps a module's class name to its class, icon and name through the module's IModuleManager. */
public class ModuleFactory {
	private static ModuleFactory mInstance;
	private Map<String, IModuleManager> mModules = new HashMap<String, IModuleManager>();

	public static ModuleFactory getModuleFactoryInstance() {
		if (mInstance == null) {
			mInstance = new ModuleFactory();
		}
		return mInstance;
	}

	/** The module's activity, instantiated once; null when the class is no IModuleManager. */
	private IModuleManager getModule(String className) {
		if (!mModules.containsKey(className)) {
			IModuleManager module = null;
			try {
				module = (IModuleManager) Class.forName(className).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mModules.put(className, module);
		}
		return mModules.get(className);
	}

	public Class<?> getModuleClass(String className) {
		IModuleManager module = getModule(className);
		return module == null ? null : module.getClassName();
	}

	/** 0 for an unknown module. */
	public int getImgID(String className) {
		IModuleManager module = getModule(className);
		return module == null ? 0 : module.getImageId();
	}

	/** "" for an unknown module. */
	public String getModuleName(Context context, String className) {
		IModuleManager module = getModule(className);
		return module == null ? "" : module.getModuleName(context);
	}
}
