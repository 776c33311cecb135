package fensatec.android.ads;

import java.io.Serializable;

/**
 * Serializable ad size record; AdsModel holds it beside its id. No member of it is read.
 */
public class SizeModel implements Serializable {

}
