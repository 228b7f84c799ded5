package com.nearme.gamecenter.open.core.util;

/**
 * Finds a resource id by its name in the R class of PLUGIN_PACKAGE_NAME, the package the SDK's
 * resources are built into (GCInternal sets it to the game's package at init). The name is the
 * field name of R, e.g. "Theme_Dialog_Custom_SwitchAccount" for a style; 0 when there is none.
 */
public class GetResource {

	/**
	 * Must be set before the first lookup. While it is null, the class name becomes "null.R$id"
	 * and so on, and every lookup gives 0.
	 */
	public static String PLUGIN_PACKAGE_NAME;

	public static int getIdResource(String name) {
		return getResource("id", name);
	}

	public static int getStringResource(String name) {
		return getResource("string", name);
	}

	public static int getLayoutResource(String name) {
		return getResource("layout", name);
	}

	public static int getStyleResource(String name) {
		return getResource("style", name);
	}

	public static int getDrawableResource(String name) {
		return getResource("drawable", name);
	}

	public static int getAnimResource(String name) {
		return getResource("anim", name);
	}

	public static int getDimenResource(String name) {
		return getResource("dimen", name);
	}

	private static int getResource(String type, String name) {
		try {
			return Class.forName(PLUGIN_PACKAGE_NAME + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			// Any failure gives 0, whether the class, the field or the name is missing. Android
			// never uses 0 as a resource id, so callers can test for it.
			return 0;
		}
	}
}
