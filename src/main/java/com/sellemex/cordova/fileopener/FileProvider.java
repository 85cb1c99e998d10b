/*
 * Subclasses the AndroidX FileProvider in this package, adding no behavior.
 */
package com.sellemex.cordova.fileopener;

public class FileProvider extends androidx.core.content.FileProvider {
}
