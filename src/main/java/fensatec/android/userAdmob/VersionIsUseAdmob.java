package fensatec.android.userAdmob;

/**
 * Class dùng để xác định version hiện tại có dùng admob hay không
 */
public class VersionIsUseAdmob {
	/**
	 * Static and not final, so it can be changed at runtime.
	 */
	public static boolean IS_VERSION_USE_ADMOD = false;
}
