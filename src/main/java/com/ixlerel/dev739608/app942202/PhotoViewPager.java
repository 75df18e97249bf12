/*
 * A ViewPager subclass that adds no behaviour of its own. The two-argument constructor is the one
 * layout inflation calls, passing the XML attributes.
 */
package com.ixlerel.dev739608.app942202;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo viewer's pager, named in its layout.
 */
public class PhotoViewPager extends ViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
