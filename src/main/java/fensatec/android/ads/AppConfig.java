/*
 * Static ad flags; only IS_VERSION_NOT_PAID is non-final and can change at runtime.
 */
package fensatec.android.ads;

// Cau hinh quang cao
public class AppConfig {
	public static boolean IS_VERSION_NOT_PAID = false;
	
	public static final boolean IS_APP_FOR_BUSSINESS = false;
	public static final boolean IS_PUBLISH = false;
}
