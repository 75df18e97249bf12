/*
 * Shows bundled asset photos in a swipeable pager, with one PhotoViewerFragment per page built by
 * PhotoPagerAdapter from parallel string arrays of file names, titles and captions. Caption
 * visibility is activity state that is pushed to live fragments through weak references the
 * adapter keeps. Sharing copies the current asset into private storage and exposes it through a
 * FileProvider. Setting a wallpaper first obtains external-storage write permission, then either
 * copies the asset into the public Pictures folder and offers an attach-data chooser, or streams
 * the asset to WallpaperManager. A receiver registered in onCreate and removed in onDestroy
 * confirms wallpaper changes with a toast.
 */
package com.ixlerel.dev739608.app942202;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1601407794_7cd6d278a9_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares it; isParentReachable queries it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Pagination fields
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;

    // Permissions
    private int permissionRequestCode;

    // Flags
    private boolean applyIndexExtra = true;
    /**
     * Read once when the activity is constructed; it gates the wallpaper menu entries, and both
     * wallpaper paths return early when it is false.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    /**
     * True here, but each share path still checks it, so this flag alone can turn sharing off.
     */
    private boolean shareEnabled = true;
    /**
     * While false, the captions menu item is removed and a fresh start shows no captions; only
     * restored state can turn them on.
     */
    private boolean captionsAvailable = false;
    //
    // Wallpaper functions.
    //
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before streaming a wallpaper and cleared on failure or when the receiver sees the
     * change, so the success toast appears only for changes this activity started.
     */
    private boolean wallpaperPending = false;

    /**
     * Receiver for the wallpaper event
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Wallpaper changes made by other apps also arrive here; the pending flag filters them
            // out, and clearing it limits the toast to one per request.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    // Caption fields
    private boolean captionsVisible = captionsAvailable;

    /**
     * Null until onCreate fetches the shared instance; each fragment built by the adapter receives
     * whatever value this holds at that moment.
     */
    private ImageLoader imageLoader = null;

    /**
     * FragmentStatePagerAdapter destroys and recreates page fragments as the user swipes, so this
     * adapter also records the current fragment of each position in fragmentRefs for later caption
     * updates.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Keyed by page position; entries are cleared but never removed, so a lookup can return a
         * reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference for a destroyed page keeps caption toggles from reaching a
            // fragment the pager no longer shows.
            WeakReference<Fragment> wr = fragmentRefs.get(position);
            if (wr != null) {
                wr.clear();
            }
        }

        @Override
        public final int getCount() {
            // Only the photo-file array sets the page count; getItem indexes the title and caption
            // arrays with the same position, so they must be at least this long.
            return getResources().getStringArray(R.array.Photogallery_1601407794_7cd6d278a9_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment result = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Photogallery_1601407794_7cd6d278a9_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Photogallery_1601407794_7cd6d278a9_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Photogallery_1601407794_7cd6d278a9_photo_captions);
                // Leaves the result null when resources or any of the three arrays are
                // unavailable.
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // The asset path is the fixed gallery folder plus the file name, the same form
                    // getPhotoAssetPath builds. captionsVisible is captured at creation, so later
                    // toggles must be pushed to the fragment.
                    result =
                        PhotoViewerFragment.newInstance("Photogallery_1601407794_7cd6d278a9/gallery_1/" + photoFiles[position],
                                photoTitles[position],
                                photoCaptions[position],
                                captionsVisible,
                                imageLoader);
                }
            }
            return result;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position, or calls
            // getItem to make one; either way the cast assumes a PhotoViewerFragment.
            Object result = super.instantiateItem(container, position);
            // Keep a reference to the fragment
            if (result != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;
                WeakReference<Fragment> wr = fragmentRefs.get(position);
                if (wr != null) {
                    wr.clear();
                }
                // Replacing the entry keeps the map pointing at the fragment the pager currently
                // holds for this position.
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return result;
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both the current page and the incoming page to its right are updated
        // without fading, e.g. dragging from page 3 refreshes pages 3 and 4; on the last page
        // position + 1 is out of range and ignored.
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // Reapplies the shared caption state to the page that settles, in case it was created
        // before the last toggle.
        updateFragmentState(position, captionsVisible, false);
    }



    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1601407794_7cd6d278a9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, covering both the
        // background-image and no-image variants; any other style passes through unchanged.
        int detailOverridesResId = super.getDetailOverridesResId();

        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu acts on whichever page is current, not on the view that opened the
        // menu.
        int position = pager.getCurrentItem();

        // Falls back to the base class when the pager reports no valid page.
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares;
        // group 2 is consumed with no action.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled)
                    requestStoragePermissionAndSet();
                return true;
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    // A null intent means the asset could not be copied or exposed, and nothing is
                    // started.
                    Intent intent = createShareChooser(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Photogallery_1601407794_7cd6d278a9_activity_title);

        // Restored state defaults to true when the key is missing, while a fresh start uses
        // captionsAvailable; onRestoreInstanceState later reads the same key again.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;
        // Must run before the adapter is attached, since getItem hands this loader to each new
        // fragment.
        imageLoader = ImageLoader.getInstance(this);

        // Register the wallpaper receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        pager = findViewById(R.id.pager);

        // Converts 16 dp to pixels for the screen density, e.g. 32 px at density 2.0, giving the
        // gap between neighbouring pages.
        int screenMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(screenMargin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // The launching intent may name a start page under "index_position"; a missing extra or -1
        // leaves the pager on page 0. Passing false jumps directly instead of scrolling through
        // the earlier pages.
        if (applyIndexExtra) {
            Bundle bundle = getIntent().getExtras();
            int index = -1;
            if (bundle != null) {
                index = bundle.getInt("index_position", -1);
            }
            if (index != -1) {
                pager.setCurrentItem(index, false);
            }
        }

        // content adverts
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads the content ad into the layout's ad container once the pager is set up.
        AdHelper.loadContentAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Both items use item id 0 and order 0, so onContextItemSelected tells them apart only by
        // group id.
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        // Items for disabled features are removed from the inflated menu; the share item is added
        // in code and always shown as a toolbar action with its icon.
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // content adverts
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Repeats the content ad load from onCreate for ads the base class defers.
        AdHelper.loadContentAd(this, adLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate so it does not outlive the activity.
        super.onDestroy();

        // Unregister the wallpaper set receiver
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.captions:
                // Only the current page fades; other live fragments switch instantly, and pages
                // not yet created read the new value in getItem.
                captionsVisible = !captionsVisible;
                int position = pager.getCurrentItem();
                updateFragmentState(position, captionsVisible, true);
                // Update all other fragments that are still held by the adapter
                for (int index = 0; index < pagerAdapter.getCount(); index++) {
                    Fragment cached = null;
                    // A reference may already have been cleared by destroyItem or by garbage
                    // collection, so a null fragment is skipped.
                    WeakReference<Fragment> wr = pagerAdapter.fragmentRefs.get(index);
                    if (wr != null) {
                        cached = wr.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    // The current page was already updated above with a fade and is skipped here.
                    if (index == position || fragment == null) {
                        continue;
                    }
                    fragment.setCaptionVisible(captionsVisible, false);
                }

                break;
            case R.id.set_as_wallpaper:
                // Goes through the permission check first, because the wallpaper paths write to
                // external storage.
                requestStoragePermissionAndSet();
                break;
            case R.id.share:
                Intent intent = createShareChooser(pager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            default:
                // Unhandled items, such as the home button, go to the base activity.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 2 is the value requestStoragePermissionAndSet uses; on a grant the wallpaper goes
        // to whatever page is current when the answer arrives, and a denial or empty result does
        // nothing.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                int position = pager.getCurrentItem();
                setWallpaperAt(position);
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key and default as onCreate, so the toggle state survives recreation.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Save the captions settings
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must supply the pager and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    private Uri copyAssetToGallery(int selIndex, boolean isWallpaper) {
        Uri result = null;
        String assetPath = getPhotoAssetPath(selIndex);
        if ("".equals(assetPath))
            return result;
        Uri assetUri = Uri.parse(assetPath);
        if (assetUri == null)
            return result;

        String fileName = assetUri.getLastPathSegment();
        String fileExt = fileName.substring(fileName.lastIndexOf("."));
        if (isWallpaper) {
            if (fileName != null && !fileName.equals("")) {
                fileExt = fileName.substring(fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
            else {
                fileName = "wallpaper";
                fileExt = ".jpg";
            }
        }
        else if (fileName == null || fileName.equals("")) {
            fileName = "image";
            fileExt = ".jpg";
        }

        // Use the gallery picture directory
        File pictureDirectory;
        // FROYO (API 8) added getExternalStoragePublicDirectory; older releases build the same
        // Pictures path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Little Mix Songs");
        }
        else {
            pictureDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Little Mix Songs");
        }

        if (!pictureDirectory.exists()) {
            // Creates the folder and any missing parents before a unique name is chosen inside it.
            pictureDirectory.mkdirs();
        }

        String parentDirectory = pictureDirectory.getAbsolutePath();
        String filePath = (parentDirectory != null) ? buildUniqueFileUri(parentDirectory, fileName, fileExt) : null;
        result = (filePath != null) ? Uri.parse(filePath) : null;
        File file = (result != null) ? new File(result.getPath()) : null;
        if (file != null) try {
            // openFd only works for assets stored uncompressed in the package; a compressed asset
            // throws an IOException, which the catch below handles.
            AssetFileDescriptor fd = getResources().getAssets().openFd(assetPath);
            copyDescriptorToFile(fd, file);
            // Broadcast the intent
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(result);
            sendBroadcast(mediaScanIntent);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy deletes the partial file, and the Uri computed above is still
            // returned.
            file.delete();
        }
        return result;
    }

    /**
     * Streams the descriptor's bytes into the file in 8 KB chunks until read returns -1, then
     * closes both streams; any IOException is logged and rethrown.
     */
    private static void copyDescriptorToFile(AssetFileDescriptor fd, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[8192];
            while (true) {
                int n = in.read(buffer);
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The input is closed before the output; if closing the input throws, the output close
            // is skipped and the exception propagates.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * its content Uri, e.g. id 42 gives EXTERNAL_CONTENT_URI/42. If no row matches but the file
     * exists, it inserts a row pointing at that path and returns the new Uri; otherwise it returns
     * null.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        Uri result = null;
        String filePath = file.getAbsolutePath();
        String[] projection = {MediaStore.Images.Media._ID};
        // The try-with-resources closes the cursor on both the early return and the fall-through.
        try (Cursor data = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[] { filePath }, null)) {
            if (data != null) {
                if (data.moveToFirst()) {
                    // found a matching picture
                    int id = data.getInt(data.getColumnIndex(MediaStore.MediaColumns._ID));
                    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                }
            }
        }
        // Reached when the query returned no cursor or no matching row.
        if (file.exists()) {
            // make a new picture file
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    private static String buildUniqueFileUri(String parent, String name, String extension) {
        String result;

        String fileName = name + extension;
        File file = new File(parent, fileName);
        int index = 0;

        while (file.exists()) {
            index++;
            fileName = name + index + extension;
            file = new File(parent, fileName);
        }

        result = "file://" + parent + File.separator + fileName;
        return result;
    }

    private void requestStoragePermissionAndSet() {
        // Stored so the rationale dialog's listener requests with the same code that
        // onRequestPermissionsResult checks.
        permissionRequestCode = 2;
        // There are three outcomes: show a rationale and ask on OK, ask directly, or set the
        // wallpaper at once when permission is already held.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The listener serves both dialog buttons, so only the positive
                                // button leads to a request; cancelling drops the action.
                                if (i == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Photogallery_1601407794_7cd6d278a9_Content.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                }
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        2);
            }
        } else {
            // Permission has already been granted
            int position = pager.getCurrentItem();
            setWallpaperAt(position);
        }
    }

    /**
     * Out-of-range indexes are ignored, which lets onPageScrolled pass position + 1 on the last
     * page. instantiateItem returns the adapter's existing fragment or builds one, and it also
     * refreshes fragmentRefs for that index.
     */
    private void updateFragmentState(int index, boolean visible, boolean fade) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, fade);
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // Shows the message with OK and Cancel, both routed to the same listener, which tells them
        // apart by the button code.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.create().show();
    }

    /**
     * Copies the asset into the internal files directory under the current millisecond time plus
     * the asset's extension, e.g. time 1234 and a .jpg asset give 1234.jpg. It then shares that
     * file as a content Uri through FileProvider, or returns null if the index has no asset or any
     * step throws.
     */
    private Intent buildShareIntent(int index) {
        Intent result = null;

        if (!shareEnabled)
            return result;

        result = new Intent(Intent.ACTION_SEND);
        result.setType("image/*");

        String assetPath = getPhotoAssetPath(index);
        if ("".equals(assetPath)) {
            result = null;
        }
        else {
            String fileExt = assetPath.substring(assetPath.lastIndexOf("."));
            String fileName = Long.toString(System.currentTimeMillis()) + fileExt;
            File sharedFile = new File(getFilesDir(), fileName);

            try {
                try (InputStream inputStream = getAssets().open(assetPath);
                     FileOutputStream fileOutputStream = new FileOutputStream(sharedFile)) {
                    byte[] buffer = new byte[1024];

                    int bytesRead;
                    // Copies in 1 KB reads until read stops returning a positive count.
                    while ((bytesRead = inputStream.read(buffer, 0, 1024)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                }

                // Must match the provider authority declared for this package, or getUriForFile
                // throws and the catch returns null.
                String authority = getPackageName() + ".provider";
                Uri resolveUri = FileProvider.getUriForFile(getApplicationContext(), authority, sharedFile);

                // The read grant lets the receiving app open the content Uri without storage
                // permission.
                result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                result.putExtra(Intent.EXTRA_STREAM, resolveUri);

            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    private Intent createShareChooser(int index) {
        Intent result = null;

        if (!shareEnabled)
            return result;

        result = buildShareIntent(index);
        if (result != null) {
            // Wraps the send intent in a chooser titled with the share_using string.
            result = Intent.createChooser(result, getString(R.string.share_using));
        }
        return result;
    }

    /**
     * Returns the asset path for index, or an empty string when the index is out of range or its
     * entry is blank; callers test for the empty string rather than null.
     */
    private String getPhotoAssetPath(int index) {
        String result = "";
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1601407794_7cd6d278a9_photo_files);
        if (index >= 0 && index < photoFiles.length && !"".equals(photoFiles[index])) {
            result = "Photogallery_1601407794_7cd6d278a9/gallery_1/" + photoFiles[index];
        }
        return result;
    }

    /**
     * Sets the wallpaper
     * @param index
     *              of the picture to set as wallpaper
     */
    private void setWallpaperAt(int index) {
        if (!wallpaperEnabled) {
            return;
        }

        // Uses the copy-and-chooser path from API 9 up or when the helper prefers a chooser;
        // otherwise streams the asset straight to WallpaperManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.isChooserPreferred()) {
            setAsPicture(index);
        }
        else {
            // get the name of the wallpaper asset resource
            String assetPath = getPhotoAssetPath(index);
            if (!"".equals(assetPath)) try {
                // Set before setStream so the receiver finds it when the wallpaper-changed
                // broadcast arrives.
                wallpaperPending = true;
                try (InputStream istr = getResources().getAssets().open(assetPath)) {
                    WallpaperManager.getInstance(this).setStream(istr);
                }
                getActivityTitleForAnalytics();
            } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setAsPicture(int index) {
        if (!wallpaperEnabled)
            return;

        String assetPath = getPhotoAssetPath(index);
        if (!"".equals(assetPath)) {
            // wallpaperEnabled is true at this point because of the early return above, so the
            // copy is named "wallpaper".
            Uri fileUri = copyAssetToGallery(index, wallpaperEnabled);
            // The Uri's path is the plain file path, which getMediaStoreUri looks up in, or
            // inserts into, the media store.
            Uri imageUri = getMediaStoreUri(this, new File(fileUri.getPath()));
            if (imageUri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(imageUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // Grants let the chosen app read and write the media-store image it receives.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // The chooser starts in a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException ex) {
                    // When no app can handle the chooser, the helper's fallback is used if it has
                    // one; otherwise the asset is streamed to WallpaperManager as in
                    // setWallpaperAt.
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.openFallback(this);
                    }
                    else try {
                        // No app handles the chooser; set the wallpaper directly
                        if (!"".equals(assetPath)) try {
                            // Set before setStream so the receiver's success toast fires for this
                            // change.
                            wallpaperPending = true;
                            try (InputStream istr = getResources().getAssets().open(assetPath)) {
                                WallpaperManager.getInstance(this).setStream(istr);
                            }
                            getActivityTitleForAnalytics();
                        } catch (IOException e) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    } catch (NullPointerException e) {
                    }
                }
            }
        }
    }
}
