/*
 * Builds one viewer page from its arguments bundle. onCreateView reads the title, caption and
 * asset path, then gets the picture from ImageLoader, either at once from the cache or later
 * through a ThumbnailTarget. The loader passed to newInstance is a plain field, so onCreate
 * fetches the shared one when it is missing. Caption visibility is stored in the arguments, so
 * setCaptionVisible works both before and after the view exists.
 */
package com.ixlerel.dev739608.app942202;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the picture with its title and caption. The picture is
 * registered for the activity's context menu.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "caption_visible";

    /**
     * Duration of the caption fade in milliseconds.
     */
    private static final long CAPTION_FADE_MS = 300;

    private ImageLoader loader;
    private TextView captionView;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionVisible, ImageLoader loader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        // Not stored in the arguments, so this is lost when the system recreates the fragment,
        // while the arguments survive.
        fragment.loader = loader;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page the pager recreates after a restart comes without the loader; there is one per app.
        if (loader == null) {
            loader = ImageLoader.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer_page, container, false);
        Bundle args = getArguments();
        String assetPath = args.getString(ARG_ASSET_PATH);

        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        captionView = view.findViewById(R.id.photo_caption);
        captionView.setText(args.getString(ARG_CAPTION));
        // The starting state is applied without animation, so a page built while captions are
        // hidden never flashes its caption.
        captionView.setAlpha(args.getBoolean(ARG_CAPTION_VISIBLE) ? 1f : 0f);

        ImageView picture = view.findViewById(R.id.picture);
        // As in the gallery grid, the tag names the path the view waits for.
        picture.setTag(assetPath);
        BitmapDrawable drawable = loader.loadPicture(assetPath, new ThumbnailTarget(picture, assetPath));
        // On a cache hit the picture is set now and the tag is cleared, so the view is marked as
        // waiting for nothing.
        if (drawable != null) {
            picture.setImageDrawable(drawable);
            picture.setTag(null);
        }
        // A long press on the picture opens the hosting activity's context menu.
        registerForContextMenu(picture);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference means later setCaptionVisible calls only update the arguments and
        // never touch a destroyed view.
        captionView = null;
    }

    /**
     * Shows or hides the caption, fading it when fade is true. The state is kept in the
     * arguments, so a page whose view is not made yet (or is made again) takes it then.
     */
    public void setCaptionVisible(boolean visible, boolean fade) {
        // getArguments is non-null only for pages made by newInstance, and a page made any other
        // way would throw here.
        getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
        if (captionView == null) {
            return;
        }
        float alpha = visible ? 1f : 0f;
        // Cancelling a running fade first stops a quick toggle from finishing at the old alpha.
        captionView.animate().cancel();
        if (fade) {
            // animate() starts on its own; from the current alpha, the caption reaches the target
            // in 300 ms.
            captionView.animate().alpha(alpha).setDuration(CAPTION_FADE_MS);
        } else {
            captionView.setAlpha(alpha);
        }
    }
}
