/*
 * Shows a grid of photo thumbnails taken from the app's assets and lets the user open one, share
 * it or set it as wallpaper. onCreate sizes square thumbnails to fill the screen width and hands
 * them to PhotoIndexAdapter, whose holders forward taps to onPhotoClick and build a long-press
 * menu. In that menu the group id picks the action and the item id carries the adapter position.
 * The wallpaper action first asks for storage permission, remembering the position in
 * pendingItemId until onRequestPermissionsResult resumes it. The wallpaperInProgress flag is
 * shared with a receiver, registered in onCreate and unregistered in onDestroy, that confirms
 * wallpaper changes.
 */
package com.ixlerel.dev739608.app942202;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Photogallery_1601407794_7cd6d278a9 extends AndromoActivity implements OnPhotoClickListener {

    /**
     * Read once when the class loads. It is static so the nested static ThumbnailHolder can read
     * it when deciding which menu items exist.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    /**
     * Always true here; it guards the share menu item and getSharePictureIntent.
     */
    private static boolean shareEnabled = true;

	/**
	 * Set to 2 before each storage permission request; onRequestPermissionsResult matches it with
	 * case 2.
	 */
	int permissionRequestCode;

	/**
	 * Copies the asset into the public gallery so another app can read it, then offers it through
	 * an ACTION_ATTACH_DATA chooser. If no app can take the chooser, WallpaperHelper's fallback is
	 * used or the asset is written straight to WallpaperManager. An empty asset path does nothing.
	 */
	private void setAsPicture(int index) {
        if (!wallpaperEnabled) {
            return;
        }
		
		String path = getPhotoAssetPath(index);
		if (!"".equals(path)) {
			
			// Passing true names the copy "wallpaper" plus the asset's suffix, with a counter
			// added if that name is taken.
			Uri pictureUri = copyAssetToGallery(index, wallpaperEnabled);
			File pictureFile = new File(pictureUri.getPath());
			Uri pictureMediaStoreUri = getMediaStoreUri(this, pictureFile);
	
			// Null when the file is neither indexed nor present, for example after a failed copy
			// was deleted; then nothing is shown.
			if (pictureMediaStoreUri != null) {
				Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				intent.setDataAndType(pictureMediaStoreUri, "image/*");
				intent.putExtra("mimeType", "image/*");
				// The grant flags let the chosen app open the MediaStore content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);				
				Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				getActivityTitleForAnalytics();
				
				try {
					startActivity(chooserIntent);
				} catch (ActivityNotFoundException ex) {
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.openFallback(this);

                    } else {
                    
    					// Fall back on setting the wallpaper directly
    					try {
    						try {
    							// Set before setStream so the WALLPAPER_CHANGED broadcast it
    							// causes shows the success toast. It is cleared on failure so a
    							// later unrelated change shows no toast.
    							wallpaperInProgress = true;
    							try (InputStream stream = getResources().getAssets().open(path)) {
    								WallpaperManager.getInstance(this).setStream(stream);
    							}
    							getActivityTitleForAnalytics();
    						} catch (IOException e) {
    							wallpaperInProgress = false;
    							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    						}
    					} catch (NullPointerException e) {
    						// ignored
    					}
                    }
				}
			}
		}
	}
	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoIndexAdapter adapter;
		
	/**
	 * Entry point from the context menu when permission is already held, and from
	 * onRequestPermissionsResult after it is granted.
	 */
	private void setWallpaperAt(int index) {
		
        if (!wallpaperEnabled) {
            return;
        }		
		
		// Before Gingerbread the stream is written directly unless WallpaperHelper prefers the
		// chooser. Every other case goes through setAsPicture.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isChooserPreferred()) {  
			String path = getPhotoAssetPath(index);
			if (!"".equals(path)) {
				try {
					wallpaperInProgress = true;
					try (InputStream stream = getResources().getAssets().open(path)) {
						WallpaperManager.getInstance(this).setStream(stream);
					}
					
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperInProgress = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// try to set wallpaper by intent
			setAsPicture(index);
		}

		
	}
	
	/**
	 * Adapter position kept across the asynchronous permission request, so the right photo is used
	 * when the result arrives.
	 */
	private int pendingItemId;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the adapter position given to menu.add in ThumbnailHolder, and the group
		// id picks the action. An unbound holder gives RecyclerView.NO_POSITION, which goes to
		// super.
		int id = item.getItemId();
		if (id == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		
		boolean rc = true;
		switch (item.getGroupId()) {
			case CONTEXT_ITEM_ID_WALLPAPER:
				if (!wallpaperEnabled) {
					return rc;
				}
				
				// Example: long-pressing the third thumbnail gives item id 2, so pendingItemId
				// becomes 2 before any permission check.
				permissionRequestCode = 2;
				pendingItemId = id;				
				// Without the permission, either a rationale dialog or a direct request follows.
				// In both cases the wallpaper is set only later, in onRequestPermissionsResult,
				// and only if it is granted.
				if (ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
	
				    // Should we show an explanation?
				    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				        // Show an explanation to the user; the permission is requested
				        // again once the user confirms.
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int btnIdx) {
					            // Only the positive button requests the permission; cancel leaves
					            // pendingItemId stored and sets nothing.
					            if (btnIdx == DialogInterface.BUTTON_POSITIVE) {
					                //Yes button clicked
					    			ActivityCompat.requestPermissions(Photogallery_1601407794_7cd6d278a9.this,
					    					new String[]{
					    							android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					    					permissionRequestCode);					            	
					            }
							}
						};

						String message = getString(R.string.file_save_permission_request);
						android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
						alertDialogBuilder
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, clickListener)
							.setNegativeButton(android.R.string.cancel, clickListener);
					
						alertDialogBuilder.create().show();
				    } else {
				    	// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(this,
								new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
								permissionRequestCode);				    	
				    	return rc;
				    }
				} else {
					setWallpaperAt(pendingItemId);
				}
			    
				break;
				
			// ThumbnailHolder adds no item in this group; such an item would be consumed with no
			// action and true returned.
			case CONTEXT_ITEM_ID_AIRPLAY:
				break;
				
			case CONTEXT_ITEM_ID_SHARE:
			    if (!shareEnabled) {
			        return rc;
			    }
			    // The menu item id is the adapter position, used directly as the asset index.
			    Intent shareIntent = getSharePictureIntent(id);
			    if (shareIntent != null) {
                    startActivity(shareIntent);
			    }
			    break;			    
				
			default:	
				rc = super.onContextItemSelected(item);
		}
        return rc;
	}		
	
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the direct WallpaperManager paths set the flag, so a change made through the
            // chooser shows no toast from here.
            if (wallpaperInProgress) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperInProgress = false;
            }
        }
    }
	
	private boolean wallpaperInProgress = false;
	/**
	 * One instance per activity, so the unregister call in onDestroy removes the same object that
	 * onCreate registered.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	
	/**
	 * Returns null when sharing is disabled or the asset path is empty. Otherwise it returns a
	 * chooser for ACTION_SEND whose stream is a content URI ending in the asset path, so the asset
	 * is served without being copied.
	 */
	private Intent getSharePictureIntent(int index) {
		Intent chooser = null;
		if (!shareEnabled) {
			return chooser;
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/jpeg");

		String path = getPhotoAssetPath(index);
		if (!"".equals(path)) {
			Uri photoUri = Uri.parse("content://com.ixlerel.dev739608.app942202.provider.FileAssetProvider/" + path);
			sendIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
			chooser = Intent.createChooser(sendIntent, getString(R.string.share_using));
		}
		
		return chooser;
	}
	
	/**
	 * Copies the asset into the public Pictures folder under a name that is not taken yet and
	 * returns its file URI, or null when the asset path is empty. A failed copy is deleted, so
	 * the URI then names no file. Asset names must contain a dot, because the suffix is cut at the
	 * last one.
	 */
	private Uri copyAssetToGallery(int index, boolean useWallpaperFileName) {
		String path = getPhotoAssetPath(index);
		if (!"".equals(path)) {
			String suffix = ".jpg";
			String pictureFileName = "image";
			
			// The asset path is relative, and its last segment is the file name, e.g.
			// "sunset.png", giving the suffix ".png" with its dot.
			Uri pictureUri = Uri.parse(path);
			if (pictureUri != null) {
				String photoFileName = pictureUri.getLastPathSegment();
				suffix = photoFileName.substring(photoFileName.lastIndexOf("."));
				
				// With the wallpaper flag the base name is "wallpaper". Otherwise the asset's full
				// file name becomes the base, or "image" with ".jpg" when there is no name.
				if (useWallpaperFileName) {
					if (photoFileName != null && !"".equals(photoFileName)) {
						pictureFileName = "wallpaper";
						suffix = photoFileName.substring(photoFileName.lastIndexOf("."));
					} else {
						pictureFileName = "wallpaper";
						suffix = ".jpg";
					}
				} else if (photoFileName != null && !"".equals(photoFileName)) {								
					pictureFileName = photoFileName;
				} else {
					suffix = ".jpg";
				}
			} else {
				return null;
			}
			
			File picturesDir;
			// getExternalStoragePublicDirectory exists from Froyo on. Older devices get the same
			// Pictures subfolder built by hand from the external storage root.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
						File.separator + "Little Mix Songs");
			} else {
				picturesDir = new File(Environment.getExternalStorageDirectory() 
						+ File.separator + "Pictures"
						+ File.separator + "Little Mix Songs");
			}
			
			// The folder must exist before FileOutputStream can create the file inside it.
			if (!picturesDir.exists()) {
				picturesDir.mkdirs();
			}
			String picturesDirPath = picturesDir.getAbsolutePath();
			
			if (picturesDirPath != null) {
				pictureUri = Uri.parse(buildUniqueFileUri(picturesDirPath, pictureFileName, suffix));
			} else {
				pictureUri = null;
			}

			File pictureFile = null;
			if (pictureUri != null) {
				pictureFile = new File(pictureUri.getPath());
			}
			
			if (pictureFile != null) {
				try {
					// AssetManager.openFd fails with FileNotFoundException for compressed assets.
					// That is an IOException, so it lands in the catch below and the file is
					// deleted.
					copyDescriptorToFile(getResources().getAssets().openFd(path), 
							pictureFile);
					
					// update media index
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureUri);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					// Removes a partly written file, though the URI is still returned.
					pictureFile.delete();
				}
			}
			
			return pictureUri;
		} else {
			return null;
		}
	}
	
	/**
	 * Looks up the image row whose DATA column equals the absolute path and returns a content URI
	 * ending in its _ID, e.g. id 42 gives ".../images/media/42". If there is no row but the file
	 * exists, it inserts a row holding only DATA and returns the new URI. Otherwise it returns
	 * null. A null cursor is skipped by try-with-resources.
	 */
	private static Uri getMediaStoreUri(Context context, File pictureFile) {
		String filePath = pictureFile.getAbsolutePath();
		ContentResolver cr = context.getContentResolver();
		try (Cursor c = cr.query(Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] {Images.Media._ID}, 
				Images.Media.DATA + "=? ",
				new String[] {filePath}, 
				null)) {
			if (c != null && c.moveToFirst()) {
				int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
				return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, "" + id);
			} else if (pictureFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(Images.Media.DATA, filePath);
				return context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}
	
	private static String buildUniqueFileUri(String path, 
											String fileName,
											String suffix) {

		String uniqueName = fileName + suffix;
		File f = new File(path, uniqueName);
		int number = 0;
		// append a counter until the name is free
		while (f.exists()) {
			number++;
			uniqueName = fileName + number + suffix;
			f = new File(path, uniqueName);
		}
		return "file://" + path + File.separator + uniqueName;
	}
	
	/**
	 * Streams the asset's bytes, through the descriptor's input stream, into the file in 8 KB
	 * chunks. Errors are printed and rethrown so copyAssetToGallery can delete the file. Both
	 * streams are closed in finally.
	 */
	private static void copyDescriptorToFile(AssetFileDescriptor fd, 
			File file) throws IOException {
		InputStream input = null;
		OutputStream output = null;
		try {
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(fd.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(file));
			for(;;) {
				int byteCount = input.read(buffer);
				// read returns -1 only at end of stream; a count of 0 simply loops again.
				if (byteCount == -1) {
					break;
				}
				output.write(buffer, 0, byteCount);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				throw e2;
			}
		}
	}
	
	/**
	 * Context menu group ids select the action, while the item id carries the adapter position.
	 */
	private final static int CONTEXT_ITEM_ID_WALLPAPER = 1;
	private final static int CONTEXT_ITEM_ID_AIRPLAY = 2;
	private final static int CONTEXT_ITEM_ID_SHARE = 3;

	/**
	 * Maps a position to "<gallery folder>/<name>" from the photo_files array, or "" when that
	 * entry is empty; callers treat "" as nothing to do. Positions come from the adapter's
	 * photo_index_files array, so the two arrays must list photos in the same order.
	 */
	private String getPhotoAssetPath(int index) {
		String directoryPath = "Photogallery_1601407794_7cd6d278a9/gallery_1";
		String path = "";
		Resources res = getResources();
		String[] fileNames = res.getStringArray(R.array.Photogallery_1601407794_7cd6d278a9_photo_files);
		if (!"".equals(fileNames[index])) {
			path = directoryPath + "/" + fileNames[index];
		} else {
			path = "";
		}		
		
		return path;
	}	

    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            public ThumbnailHolder(View itemView, int size, OnPhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The listener is attached only when at least one action is enabled, so no menu
                // with just a header appears.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Makes each thumbnail a size × size square, using the width computed in
                    // onCreate.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onClick(View v) {
            	if (clickListener != null) {
            		// getAdapterPosition can be RecyclerView.NO_POSITION during layout changes; it
            		// is passed on unchanged.
            		int position = getAdapterPosition();
					clickListener.onPhotoClick(position);
            	}
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // This position becomes the menu item id; NO_POSITION is filtered out in
                // onContextItemSelected.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(CONTEXT_ITEM_ID_WALLPAPER, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_ITEM_ID_SHARE, position, 0, R.string.photo_context_menu_share);
                }
            }
            
		}

		private final LayoutInflater inflater;
        Resources resources;
        String[] fileNames;
        private int thumbSize;
        private ImageLoader imageLoader = null;
        /**
         * Thumbnail file names; the array's length sets the item count.
         */
        int arrayRes = R.array.Photogallery_1601407794_7cd6d278a9_photo_index_files;
        private OnPhotoClickListener clickListener;

        public PhotoIndexAdapter(Context context, int thumbSize, OnPhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources =  context.getResources();
            fileNames = resources.getStringArray(arrayRes);
            this.thumbSize = thumbSize;
            this.clickListener = clickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(v, thumbSize, this.clickListener);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                final int position) {
        	ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;
            if (thumbHolder != null && thumbHolder.thumbnail != null) {
                final ImageView image = thumbHolder.thumbnail;
                // Built from the same gallery folder that getPhotoAssetPath uses.
                String path = "Photogallery_1601407794_7cd6d278a9/gallery_1/" + fileNames[position];
                ThumbnailTarget imageTarget = new ThumbnailTarget(image, path);

                // If loadThumbnail returns a drawable at once, it is shown and the tag cleared.
                // Otherwise the tag keeps the path and the image is left to imageTarget.
                image.setTag(path);
                BitmapDrawable thumbnailImage =
                        imageLoader.loadThumbnail(path, imageTarget);
                if (thumbnailImage != null) {
                    image.setImageDrawable(thumbnailImage);
                    image.setTag(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return fileNames.length;
        }
    }
	 
	/**
	 * Mode 1 gives a column grid; mode 0 and any other value give a single vertical list.
	 */
	private RecyclerView.LayoutManager getLayoutManager(int layoutMode, int columnCount) {
		RecyclerView.LayoutManager layoutManager = null;
		switch (layoutMode) {
			case 0:
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1:
				layoutManager = new ColumnGridLayoutManager(this, columnCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;
		}
		
        return layoutManager;
    }

	/**
	 * Both are set in onCreate from the display size before the adapter is built.
	 */
	private int thumbSize = 0;
	private int columnCount = 0;
	
    /**
     * Fixed at 1, so onCreate always builds the grid with spacing.
     */
    private int layoutMode = 1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public void onResume() {
        super.onResume();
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
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * -1 marks the color as not yet read, so onCreate fetches it only once.
	 */
	int windowColor = -1;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();	
		
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public final void onPhotoClick(int position) {
        try {
            final Class<?> destination = Class.forName("com.ixlerel.dev739608.app942202.Photogallery_1601407794_7cd6d278a9_Content");
            final Intent intent = new Intent(this, destination);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            Navigator.navigate(this, intent);
        } catch (ClassNotFoundException ignored) {
    	}
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1601407794_7cd6d278a9_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}	    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // register receiver to confirm wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper action can run, so the broadcast caused by setStream is
        // caught.
        registerReceiver(wallpaperReceiver, filter);

        if (windowColor == -1) {
            windowColor = AppHelper.getWindowColor(this);
        }

        setToolbarTitle(R.string.Photogallery_1601407794_7cd6d278a9_activity_title);

		recyclerView = findViewById(R.id.recycler);

		if (recyclerView != null) {
	        Display display = ((WindowManager) 
	                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	        // Example: a 1000×1800 display gives min(333, 600) = 333 and 1000 / 333 = 3 columns.
	        // Since 3 < 3.003, columns become 4 and thumbSize becomes 1000 / 4 = 250, so
	        // thumbnails fill the width exactly. At 1080×1920 this gives 3 columns of 360.
	        thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
	        columnCount = display.getWidth() / thumbSize;

	        if (columnCount < (double)display.getWidth() / (double)thumbSize) {
	        	columnCount++;
	        }

	        thumbSize = display.getWidth() / columnCount;

	        // The item count comes from a fixed resource array, so the list never changes size.
	        recyclerView.setHasFixedSize(true);
			layoutManager = getLayoutManager(layoutMode, columnCount);
			
			recyclerView.setLayoutManager(layoutManager);
			
			adapter = new PhotoIndexAdapter(Photogallery_1601407794_7cd6d278a9.this, thumbSize, Photogallery_1601407794_7cd6d278a9.this);
			
			if (layoutMode == 1) {	
				// Spacing is only added in grid mode.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}
			
			recyclerView.setAdapter(adapter);
		}
		
        // Ad layout
        LinearLayout contentAdLayoutContainer = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load later.
        AdHelper.loadAd(this, contentAdLayoutContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ad layout
        LinearLayout contentAdLayoutContainer = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayoutContainer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches permissionRequestCode set for the wallpaper action.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	// Resumes the wallpaper action for the position stored before the request.
                	setWallpaperAt(pendingItemId);
                }
                return;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
