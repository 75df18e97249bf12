/*
 * Robolectric tests drive the gallery activity and its photo viewer activity end to end on the
 * main looper, with native graphics so that photos decode to real pixels. Each test opens a screen
 * through openGallery or openViewer and acts on it through a long-press context menu or the
 * options menu. It then reads what the screen started from its shadow, usually a chooser wrapping
 * a SEND or ATTACH_DATA intent, and checks the bytes the providers serve against the packaged
 * assets. The shared helpers idle the main looper after every step, poll for pictures loaded in
 * the background and compare colours at a bitmap's centre.
 */
package com.ixlerel.dev739608.app942202;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The photo gallery and the photo viewer, driven from their own screens: the grid of thumbnails,
 * the viewer it opens, sharing through the two providers and setting a photo as wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Asset folder of the packaged photos; it ends in a slash so that a file name can be appended
     * directly, as in FOLDER + "photo_2.jpg".
     */
    private static final String FOLDER = "Photogallery_1601407794_7cd6d278a9/gallery_1/";
    /**
     * Authority of FileAssetProvider, which the gallery puts into its share URIs; a test must
     * register the provider under it before the resolver can reach it.
     */
    private static final String ASSET_AUTHORITY = "com.ixlerel.dev739608.app942202.provider.FileAssetProvider";
    /**
     * Authority that the viewer's share URI carries, served by FileProvider over a copy in the
     * files folder.
     */
    private static final String FILE_AUTHORITY = "com.ixlerel.dev739608.app942202.provider";
    /** The placeholder photos' colours, in the order of the photo arrays. */
    private static final int[] COLOURS = {0xFFC62828, 0xFF2E7D32, 0xFF1565C0, 0xFFF9A825};

    /**
     * Supplies the content resolver and the assets that the served bytes are compared against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void galleryShowsEachPhotoAndOpensTheViewerAtTheTappedOne() {
        Photogallery_1601407794_7cd6d278a9 gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // getChildCount counts only the item views laid out, so 4 also means that all four
        // thumbnails fit on the screen after setup.
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < 4; i++) {
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            // Thumbnails load off the main thread, so each one is polled for instead of read at
            // once.
            assertColour(COLOURS[i], waitForPicture(thumbnail));
        }

        grid.getChildAt(1).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Photogallery_1601407794_7cd6d278a9_Content.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes a missing extra fail rather than pass as index 0.
        assertEquals(1, open.getIntExtra("index_position", -1));

        // Launching the viewer with the captured intent reproduces what the tap would start.
        Photogallery_1601407794_7cd6d278a9_Content viewer = openViewer(open);
        PhotoViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = currentPage(viewer);
        assertEquals("Green", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        TextView caption = page.findViewById(R.id.photo_caption);
        assertEquals("A green placeholder photo.", caption.getText().toString());
        // This gallery has no captions to show (the viewer's captionsAvailable).
        assertEquals(0f, caption.getAlpha(), 0f);
        assertColour(COLOURS[1], waitForPicture((ImageView) page.findViewById(R.id.picture)));

        // Idling lets the pager create the fragment for page 2 and mark it shown, which
        // currentPage depends on.
        pager.setCurrentItem(2);
        idle();
        page = currentPage(viewer);
        assertEquals("Blue", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertColour(COLOURS[2], waitForPicture((ImageView) page.findViewById(R.id.picture)));
    }

    @Test
    public void gallerySharesThroughTheAssetProviderWhichServesThePhoto() throws IOException {
        Photogallery_1601407794_7cd6d278a9 gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // Child 1 is the second photo, so the share URI must name photo_2.jpg.
        chooseFromContextMenu(grid.getChildAt(1), R.string.photo_context_menu_share);

        // chosen unwraps the chooser and checks that the wrapped intent is a SEND.
        Intent send = chosen(shadowOf(gallery), Intent.ACTION_SEND);
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + ASSET_AUTHORITY + "/" + FOLDER + "photo_2.jpg", uri.toString());

        // The resolver routes the URI to FileAssetProvider only once it is registered under
        // ASSET_AUTHORITY.
        Robolectric.buildContentProvider(FileAssetProvider.class).create(ASSET_AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        // Reference bytes come straight from the assets, so the SIZE column and the streamed
        // content are both checked against the real file.
        byte[] photo = read(app.getAssets().open(FOLDER + "photo_2.jpg"));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_2.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(photo.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        assertArrayEquals(photo, read(resolver.openInputStream(uri)));
    }

    @Test
    public void assetProviderLeavesOutTheSizeOfAMissingAssetAndRefusesToOpenIt() throws IOException {
        Robolectric.buildContentProvider(FileAssetProvider.class).create(ASSET_AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        Uri missing = Uri.parse("content://" + ASSET_AUTHORITY + "/" + FOLDER + "missing.jpg");
        try (Cursor cursor = resolver.query(missing, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // getColumnIndex returns -1 for a column that the cursor does not have.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
            assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        try {
            resolver.openInputStream(missing);
            fail("a missing asset opened");
        } catch (FileNotFoundException expected) {
            assertEquals(app.getString(R.string.unable_to_open_file, missing), expected.getMessage());
        }
    }

    @Test
    public void viewerSharesACopyThroughTheFileProvider() throws IOException {
        // Index 3 opens the viewer directly on the fourth photo, photo_4.jpg.
        Photogallery_1601407794_7cd6d278a9_Content viewer = openViewer(viewerIntent(3));
        chooseFromContextMenu(currentPage(viewer).findViewById(R.id.picture), R.string.photo_context_menu_share);

        Intent send = chosen(shadowOf(viewer), Intent.ACTION_SEND);
        // Without the read grant flag, an app receiving the share could not open the FileProvider
        // URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FILE_AUTHORITY, uri.getAuthority());
        // The URI's last segment is taken as the copy's file name directly inside the files
        // folder.
        File copy = new File(viewer.getFilesDir(), uri.getLastPathSegment());
        assertTrue(copy.getName().endsWith(".jpg"));

        // Made from its manifest entry, which grants URI permissions as FileProvider requires.
        Robolectric.buildContentProvider(FileProvider.class).create();
        byte[] photo = read(app.getAssets().open(FOLDER + "photo_4.jpg"));
        // Checks the copy on disk and the bytes served through the resolver, so both the copy and
        // the provider's path mapping are covered.
        assertArrayEquals(photo, read(new FileInputStream(copy)));
        assertArrayEquals(photo, read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void viewerSharesNothingWhenThePhotoCannotBeCopied() throws IOException {
        Photogallery_1601407794_7cd6d278a9_Content viewer = openViewer(viewerIntent(3));
        // A plain file where the files folder should be: the copy to share cannot be written.
        File files = viewer.getFilesDir();
        // The folder is emptied first because File.delete fails on a directory that still holds
        // files.
        for (File file : files.listFiles()) {
            assertTrue(file.delete());
        }
        // The && runs createNewFile only after the delete has succeeded, leaving a plain file at
        // the folder's path.
        assertTrue(files.delete() && files.createNewFile());

        // This goes through the options menu item R.id.share rather than the long-press context
        // menu.
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.share));
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    @Config(shadows = WallpaperManagerStandIn.class)
    public void galleryOffersTheCopiedPhotoToSetAsAppsOrSetsItItself() throws IOException {
        // The field is static and outlives a single test, so it is cleared to keep an earlier
        // picture from passing the check below.
        WallpaperManagerStandIn.wallpaper = null;
        // The provider is registered under MediaStore.AUTHORITY so that the app's insert lands in
        // its inserts list, and the instance is kept so that those inserts can be inspected.
        MediaStoreStandIn media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();
        // Granting the permission up front lets the gallery go straight to copying, unlike the
        // viewer test below that has to ask.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Photogallery_1601407794_7cd6d278a9 gallery = openGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // Child 2 is the third photo, so the copy must match photo_3.jpg.
        byte[] photo = read(app.getAssets().open(FOLDER + "photo_3.jpg"));

        chooseFromContextMenu(grid.getChildAt(2), R.string.photo_context_menu_wallpaper);
        Intent attach = chosen(shadowOf(gallery), Intent.ACTION_ATTACH_DATA);
        // The copy's path is taken from the media scan that the app broadcast for it.
        File copy = lastScannedFile();
        // The id is 1 because MediaStoreStandIn.insert appends the list size, and this is its
        // first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
        assertEquals(copy.getAbsolutePath(), media.inserts.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals("wallpaper.jpg", copy.getName());
        // The copy sits one folder below the public Pictures directory, so its grandparent is that
        // directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                copy.getParentFile().getParentFile());
        assertArrayEquals(photo, read(new FileInputStream(copy)));

        // With no app to take the chooser, the photo goes to WallpaperManager, and the second
        // copy gets a name of its own.
        shadowOf(app).checkActivities(true);
        chooseFromContextMenu(grid.getChildAt(2), R.string.photo_context_menu_wallpaper);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        // wallpaper.jpg already exists from the first round, so the second copy takes the name
        // wallpaper1.jpg.
        assertEquals("wallpaper1.jpg", lastScannedFile().getName());
        // WallpaperManagerStandIn kept the bitmap decoded from setStream; COLOURS[2] belongs to
        // photo_3.jpg.
        assertColour(COLOURS[2], WallpaperManagerStandIn.wallpaper);
    }

    @Test
    public void viewerAsksForTheStoragePermissionBeforeSettingTheWallpaper() {
        // Only registration is needed here; the inserts are not inspected.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        Photogallery_1601407794_7cd6d278a9_Content viewer = openViewer(viewerIntent(0));
        ShadowActivity shadow = shadowOf(viewer);

        // The permission is not granted, so the menu item must request it instead of copying the
        // photo.
        assertTrue(shadow.clickMenuItem(R.id.set_as_wallpaper));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS; taking it off the queue lets the next line prove that no
        // chooser followed.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        // The permission is granted before the callback runs, so a check inside the callback sees
        // it as held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by calling the callback directly with the request's own code and
        // permissions, after which the viewer goes on to the chooser.
        viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        chosen(shadow, Intent.ACTION_ATTACH_DATA);
        // This is the first copy made in this test, so it gets the plain name.
        assertEquals("wallpaper.jpg", lastScannedFile().getName());
    }

    private Photogallery_1601407794_7cd6d278a9 openGallery() {
        // setup takes the activity through create, start, resume and making it visible, so the
        // grid is laid out when the test reads it.
        return Robolectric.buildActivity(Photogallery_1601407794_7cd6d278a9.class).setup().get();
    }

    private Intent viewerIntent(int index) {
        return new Intent(app, Photogallery_1601407794_7cd6d278a9_Content.class).putExtra("index_position", index);
    }

    private Photogallery_1601407794_7cd6d278a9_Content openViewer(Intent intent) {
        Photogallery_1601407794_7cd6d278a9_Content viewer =
                Robolectric.buildActivity(Photogallery_1601407794_7cd6d278a9_Content.class, intent).setup().get();
        // Runs the work posted during setup, so that the pager's page fragments exist before the
        // test looks for them.
        idle();
        return viewer;
    }

    /** The view of the page the pager shows. */
    private static View currentPage(Photogallery_1601407794_7cd6d278a9_Content viewer) {
        // Neighbouring pages also have live fragments, so the user-visible hint is what singles
        // out the page that is shown.
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Long-presses the view and picks the item with that title from the context menu. */
    private static void chooseFromContextMenu(View view, int titleRes) {
        // performLongClick returns true only when a listener handled the press; Robolectric then
        // shows the context menu as a dialog.
        assertTrue(view.performLongClick());
        idle();
        // The newest dialog is the context menu that the long press just opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        String title = view.getContext().getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            // The adapter's entries are the menu items themselves, so an item is matched by its
            // title text, not by its position.
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                // Idling lets the work that the chosen item posts finish before the test checks
                // what was started.
                idle();
                return;
            }
        }
        fail("no context menu item " + title);
    }

    /** The intent inside the chooser the screen started last, checked for its action. */
    private static Intent chosen(ShadowActivity screen, String action) {
        // getNextStartedActivity takes the intent off the queue, so every call sees the next
        // started activity and a second call on the same launch returns null.
        Intent chooser = screen.getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent the app wants handled travels inside the chooser as EXTRA_INTENT.
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    /** The file of the last media scan the app asked for. */
    private File lastScannedFile() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The search runs from the end because earlier scans stay in the list; the wallpaper test
        // broadcasts two and needs the second.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcasts.get(i).getAction())) {
                // The scan intent's data is a file URI, so its path is the copy's absolute path.
                return new File(broadcasts.get(i).getData().getPath());
            }
        }
        throw new AssertionError("no media scan");
    }

    /** Waits for the loader to hand the view its picture in the background. */
    private static Bitmap waitForPicture(ImageView view) {
        // 500 rounds with a 10 ms sleep give the loader about five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            // The loaded picture reaches the view through the main looper, so every round idles
            // before it looks.
            idle();
            // Any other drawable, or none, counts as not loaded yet.
            if (view.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) view.getDrawable()).getBitmap();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no picture");
    }

    private static void assertColour(int expected, Bitmap bitmap) {
        // Only the centre pixel is sampled, and each channel may differ by less than 8 because
        // JPEG decoding shifts colours a little; for 0xFFC62828 a red of 193 to 203 passes. Alpha
        // is not compared.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(String.format("%08X is not %08X", pixel, expected),
                Math.abs(Color.red(pixel) - Color.red(expected)) < 8
                        && Math.abs(Color.green(pixel) - Color.green(expected)) < 8
                        && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 8);
    }

    private static void idle() {
        // Runs every task already queued on the main looper, including those queued while it runs,
        // and returns when the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        // The try closes the stream it is given, including streams opened inline by the caller.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Robolectric's own WallpaperManager shadow names a class SDK 35 lacks
     * (android.app.wallpaper.WallpaperDescription) and so cannot load; this one takes its place
     * and keeps the picture given to setStream.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperManagerStandIn {
        /**
         * Static so that the test can read the picture that the shadow received, whichever
         * WallpaperManager instance the app used.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            // The stream is decoded right away, so the test compares pixels rather than bytes.
            wallpaper = BitmapFactory.decodeStream(data);
            return 1;
        }
    }
}
