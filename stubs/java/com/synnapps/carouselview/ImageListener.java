// Stand-in for CarouselView's ImageListener (com.synnapps:carouselview, not served here):
// fills the ImageView of one carousel page.
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
