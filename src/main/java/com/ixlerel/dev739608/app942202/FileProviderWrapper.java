package com.ixlerel.dev739608.app942202;

import android.support.v4.content.FileProvider;

/**
 * The app's FileProvider, registered in the manifest with the paths in res/xml/file_paths.xml.
 */
public class FileProviderWrapper extends FileProvider {
}
