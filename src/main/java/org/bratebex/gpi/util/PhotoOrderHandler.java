/*
 * Keeps the toolbar's order (cart) icon in step with the app-wide order collection. Toggling a
 * photo flips its membership through the application object, shows a colored snackbar saying
 * whether it was added or removed, and redraws the cart icon with a count badge. Icon updates only
 * take effect after setMenu has supplied a menu; until then updateMenuCartIcon does nothing.
 */
package org.bratebex.gpi.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import org.bratebex.gpi.GlacierPhotoApp;
import org.bratebex.gpi.R;
import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.widgets.BadgeDrawable;
import org.bratebex.gpi.widgets.ColoredSnackbar;

public class PhotoOrderHandler {
	
	private final CoordinatorLayout coordinatorLayout;
	private final Activity activity;
	private Menu menu;
	
	public PhotoOrderHandler(Activity activity, CoordinatorLayout coordinatorLayout){
		this.activity = activity;
		this.coordinatorLayout = coordinatorLayout;
	}

	public void setMenu(Menu menu){
		this.menu = menu;
	}

	/**
	 * Checks the current state of the photo in the app's cache and either adds it to the
	 * collection of photos to order if it is not included or removes if it is included.
	 */
	public boolean togglePhotoInOrder(ImageInfo info){
		// toggleImageOrder reports whether the image was added; the size is read after the toggle,
		// so the badge shows the new count.
		boolean added = ((GlacierPhotoApp)activity.getApplication()).toggleImageOrder(info);
		int numImages = ((GlacierPhotoApp)activity.getApplication()).getOrderImages().size();
		int label = (added) ? R.string.photo_added : R.string.photo_removed;
        ColoredSnackbar.make(coordinatorLayout, ContextCompat.getColor(activity, R.color.GLACIER_BLUE), label, Snackbar.LENGTH_SHORT).show();
	    updateMenuCartIcon(numImages);
	    return added;
	}

	public void updateMenuCartIcon(int numImagesInOrder){
		// Any count above zero picks the full cart, so 1 and 7 look alike apart from the badge; 0
		// picks the empty cart.
		int menuResource = (numImagesInOrder > 0) ? R.drawable.ic_cart_full : R.drawable.ic_cart_empty;
		if(menu != null){
			MenuItem orderMenuItem = menu.findItem(R.id.menu_order_photo);
			// The cast needs the order item's icon to be a layer list holding both the ic_cart and
			// ic_badge layers.
			LayerDrawable icon = (LayerDrawable) orderMenuItem.getIcon();
			setBadgeCount(icon, menuResource, numImagesInOrder+"");
		}
	}

	private void setBadgeCount(LayerDrawable icon, int menuResource, String count) {
		// Reuse drawable if possible
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
		BadgeDrawable badge;
		// A BadgeDrawable already in the badge layer is updated in place; anything else there is
		// replaced by a new one.
		if (reuse != null && reuse instanceof BadgeDrawable) {
			badge = (BadgeDrawable) reuse;
		} else {
			badge = new BadgeDrawable(activity);
		}
		badge.setCount(count);
		// Mutating first keeps the layer swaps on this icon instead of on state shared with other
		// copies of the same drawable.
		icon.mutate();
		icon.setDrawableByLayerId(R.id.ic_cart, ContextCompat.getDrawable(activity, menuResource));
		icon.setDrawableByLayerId(R.id.ic_badge, badge);
	}

}
