/*
 * Builds a chooser for taking a picture with a camera app or picking one from a gallery, then
 * turns the activity result into an image Uri. For each source intent, every activity that can
 * handle it gets its own copy bound to that app's package, gathered in insertion order with
 * gallery entries first. Camera captures are directed to one fixed temp file in the cache
 * directory, and getImageUriFromResult decides camera versus gallery by checking whether the
 * result points at that file or carries no data.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to pick picture from camera or gallery.
 */
public class ImagePicker {

    public static Intent getPickImageChooserIntent(Context context, int title) {
        return getPickImageChooserIntent(context, context.getString(title));
    }

    public static Intent getPickImageChooserIntent(Context context, String title) {
        Intent[] intents = getPickImageIntents(context);
        Intent chooser = null;
        // When no app handles either intent, the method returns null rather than a chooser.
        if (intents.length > 0) {
            // The last intent becomes the chooser's main target and the rest become initial
            // entries; e.g. [galleryA, galleryB, camera] shows camera plus the two gallery apps.
            chooser = Intent.createChooser(intents[intents.length - 1], title);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    Arrays.copyOfRange(intents, 0, intents.length - 1));
        }
        return chooser;
    }

    public static Intent[] getPickImageIntents(Context context) {
        Set<Intent> intents = new LinkedHashSet<Intent>();

        // Generate standard intents
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoIntent.putExtra("return-data", true);
        // The authority is fixed to "<package>.provider"; FileProvider.getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the temp file path,
        // and this variant does not catch it.
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", getTempFile(context)));

        addIntentsToSet(context, intents, galleryIntent);
        addIntentsToSet(context, intents, photoIntent);
        return intents.toArray(new Intent[0]);
    }

    /**
     * Gets intents to create image with given file provider authority.
     * @param fileProviderAuthority FileProvider authority, should be in form {appid}.provider
     */
    public static Intent[] getPickImageIntents(Context context, String fileProviderAuthority) {
        Set<Intent> intents = new LinkedHashSet<Intent>();

        // Generate standard intents
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        addIntentsToSet(context, intents, galleryIntent);

        try {
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoIntent.putExtra("return-data", true);
            // Same camera intent, but with the caller's authority; a misconfigured provider is
            // caught below and only the gallery intents are returned.
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, fileProviderAuthority, getTempFile(context)));

            addIntentsToSet(context, intents, photoIntent);
        }catch (IllegalArgumentException e) {
            Log.w("ImagePicker", "Failed to add camera intents", e);
        }

        return intents.toArray(new Intent[0]);
    }

    private static void addIntentsToSet(Context context, Set<Intent> intents, Intent sourceIntent) {
        PackageManager packageManager = context.getPackageManager();
        // Each activity found for the source intent yields one package-bound copy, so one app with
        // several matching activities adds several copies.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(sourceIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(sourceIntent);
            intent.setPackage(packageName);
            intents.add(intent);
        }
    }

    public static Uri getImageUriFromResult(Context context, int resultCode,
                 Intent imageReturnedIntent) {
        File imageFile = getTempFile(context);
        Uri selectedImage = null;
        // Any result other than RESULT_OK yields null.
        if (resultCode == Activity.RESULT_OK) {
            // Camera apps that write to EXTRA_OUTPUT may return no intent or no data, so those
            // cases, like data pointing at the temp file, are treated as a camera capture.
            boolean isCamera = (imageReturnedIntent == null || imageReturnedIntent.getData() == null
                    || imageReturnedIntent.getData().toString().contains(imageFile.toString()));
            if (isCamera) {     /** CAMERA **/
                selectedImage = Uri.fromFile(imageFile);
            } else {            /** ALBUM **/
                selectedImage = imageReturnedIntent.getData();
            }
        }
        return selectedImage;
    }

    private static File getTempFile(Context context) {
        File imageDirectory = context.getExternalCacheDir();

        if(imageDirectory == null) {
            // getExternalCacheDir returns null when external storage is unavailable, so internal
            // cache is used instead.
            imageDirectory = context.getCacheDir();
        }

        // The fixed name makes the intent builders and the result reader agree on one path; each
        // capture overwrites the previous one.
        File imageFile = new File(imageDirectory, "imagePickerTemp");
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }
}
