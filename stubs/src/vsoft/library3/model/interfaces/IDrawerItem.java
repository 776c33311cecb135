/*
 * Stand-in for the drawer library vsoft.library3 (not served by any registry), written for the
 * calls in MainActivity: an entry of the drawer, told apart by its identifier.
 */
package vsoft.library3.model.interfaces;

public interface IDrawerItem {

	int getIdentifier();
}
