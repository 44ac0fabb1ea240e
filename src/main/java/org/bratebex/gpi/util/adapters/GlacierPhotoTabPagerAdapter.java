/*
 * Two-tab pager for a single ImageInfo: position 0 gives the image fragment and position 1 the
 * metadata fragment. Each fragment is created on first request with the info stored in its
 * arguments under "info", then kept and returned on later requests.
 */
package org.bratebex.gpi.util.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

import org.bratebex.gpi.GlacierPhotoInfoImageFragment;
import org.bratebex.gpi.GlacierPhotoInfoMetadataFragment;
import org.bratebex.gpi.model.ImageInfo;

public class GlacierPhotoTabPagerAdapter extends FragmentPagerAdapter {
	
    /**
     * The tab count and titles both come from this array, and the order must match the cases in
     * getItem.
     */
    private final String[] tabTitles = new String[] { "Image", "Metadata" };
    private final ImageInfo info;
    private GlacierPhotoInfoImageFragment imageFrag;
    private GlacierPhotoInfoMetadataFragment metaFrag;
    
    public GlacierPhotoTabPagerAdapter(FragmentManager fm, ImageInfo info) {
        super(fm);
        this.info = info;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
    	switch (position) {
    	case 0:
    		return getImageTab();
    	case 1:
    		return getMetadataTab();
    	default:
    		// Any other position yields null.
    		return null;
    	}
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    
    private Fragment getImageTab() {
        if (imageFrag == null) {
        	imageFrag = new GlacierPhotoInfoImageFragment();
        	Bundle args = new Bundle();
        	// putSerializable needs ImageInfo to be Serializable.
        	args.putSerializable("info", info);
            imageFrag.setArguments(args);
        }
        return imageFrag;
    }
    
    private Fragment getMetadataTab() {
        if (metaFrag == null) {
        	metaFrag = new GlacierPhotoInfoMetadataFragment();
        	Bundle args = new Bundle();
        	args.putSerializable("info", info);
        	metaFrag.setArguments(args);
        }
        return metaFrag;
    }

}
